/* Stand-in for the Bmob cloud SDK (not served): JSON helpers on Gson. */
package cn.bmob.v3.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T toObject(String json, Class<T> c) {
        return GSON.fromJson(json, c);
    }

    public static List<String> toList(String json) {
        return GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }
}
