/* Stand-in for the Bmob cloud SDK (not served): inserts, updates and deletes run together on the in-process store. */
package cn.bmob.v3;

import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.listener.QueryListListener;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BmobBatch {
    private final List<BmobObject> inserts = new ArrayList<>();
    private final List<BmobObject> updates = new ArrayList<>();
    private final List<BmobObject> deletes = new ArrayList<>();

    public void insertBatch(List<? extends BmobObject> objects) {
        inserts.addAll(objects);
    }

    public void updateBatch(List<? extends BmobObject> objects) {
        updates.addAll(objects);
    }

    public void deleteBatch(List<? extends BmobObject> objects) {
        deletes.addAll(objects);
    }

    /** One result per object: inserts, then updates, then deletes. */
    public void doBatch(QueryListListener<BatchResult> listener) {
        List<BatchResult> out = new ArrayList<>();
        for (BmobObject o : inserts) {
            JsonObject row = BmobObject.insert(o);
            out.add(new BatchResult(o.getObjectId(), row.get("updatedAt").getAsString(), null));
        }
        for (BmobObject o : updates) {
            JsonObject row = BmobObject.merge(o, o.getObjectId());
            out.add(row == null ? new BatchResult(null, null, BmobObject.notFound(o.getObjectId()))
                    : new BatchResult(o.getObjectId(), row.get("updatedAt").getAsString(), null));
        }
        for (BmobObject o : deletes)
            out.add(BmobObject.remove(o) ? new BatchResult(o.getObjectId(), null, null)
                    : new BatchResult(null, null, BmobObject.notFound(o.getObjectId())));
        // The listener's error is always null in this stub, and failures come only inside each
        // BatchResult; the real SDK can also report a failed request there.
        Bmob.post(() -> listener.done(out, null));
    }
}
