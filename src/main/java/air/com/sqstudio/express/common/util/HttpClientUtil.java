package air.com.sqstudio.express.common.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * One HTTP client shared by every request; headers set on it go with later requests too.
 */
public class HttpClientUtil {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static AsyncHttpClient getClient() {
        return client;
    }

    public static void get(String url, ResponseHandlerInterface handler) {
        client.get(url, handler);
    }
}
