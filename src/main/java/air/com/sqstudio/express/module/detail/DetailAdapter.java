/*
 * Renders a shipment's trace records as list rows for DetailActivity, reusing row views through a
 * ViewHolder kept in each view's tag. The record flagged first gets the primary dark colour and a
 * tinted ok or up icon, depending on its signed flag. Every other row uses the primary and
 * secondary text colours and a divider-tinted up icon. Each row's text is then scanned with the
 * shared phone pattern, and every match becomes a bold, enlarged PhoneCallSpan.
 */
package air.com.sqstudio.express.module.detail;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.TraceItem;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.common.util.PhoneCallSpan;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied, so the rows follow this list; any change to it needs
     * notifyDataSetChanged.
     */
    private final ArrayList<TraceItem> records;
    
    private final Activity activity;

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    public DetailAdapter(ArrayList<TraceItem> records, Activity activity) {
        this.records = records;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    public TraceItem getRecord(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (null == convertView) {
            // Inflated with a null parent, so the parent's layout parameters are not applied to
            // the row root.
            view = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(R.layout.item_detail_info, null);
            holder = new ViewHolder();
            holder.dateView = (TextView) view.findViewById(R.id.tv_date);
            holder.timeView = (TextView) view.findViewById(R.id.tv_time);
            holder.contextView = (TextView) view.findViewById(R.id.tv_context);
            holder.statusIcon = (ImageView) view.findViewById(R.id.img_icon_status);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        TraceItem record = getRecord(position);

        // Holds a colour resource id until it is resolved to an actual colour below.
        int color;

        if (record.isFirst()) {
            int iconId = record.isSignedFlag()? R.drawable.icon_circle_ok : R.drawable.icon_circle_up;
            color = R.color.color_primary_dark;
            holder.dateView.setTextColor(activity.getResources().getColor(R.color.color_primary_dark));

            Drawable iconDrawable = activity.getResources().getDrawable(iconId);
            iconDrawable = DrawableCompat.wrap(iconDrawable);
            DrawableCompat.setTintList(iconDrawable, activity.getResources().getColorStateList(R.color.color_primary_dark));
            holder.statusIcon.setImageDrawable(iconDrawable);

        } else {
            color = R.color.primary_text;
            holder.dateView.setTextColor(activity.getResources().getColor(R.color.secondary_text));

            Drawable iconDrawable = activity.getResources().getDrawable(R.drawable.icon_circle_up);
            iconDrawable = DrawableCompat.wrap(iconDrawable);
            DrawableCompat.setTintList(iconDrawable, activity.getResources().getColorStateList(R.color.color_line_divider));
            holder.statusIcon.setImageDrawable(iconDrawable);
        }

        color = activity.getResources().getColor(color);
        holder.timeView.setTextColor(color);
        holder.contextView.setTextColor(color);

        String time = record.getTime();
        String day = record.getDayLabel();
        // A time containing a space is read as "date time". The part after the first space is cut
        // to its first five characters, so "x 08:30:15" becomes "08:30". That part needs at least
        // five characters, or substring throws.
        if (time.contains(" ")) {
            String[] times = time.split(" ");
            time = times[1].substring(0, 5);
        }
        holder.dateView.setText(day);
        holder.timeView.setText(time);
        // This plain set is needed because applySpans takes its match offsets from the view's
        // current text, and that text must equal the builder's text for the spans to land on the
        // right characters.
        holder.contextView.setText(record.getContext());


        SpannableStringBuilder style = new SpannableStringBuilder(record.getContext());// 将文本中的电话号码标记为可点击、加大加粗
        applySpans(holder.contextView, style, CommonUtils.getPhonePattern(), PhoneCallSpan.CallType.PHONE);
        holder.contextView.setText(style, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod passes taps on the text to the clickable spans.
        holder.contextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        return view;
    }

    /**
     * Offsets come from matching the view's text but are applied to style, so both must hold the
     * same string. Each match gets new span objects, because setting one span instance again would
     * only move it to the new range.
     */
    private void applySpans(TextView view, SpannableStringBuilder style, Pattern pattern, PhoneCallSpan.CallType type) {
        Matcher matcher = pattern.matcher(view.getText().toString());
        while (matcher.find()) {
            String number = view.getText().toString().substring(matcher.start(), matcher.end());
            PhoneCallSpan span = new PhoneCallSpan(activity, number);
            style.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The size 38 is in pixels, the unit used by this AbsoluteSizeSpan constructor.
            style.setSpan(new AbsoluteSizeSpan(38), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

	/**
	 * Caches a row's child views so reused rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView dateView, timeView, contextView;
        public ImageView statusIcon;
	}


}
