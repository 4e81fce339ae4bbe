package air.com.sqstudio.express.common.util;

import android.app.Activity;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A phone number in text; a tap opens the dialer with it, asking first as the settings say.
 */
public class PhoneCallSpan extends ClickableSpan {
    public enum CallType {
        PHONE
    }

    private final Activity activity;
    private final String number;

    public PhoneCallSpan(Activity activity, String number) {
        this.activity = activity;
        this.number = number;
    }

    @Override
    public void onClick(View widget) {
        CommonUtils.confirmAndDial(number, number, activity);
    }
}
