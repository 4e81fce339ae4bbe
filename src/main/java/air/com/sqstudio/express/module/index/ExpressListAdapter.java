/*
 * Binds a list of Waybill objects to item_express_list rows and reuses row views through a holder
 * kept in each view's tag. Each row shows the courier icon, the note or courier name, the number,
 * the first trace's text, and the signed and modified markers. One position can be highlighted
 * through selectedPosition.
 */
package air.com.sqstudio.express.module.index;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.courier.Waybill;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the waybill list. View type 1 marks a waybill in the recycle bin, so the swipe menu
 * offers restore instead of delete.
 */
public class ExpressListAdapter extends BaseAdapter {

    /**
     * The constructor keeps the caller's list itself, not a copy, so changes to it show after
     * notifyDataSetChanged.
     */
    public ArrayList<Waybill> items;
    /**
     * -1 highlights no row, since positions start at 0.
     */
    public int selectedPosition = -1;

    public ExpressListAdapter(ArrayList<Waybill> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public Waybill getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow rows only while the list order stays the
        // same.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every value getItemViewType returns (0 or 1); ListView keeps a recycle pool
        // per type, so a deleted row's view is reused only for another deleted row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).isDeleted() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated only when none is passed in for reuse, and the holder saves six
        // findViewById lookups on each later bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_express_list, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon_company);
            holder.title = (TextView) convertView.findViewById(R.id.tv_company);
            holder.number = (TextView) convertView.findViewById(R.id.tv_number);
            holder.trace = (TextView) convertView.findViewById(R.id.tv_context);
            holder.signed = convertView.findViewById(R.id.img_icon_status);
            holder.modified = convertView.findViewById(R.id.tv_modified);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Waybill order = getItemAt(position);
        Courier courier = order.getCompanyInfo();
        holder.icon.setImageResource(App.getInstance().getCompanyIconId(courier.code));
        holder.title.setText(order.hasNote() ? order.getNote() : courier.name);
        holder.number.setText(order.getNumber());
        // An empty trace list sets "" so a reused row never keeps its old trace text.
        holder.trace.setText(order.getTraces().isEmpty() ? "" : order.getTraces().get(0).getContext());
        holder.signed.setVisibility(order.isSigned() ? View.VISIBLE : View.GONE);
        holder.modified.setVisibility(order.isModified() ? View.VISIBLE : View.GONE);
        // Both branches set a colour so a reused, once-highlighted view is reset; with
        // selectedPosition 3, only row 3 gets the divider colour.
        convertView.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(parent.getContext(), R.color.color_line_divider) : Color.TRANSPARENT);
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView number;
        TextView trace;
        View signed;
        View modified;
    }
}
