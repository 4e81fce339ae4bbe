/* Stand-in for the Bmob cloud SDK (not served): an equality query on the in-process store; the class queried is
 * the listener's type argument. */
package cn.bmob.v3;

import cn.bmob.v3.listener.FindListener;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BmobQuery<T> {
    private final JsonObject where = new JsonObject();
    private int limit = 10;

    /** key is a Java field name of the stored class. */
    public void addWhereEqualTo(String key, Object value) {
        where.add(key, BmobObject.GSON.toJsonTree(value));
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void findObjects(FindListener<T> listener) {
        Class<T> c = Bmob.typeOf(listener);
        List<T> out = new ArrayList<>();
        for (JsonObject row : BmobObject.find(BmobObject.table(c), where, limit))
            out.add(BmobObject.fromRow(row, c));
        Bmob.post(() -> listener.done(out, null));
    }
}
