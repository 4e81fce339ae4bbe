package air.com.sqstudio.express.common.util;

/**
 * Bridge to the app's native part, which is not here: it gives no code.
 */
public class NativeBridge {
    private static final NativeBridge instance = new NativeBridge();

    public static NativeBridge getInstance() {
        return instance;
    }

    public String getCode() {
        return "";
    }
}
