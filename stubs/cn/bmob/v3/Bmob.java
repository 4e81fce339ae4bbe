/* Stand-in for the Bmob cloud SDK (not served): server time is this machine's; every answer is posted to the main thread. */
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.listener.QueryListener;

import java.lang.reflect.ParameterizedType;

public class Bmob {

    /** Answers the time in seconds. */
    public static void getServerTime(QueryListener<Long> listener) {
        long now = System.currentTimeMillis() / 1000;
        post(() -> listener.done(now, null));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The type argument of an anonymous listener, e.g. ServerUserBean for new FindListener<ServerUserBean>() {...}. */
    @SuppressWarnings("unchecked")
    static <T> Class<T> typeOf(Object listener) {
        return (Class<T>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
