/*
 * Holds the two values read from the billing SDK's result map; each is null when its key is
 * absent.
 */
package air.com.sqstudio.express.common.pay;

import java.util.Map;

/**
 * The billing SDK's answer: resultStatus ("9000" is paid) and result.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    /**
     * raw must not be null, because get is called on it directly.
     */
    public PayResult(Map<String, String> raw) {
        resultStatus = raw.get("resultStatus");
        result = raw.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
