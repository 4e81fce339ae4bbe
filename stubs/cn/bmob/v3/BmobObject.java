/* Stand-in for the Bmob cloud SDK (not served): a stored object; the store is in-process, a table per class
 * (all users in "_User"), each row the object's Gson JSON. */
package cn.bmob.v3;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BmobObject {
    static final Gson GSON = new Gson();
    private static final Map<String, Map<String, JsonObject>> STORE = new HashMap<>();

    private String objectId;
    private String createdAt;
    private String updatedAt;

    public String getObjectId() {
        return objectId;
    }

    public void save() {
        insert(this);
    }

    /** Writes this object's non-null fields over the stored object objectId. */
    public void update(String objectId, UpdateListener listener) {
        BmobException e = merge(this, objectId) == null ? notFound(objectId) : null;
        Bmob.post(() -> listener.done(e));
    }

    static String table(Class<?> c) {
        return BmobUser.class.isAssignableFrom(c) ? "_User" : c.getSimpleName();
    }

    static String now() {
        return new BmobDate(new Date()).getDate();
    }

    static BmobException notFound(String objectId) {
        return new BmobException(101, "object not found for " + objectId + ".");
    }

    private static Map<String, JsonObject> rows(String table) {
        return STORE.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    static synchronized JsonObject row(String table, String objectId) {
        return objectId == null ? null : rows(table).get(objectId);
    }

    static synchronized JsonObject insert(BmobObject o) {
        o.objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        o.createdAt = o.updatedAt = now();
        JsonObject row = GSON.toJsonTree(o).getAsJsonObject();
        rows(table(o.getClass())).put(o.objectId, row);
        return row;
    }

    static synchronized JsonObject merge(BmobObject o, String objectId) {
        JsonObject row = row(table(o.getClass()), objectId);
        if (row != null) {
            for (Map.Entry<String, JsonElement> e : GSON.toJsonTree(o).getAsJsonObject().entrySet())
                row.add(e.getKey(), e.getValue());
            row.addProperty("updatedAt", now());
        }
        return row;
    }

    static synchronized boolean remove(BmobObject o) {
        return o.objectId != null && rows(table(o.getClass())).remove(o.objectId) != null;
    }

    /** Rows whose fields equal every member of where, at most limit of them. */
    static synchronized List<JsonObject> find(String table, JsonObject where, int limit) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(table).values()) {
            boolean match = out.size() < limit;
            for (Map.Entry<String, JsonElement> w : where.entrySet())
                match &= w.getValue().equals(row.get(w.getKey()));
            if (match)
                out.add(row);
        }
        return out;
    }

    /** A copy of a row as an object of class c; the password never leaves the store. */
    static <T> T fromRow(JsonObject row, Class<T> c) {
        return GSON.fromJson(strip(row), c);
    }

    static JsonObject strip(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.remove("password");
        return copy;
    }
}
