/*
 * Builds the payment order for the app-pay SDK: generateOrderId makes the trade number,
 * buildOrderParams fills the request fields, buildOrderParam gives the URL-encoded order text and
 * getSign signs the same pairs. Both texts come from join, so they share one sorted key order. The
 * signature covers the plain values, while the order text carries the encoded ones.
 */
package air.com.sqstudio.express.common.pay;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and signs the order text handed to the Alipay app-pay SDK.
 */
public class PayUtils {
    public static String generateOrderId() {
        // Gives 14 digits of local time to the second followed by a random number from 1000 to
        // 9999, 18 digits in all; two ids made in the same second match with a chance of 1 in
        // 9000.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + (1000 + new Random().nextInt(9000));
    }

    public static Map<String, String> buildOrderParams(String appId, String amount, String subject, String body, String orderId) {
        JSONObject biz = new JSONObject();
        try {
            biz.put("out_trade_no", orderId).put("total_amount", amount).put("subject", subject)
                    .put("body", body).put("product_code", "QUICK_MSECURITY_PAY");
        } catch (JSONException e) {
            // Rethrown unchecked so callers need not handle JSONException.
            throw new IllegalArgumentException(e);
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("biz_content", biz.toString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", "RSA2");
        // Formatted in the device's default time zone, since no zone is set on the formatter.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("version", "1.0");
        return params;
    }

    /**
     * key=URL-encoded value pairs, sorted by key, joined by &.
     */
    public static String buildOrderParam(Map<String, String> params) {
        return join(params, true);
    }

    /**
     * "sign=" and the URL-encoded signature (SHA256withRSA when rsa2, else SHA1withRSA) of the sorted
     * plain pairs, made with the Base64 PKCS#8 private key; "" when signing fails.
     */
    public static String getSign(Map<String, String> params, String key, boolean rsa2) {
        try {
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            // Signs the unencoded pairs in the same sorted order that buildOrderParam uses for the
            // encoded text.
            signature.update(join(params, false).getBytes("UTF-8"));
            return "sign=" + URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String join(Map<String, String> params, boolean encode) {
        List<String> keys = new ArrayList<>(params.keySet());
        // Natural String order; for buildOrderParams output this gives app_id, biz_content,
        // charset, method, sign_type, timestamp, version.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        try {
            for (String k : keys) {
                String v = params.get(k);
                // The separator is added only once something is already written, so no & comes
                // before the first pair.
                sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(encode ? URLEncoder.encode(v, "UTF-8") : v);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
