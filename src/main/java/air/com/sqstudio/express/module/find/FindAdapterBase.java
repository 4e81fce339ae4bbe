/*
 * Base adapter for the find feeds. It holds one list that mixes comment objects and ad views, and
 * a row's view type depends on whether its item is an ad view. Callers append or insert items and
 * then send the change notifications themselves.
 */
package air.com.sqstudio.express.module.find;

import android.support.v7.widget.RecyclerView;

import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.HashMap;
import java.util.List;

public abstract class FindAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected static final int TYPE_DATA = 0;
    protected static final int TYPE_AD = 1;
    protected final List<Object> items;
    protected HashMap<NativeExpressADView, Integer> adIndexMap;

    public FindAdapterBase(List items, HashMap<NativeExpressADView, Integer> adIndexMap) {
        this.items = items;
        this.adIndexMap = adIndexMap;
    }

    public void addItems(List list) {
        items.addAll(list);
    }

    public void addAd(int pos, NativeExpressADView ad) {
        // Insertion is skipped for a null ad or an index outside 0 to size minus one, so an ad is
        // never appended at the end.
        if (pos >= 0 && pos < items.size() && ad != null) {
            items.add(pos, ad);
        }
    }

    public void removeAd(int pos, NativeExpressADView ad) {
        items.remove(pos);
        notifyItemRemoved(pos);
        // Rebinding every row lets subclasses rewrite adIndexMap with the shifted position of each
        // remaining ad.
        notifyItemRangeChanged(0, items.size());
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public int getItemViewType(int position) {
        return items.get(position) instanceof NativeExpressADView ? TYPE_AD : TYPE_DATA;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

    }
}
