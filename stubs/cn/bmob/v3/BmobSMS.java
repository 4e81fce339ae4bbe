/* Stand-in for the Bmob cloud SDK (not served): SMS codes are made here and logged (tag "BmobSMS") instead of sent. */
package cn.bmob.v3;

import android.util.Log;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BmobSMS {
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Random RANDOM = new Random();

    /** Makes a 6-digit code for phone and answers an SMS id. */
    public static void requestSMSCode(String phone, String template, QueryListener<Integer> listener) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (CODES) {
            CODES.put(phone, code);
        }
        Log.i("BmobSMS", template + " for " + phone + ": " + code);
        int smsId = RANDOM.nextInt(Integer.MAX_VALUE);
        Bmob.post(() -> listener.done(smsId, null));
    }

    public static void verifySmsCode(String phone, String code, UpdateListener listener) {
        BmobException e = check(phone, code);
        Bmob.post(() -> listener.done(e));
    }

    /** Null when code is the one made for phone; a code is good once. */
    static BmobException check(String phone, String code) {
        synchronized (CODES) {
            if (code.equals(CODES.get(phone))) {
                CODES.remove(phone);
                return null;
            }
        }
        return new BmobException(207, "code error.");
    }

    /** The phone that code was made for (the code is used up), or null. */
    static String take(String code) {
        synchronized (CODES) {
            for (Iterator<Map.Entry<String, String>> it = CODES.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> e = it.next();
                if (e.getValue().equals(code)) {
                    it.remove();
                    return e.getKey();
                }
            }
        }
        return null;
    }
}
