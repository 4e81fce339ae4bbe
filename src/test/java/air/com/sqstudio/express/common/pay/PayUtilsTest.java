/*
 * Checks that PayUtils builds the order string from key-sorted, URL-encoded key=value pairs joined
 * by &. It also checks that getSign signs the decoded string with SHA256withRSA. A fresh RSA key
 * pair is generated, its private key is passed in Base64, and the returned signature is verified
 * with the public key.
 */
package air.com.sqstudio.express.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayUtilsTest {
    @Test
    public void orderStringIsSortedAndEncodedAndItsSignatureVerifies() throws Exception {
        // The arguments carry Chinese text, spaces, | and & so that the URL encoding is exercised.
        Map<String, String> p = PayUtils.buildOrderParams("app1", "0.01", "快递: 年", "u1 | n&m", "o1");
        String order = PayUtils.buildOrderParam(p);
        assertEquals("app_id=app1&biz_content=" + URLEncoder.encode(p.get("biz_content"), "UTF-8")
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + URLEncoder.encode(p.get("timestamp"), "UTF-8") + "&version=1.0", order);

        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String sign = PayUtils.getSign(p, Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT), true);
        assertTrue(sign.startsWith("sign="));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        // The signature covers the unencoded string, so the order is URL-decoded before it is
        // verified.
        verifier.update(URLDecoder.decode(order, "UTF-8").getBytes("UTF-8"));
        // The code drops the five characters of sign=, URL-decodes the rest, then Base64-decodes
        // it to get the raw signature bytes.
        assertTrue(verifier.verify(Base64.decode(URLDecoder.decode(sign.substring(5), "UTF-8"), Base64.DEFAULT)));
        // An empty key gives an empty string rather than an exception.
        assertEquals("", PayUtils.getSign(p, "", true));
    }
}
