/*
 * True for null or length zero; whitespace-only strings count as non-empty.
 */
package air.com.sqstudio.express.common.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
