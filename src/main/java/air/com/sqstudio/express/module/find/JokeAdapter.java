/*
 * Binds the joke feed with the same mixed-row scheme as the picture adapter: one layout per row
 * holds an ad container and a text area, and binding shows one of them. Ad rows record their
 * position in adIndexMap, take the ad view from any previous parent and render it. Comment rows
 * show the date, the author with an @ prefix, and the joke text.
 */
package air.com.sqstudio.express.module.find;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.comment.TextComment;
import air.com.sqstudio.express.common.util.CommonUtils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.HashMap;
import java.util.List;

class JokeAdapter extends FindAdapterBase {
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((JokeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    public JokeAdapter(List items, HashMap adIndexMap) {
        super(items, adIndexMap);
    }

    public JokeViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_find_joke, null);
        view.setMinimumWidth(CommonUtils.getScreenWidth(App.getInstance().getApplicationContext()));
        return new JokeViewHolder(view);
    }

    public void bindViewHolder(JokeViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (TYPE_AD == type) {
            NativeExpressADView ad = (NativeExpressADView) items.get(position);
            // Keeps adIndexMap in step with the row's current index, which onADClosed relies on
            // after earlier rows have shifted.
            adIndexMap.put(ad, position);
            // An ad already mounted in this holder is left as it is, with no re-render.
            if (holder.adContainer.getChildCount() >0
                    && holder.adContainer.getChildAt(0) == ad) {
                    return;
            }

            if (holder.adContainer.getChildCount() > 0) {
                holder.adContainer.removeAllViews();
            }

            // Detach the ad first: it may still be held by another recycled row, and a view cannot
            // have two parents.
            if (ad.getParent() != null) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }

            holder.adContainer.addView(ad);
            ad.render();
        } else {

            TextComment textComment = (TextComment) items.get(position);
            holder.date.setText(textComment.displayTime);
            holder.author.setText("@" + textComment.author);
            holder.content.setText(textComment.content);

        }
        // Only one of the two areas is visible, matching the item's type.
        holder.adContainer.setVisibility(TYPE_AD == type ? View.VISIBLE : View.GONE);
        holder.dataContent.setVisibility(TYPE_AD == type ? View.GONE : View.VISIBLE);

    }





    class JokeViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView author;
        public TextView content;
        public ViewGroup adContainer;
        public ViewGroup dataContent;

        public JokeViewHolder(View itemView) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.tv_author);
            date = (TextView) itemView.findViewById(R.id.tv_comment_date);
            content = (TextView) itemView.findViewById(R.id.tv_joke_content);
            adContainer = (ViewGroup) itemView.findViewById(R.id.ad_container);
            dataContent = (ViewGroup) itemView.findViewById(R.id.data_content);
        }
    }

}
