/*
 * Backs the sectioned courier list: it binds each courier row, answers SectionIndexer queries,
 * drives the pinned header and toggles favourites from each row's heart button. It holds the
 * activity's flat courier list plus two parallel lists, the section titles and each section's
 * start index. getSectionForPosition and getPositionForSection answer every section question from
 * those lists. onScroll forwards the first visible row to PinnedHeaderListView, which calls back
 * into getHeaderState and configureHeader. editMode affects only the heart buttons, so whoever
 * changes it must call notifyDataSetChanged.
 */
package air.com.sqstudio.express.module.company;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.ui.list.PinnedHeaderListView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompanyAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, View.OnClickListener, AbsListView.OnScrollListener, SectionIndexer {

    private int mLocationPosition = -1;

    /**
     * Shared with the creating activity. sectionPositions must be ascending and aligned index for
     * index with sectionTitles; the binary search below depends on this.
     */
    private final ArrayList<Courier> companies;
    private final List<Integer> sectionPositions;
    private final List<String> sectionTitles;

    public CompanyAdapter(ArrayList<Courier> list, List<String> titles, List<Integer> positions) {

        this.companies = list;
        this.sectionTitles = titles;
        this.sectionPositions = positions;
    }

    @Override
    public int getCount() {

        return companies.size();
    }

    @Override
    public Object getItem(int position) {

        return getCompany(position);
    }

    @Override
    public long getItemId(int position) {

        // The row index doubles as the id; rows have no other stable key.
        return position;
    }

    /**
     * When true, every row shows its heart button; read on each getView.
     */
    private boolean editMode = false;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups run
        // only once per inflated row.
        if (convertView == null) {

            convertView = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(R.layout.item_index_company, null);
            holder = new ViewHolder();

            holder.companyName = (TextView) convertView.findViewById(R.id.tv_company);
            holder.phoneText = (TextView) convertView.findViewById(R.id.tv_phone);
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.item_header_parent);
            holder.headerText = (TextView) convertView.findViewById(R.id.item_header_text);
            holder.logoView = (ImageView) convertView.findViewById(R.id.img_icon_company);
            holder.favButton = (ImageButton) convertView.findViewById(R.id.btn_fav);
            holder.divider = convertView.findViewById(R.id.divider_line);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        Courier courier = getCompany(position);
        int section = getSectionForPosition(position);

        // True only for a section's first row, which carries the inline section header.
        if(getPositionForSection(section) == position) {

            // Row 0 hides its header as INVISIBLE rather than GONE, so the space is kept but
            // nothing is drawn there.
            if(position == 0) {

                holder.headerLayout.setVisibility(View.INVISIBLE);
            } else {

                holder.headerLayout.setVisibility(View.VISIBLE);

                String title = sectionTitles.get(section);
                // The ♥ title is shown with the favourites label appended, as in configureHeader.
                title = (title.equals("♥") ? ("♥ " + convertView.getResources().getString(R.string.label_fav_company)) : title);

                holder.headerText.setText(title);
            }

            // A section's first row has no divider above it; every other row has one, and its
            // header is GONE.
            holder.divider.setVisibility(View.GONE);
        } else {

            holder.headerLayout.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.favButton.setImageResource(courier.isSubscribed() ? R.drawable.icon_menu_heart_full_accent_36 : R.drawable.icon_menu_heart_empty_grey_36);
        // The tag is reset on every bind because a recycled button may have belonged to another
        // position; onClick reads it back.
        holder.favButton.setTag(position);
        holder.favButton.setOnClickListener(this);
        // INVISIBLE keeps the row's layout the same whether or not editing.
        holder.favButton.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);

        holder.logoView.setImageResource(App.getInstance().getCompanyIconId(courier.code));

        holder.companyName.setText(courier.name);
        holder.phoneText.setText(courier.phone);

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (view instanceof PinnedHeaderListView) {

            ((PinnedHeaderListView) view).updatePinnedHeader(firstVisibleItem);
        }
    }

    @Override
    public int getHeaderState(int position) {

        // Negative positions return 0. Otherwise the method returns 2 for the last row of any
        // section but the final one, and 1 for all other rows. Example with starts [0, 2, 4] and 6
        // rows: position 1 is in section 0, the next section starts at 2, and 1 == 2 - 1, so it
        // returns 2. Position 5 is in the final section, where the next start is -1, so it returns
        // 1.
        if ((position >= 0) && (mLocationPosition == -1 || mLocationPosition != position)) {

            mLocationPosition = -1;
            int section = getSectionForPosition(position);
            int nextSectionPosition = getPositionForSection(section + 1);

            // last item of a section: the header gets pushed up by the next one
            if(nextSectionPosition != -1 && position == nextSectionPosition - 1) return 2;

            return 1;
        }

        return 0;
    }

    @Override
    public void configureHeader(View header, int position, int alpha) {

        int section = getSectionForPosition(position);

        // Position must be a valid row; otherwise the section is -1 and the array index fails.
        String title = (String) getSections()[section];
        title = title.equals("♥") ? ("♥ " + header.getResources().getString(R.string.label_fav_company)) : title;

        ((TextView) header.findViewById(R.id.list_header_text)).setText(title);
    }

    @Override
    public Object[] getSections() {

        return sectionTitles.toArray();
    }

    @Override
    public int getPositionForSection(int section) {

        // -1 for an out-of-range section; getHeaderState relies on this to detect the final
        // section.
        if(section >= 0 && section < sectionTitles.size()) return sectionPositions.get(section);
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {

        if (position >= 0 && position < getCount()) {
            // Arrays.binarySearch returns the index on an exact match, else -(insertion point) -
            // 1. In that case -index - 2 is the section whose start lies just below the position.
            // Example with starts [0, 2, 4]: position 3 gives -3, and 3 - 2 = 1, which is section
            // 1.
            int index = Arrays.binarySearch(sectionPositions.toArray(), position);
            return index >= 0 ? index : -index - 2;
        }
        return -1;
    }

    public ArrayList<Courier> getCompanies() {

        return companies;
    }

    public Courier getCompany(int index) {

        return companies.get(index);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the Integer position set in getView.
        int position = Integer.parseInt(String.valueOf(v.getTag()));

        Courier courier = getCompany(position);
        // Only the courier's flag flips here; the list is not reordered. The activity regroups it
        // when edit mode ends and the company setting is dirty.
        courier.setSubscribed(!courier.isSubscribed());

        ImageButton button = (ImageButton) v;
        button.setImageResource(courier.isSubscribed() ? R.drawable.icon_menu_heart_full_accent_36 : R.drawable.icon_menu_heart_empty_grey_36);

        App.showToast(courier.name);

        // The redraw rebinds every row, so its heart image agrees with the new flag.
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so recycled rows skip view lookups.
     */
    private static class ViewHolder {

        TextView companyName;
        TextView phoneText;

        LinearLayout headerLayout;
        TextView headerText;

        ImageView logoView;
        ImageButton favButton;

        View divider;
    }
}
