/*
 * Static helpers for checking input, reading and writing date text, finding and dialing phone
 * numbers, the clipboard, the device id and screen sizes. Most reach the application through
 * App.getInstance(), so they work only after App.onCreate has run.
 */
package air.com.sqstudio.express.common.util;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.WaybillManager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Used by both parseDate and formatDate, so text from formatDate parses back.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Mobile numbers, landlines with area code, 400/800 and 95xxx service numbers, not inside longer digit runs.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "(?<!\\d)(1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}|[48]00-?\\d{3}-?\\d{4}|95\\d{3,4})(?!\\d)");

    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isValidPhone(String s) {
        // Only 11 bare digits starting with 1 and then 3 to 9; spaces, dashes or a country prefix
        // fail.
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    public static boolean hasMoreThanFiveChars(String s) {
        // True for 6 or more characters.
        return s != null && s.length() > 5;
    }

    /**
     * null when the text is not in "yyyy-MM-dd HH:mm:ss" form.
     */
    public static Date parseDate(String s) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Parsing stops after a valid date, so trailing text is ignored, and the default
            // lenient mode rolls out-of-range fields over instead of failing.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static boolean isSameDay(long t1, long t2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(t2);
        // Compares calendar days in the device time zone, so 23:59 and 00:01 on the next day give
        // false even though they are two minutes apart.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static Pattern getPhonePattern() {
        return PHONE_PATTERN;
    }

    public static void dial(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in. FLAG_ACTIVITY_NEW_TASK is
        // needed because the start comes from the application context, not an activity.
        App.getInstance().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Asks before dialing only while the setting "拨打电话前确认" is on.
     */
    public static void confirmAndDial(final String phone, String msg, Activity activity) {
        // With confirmation off, the number is dialed at once and msg is not used.
        if (!WaybillManager.getInstance().getSettingsStore().otherSetting.getCallOn()) {
            dial(phone);
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.alert_title_defult).setMessage(msg)
                .setNegativeButton(R.string.alert_btn_cancel, null)
                .setPositiveButton(R.string.alert_btn_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dial(phone);
                    }
                }).show();
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null and only the plain text is stored.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 10 dp at density 2.75 is 27.5, which gives 28.
        return Math.round(dp * App.getInstance().getResources().getDisplayMetrics().density);
    }
}
