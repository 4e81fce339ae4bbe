/*
 * Binds the picture feed. Every row inflates one layout that holds both an ad container and a
 * comment area, and binding shows whichever one matches the item. Comment rows show the date,
 * author and first picture; loadImage fetches the picture through Fresco and sizes it to the
 * screen width while keeping its aspect ratio. Ad rows move the ad view into the row's container,
 * render it, and write the row's current position into adIndexMap for the fragment's close
 * handling.
 */
package air.com.sqstudio.express.module.find;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.comment.PicComment;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.opengl.GLES10;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.HashMap;
import java.util.List;

public class FindPicAdapter extends FindAdapterBase {
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PicViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    public FindPicAdapter(List items, HashMap adIndexMap) {
        super(items, adIndexMap);
    }

    public PicViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The same layout serves both view types, so viewType is not used here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_find_pic, null);
        view.setMinimumWidth(CommonUtils.getScreenWidth(App.getInstance().getApplicationContext()));
        return new PicViewHolder(view);
    }

    public void bindViewHolder(PicViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (TYPE_AD == type) {
            NativeExpressADView ad = (NativeExpressADView) items.get(position);
            // Writing the current index on every bind keeps adIndexMap correct after inserts and
            // removals shift rows.
            adIndexMap.put(ad, position);
            // If this holder already shows this ad, the ad is neither re-added nor rendered again,
            // and the visibility set on its earlier bind still holds.
            if (holder.adContainer.getChildCount() > 0
                    && holder.adContainer.getChildAt(0) == ad) {
                return;
            }

            if (holder.adContainer.getChildCount() > 0) {
                holder.adContainer.removeAllViews();
            }

            // A view can have only one parent, and a recycled ad may still sit in another row's
            // container, so adding it without detaching it first would throw.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }

            holder.adContainer.addView(ad);
            ad.render();
        } else {

            PicComment picComment = (PicComment) items.get(position);
            holder.date.setText(picComment.displayTime);
            holder.author.setText("@" + picComment.author);
            // Only the first picture is shown, so each comment must carry at least one.
            String url = picComment.pictures.get(0);
            loadImage(holder.image, url, CommonUtils.getScreenWidth(App.getInstance().getApplicationContext()));

        }
        // The two areas are toggled so that only the part matching the item's type shows.
        holder.adContainer.setVisibility(TYPE_AD == type ? View.VISIBLE : View.GONE);
        holder.dataContent.setVisibility(TYPE_AD == type ? View.GONE : View.VISIBLE);

    }

    public static void loadImage(final SimpleDraweeView image, String url, final int width) {

        final ViewGroup.LayoutParams params = image.getLayoutParams();

        BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {

            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                if (imageInfo == null) {
                    return;
                }

                int realWidth = imageInfo.getWidth();
                int realHeight = imageInfo.getHeight();

                // The height keeps the picture's aspect ratio at the given width: a 500 by 800
                // image at width 1080 gets height 800 * 1080 / 500 = 1728.
                int height = (int) ( (float)(realHeight * width) / realWidth);
                // 根据原始尺寸计算适应当前分辨率的尺寸
                params.width = width;
                params.height = height;
                // Reassigning the same params object triggers a layout pass with the new size.
                image.setLayoutParams(params);
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d("TAG", "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                throwable.printStackTrace();
            }
        };

        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // maxTextureSize starts at 0, so if nothing is written the 1024 floor applies.
        if(maxTextureSize[0]<1024){
            maxTextureSize[0] = 1024;
        }
        App.logDebug("maxTextureSize : " + maxTextureSize[0]);

        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true);
        // Fresco decodes the picture no larger than this square, for example 1024 by 1024 when the
        // floor applies, rather than at full resolution.
        builder.setResizeOptions(new ResizeOptions(maxTextureSize[0], maxTextureSize[0]));


        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setImageRequest(builder.build())
                .setAutoPlayAnimations(true)
                .build();
        // Setting the controller starts the request; the listener then resizes the view once the
        // final image arrives.
        image.setController(controller);

    }



    /**
     * Holds the views for both row forms, since a single layout serves ad rows and comment rows.
     */
    class PicViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView image;
        public TextView date;
        public TextView author;
        public ViewGroup adContainer;
        public ViewGroup dataContent;

        public PicViewHolder(View itemView) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.tv_author);
            date = (TextView) itemView.findViewById(R.id.tv_comment_date);
            image = (SimpleDraweeView) itemView.findViewById(R.id.my_image_view);
            adContainer = (ViewGroup) itemView.findViewById(R.id.ad_container);
            dataContent = (ViewGroup) itemView.findViewById(R.id.data_content);
        }
    }
}
