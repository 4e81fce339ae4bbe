/*
 * Runs the account screens the way a user does: sign-up by phone or email, logging in and out,
 * wrong passwords and field errors, password reset, password change, and binding a phone and an
 * email. It also covers the prompt shown for an expired paid mode. The public static helpers start
 * an activity, type into TextViews, click and idle the main looper, and read field errors and the
 * next started activity. SMS codes are read from the BmobSMS log tag, and each phone and email is
 * made unique from System.nanoTime so sign-ups do not collide.
 */
package air.com.sqstudio.express.module.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.bmob.ServerUserBean;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.AccountSetting;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.module.index.IndexActivity;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The account screens as a user runs them, against the cn.bmob stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The manager is a singleton, so every test ends logged out through logOut.
     */
    static final BmobAccountManager M = BmobAccountManager.getInstance();
    /**
     * The short class name the account flows open on success, relative to the app package.
     */
    static final String PAGE = ".module.account.AccountIndexActivity";

    @After
    public void logOut() {
        M.logout();
    }

    public static <T extends Activity> T start(Class<T> c) {
        // setup runs create, start and resume, so the views are ready to use.
        return Robolectric.buildActivity(c).setup().get();
    }

    public static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    public static void click(Activity a, int id) {
        // Fails at once if the control is disabled, since a user could not press it.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        // Click handlers post work to the main looper, and idling runs it before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String err(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        // Gives null when the field shows no error.
        return e == null ? null : e.toString();
    }

    public static String next(Activity a) {
        // Removes the next started activity from the queue, so each call consumes one start.
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    public static String phone() {
        // 13 followed by nine digits of nanoTime mod 1e9, zero-padded: 5 gives 13000000005, an
        // 11-digit number.
        return String.format("13%09d", System.nanoTime() % 1000000000L);
    }

    /** The code the stand-in logged for the last SMS request. */
    public static String smsCode() {
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("BmobSMS");
        // The code is the last six characters of the newest message under that tag.
        String m = l.get(l.size() - 1).msg;
        return m.substring(m.length() - 6);
    }

    /** Starts c, fills its phone form (number, the SMS code sent, the password twice) and submits. */
    public static <T extends Activity> T submitPhoneForm(Class<T> c, String phone, String password) {
        T a = start(c);
        type(a, R.id.txt_phone, phone);
        click(a, R.id.btn_send_sms_code);
        // The code is read only after the send click has idled, so it is the one just logged.
        type(a, R.id.txt_sms_code, smsCode());
        type(a, R.id.txt_password, password);
        type(a, R.id.txt_confirm_password, password);
        click(a, R.id.btn_sign_in);
        return a;
    }

    public static SignInPhoneActivity signUpByPhone(String phone) {
        return submitPhoneForm(SignInPhoneActivity.class, phone, "secret1");
    }

    public static String signUpByEmail() {
        String email = "u" + System.nanoTime() + "@mail.test";
        SignInEmailActivity a = start(SignInEmailActivity.class);
        type(a, R.id.txt_email, email);
        type(a, R.id.txt_password, "secret1");
        type(a, R.id.txt_confirm_password, "secret1");
        click(a, R.id.btn_sign_in);
        // A successful sign-up finishes the form and opens the account page.
        assertTrue(a.isFinishing());
        assertEquals(PAGE, next(a));
        return email;
    }

    public static LoginActivity logIn(String account, String password) {
        // Logs out first so the login screen starts with no user.
        M.logout();
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.txt_username, account);
        type(a, R.id.txt_password, password);
        click(a, R.id.btn_login);
        return a;
    }

    @Test
    public void phoneSignUpGivesAWeekOfExpAndTheIndexHeaderShowsIt() {
        // The index is started before sign-up, and its header is checked after it, so it must
        // follow the later login.
        IndexActivity index = start(IndexActivity.class);
        String phone = phone();
        SignInPhoneActivity a = signUpByPhone(phone);
        assertEquals(PAGE, next(a));
        ServerUserBean u = M.getCurrentUser();
        assertEquals(phone, u.getMobilePhoneNumber());
        assertEquals("EXP", M.getAccountLevel().name());
        // Phone sign-up sets the account end about a week ahead; the 6 to 8 day range absorbs
        // clock drift.
        long week = CommonUtils.parseDate(u.getAccountToDate().getDate()).getTime()
                - System.currentTimeMillis();
        assertTrue(week > 6 * 86400000L && week < 8 * 86400000L);
        assertEquals(phone, ((TextView) index.findViewById(R.id.tv_big_title)).getText().toString());
    }

    @Test
    public void emailSignUpThenLogOutAndLogInAgain() {
        String email = signUpByEmail();
        AccountIndexActivity page = start(AccountIndexActivity.class);
        assertEquals(email, ((TextView) page.findViewById(R.id.tv_big_title)).getText().toString());
        click(page, R.id.btn_logout);
        assertFalse(M.isLoggedIn());
        assertTrue(page.isFinishing());
        page = start(AccountIndexActivity.class);
        // When logged out, the actions row is hidden and only login is offered.
        assertEquals(View.GONE, page.findViewById(R.id.ly_account_actions).getVisibility());
        click(page, R.id.btn_login);
        assertEquals(".module.account.LoginActivity", next(page));

        LoginActivity login = logIn(email, "secret1");
        assertEquals(PAGE, next(login));
        assertEquals(email, M.getCurrentUser().getEmail());
    }

    @Test
    public void loginWithAWrongPasswordFails() {
        String email = signUpByEmail();
        LoginActivity a = logIn(email, "wrong12");
        // A wrong password keeps the screen open and puts the error on the password field.
        assertEquals(a.getString(R.string.error_incorrect_password), err(a, R.id.txt_password));
        assertFalse(M.isLoggedIn());
        assertFalse(a.isFinishing());
    }

    @Test
    public void fieldRulesAndRefusals() {
        LoginActivity l = logIn("", "");
        assertEquals(l.getString(R.string.error_field_required), err(l, R.id.txt_username));
        // The account is neither an email nor a phone number.
        l = logIn("nobody", "secret1");
        assertEquals(l.getString(R.string.error_invalid_email_phone), err(l, R.id.txt_username));
        // A five-character password is refused, while secret1 used elsewhere has seven.
        l = logIn(phone(), "12345");
        assertEquals(l.getString(R.string.error_invalid_password), err(l, R.id.txt_password));
        SignInEmailActivity e = start(SignInEmailActivity.class);
        type(e, R.id.txt_email, "a@mail.test");
        type(e, R.id.txt_password, "secret1");
        type(e, R.id.txt_confirm_password, "secret2");
        click(e, R.id.btn_sign_in);
        assertEquals(l.getString(R.string.error_same_password), err(e, R.id.txt_confirm_password));

        String taken = phone();
        signUpByPhone(taken);
        M.logout();
        SignInPhoneActivity p = start(SignInPhoneActivity.class);
        type(p, R.id.txt_phone, taken);
        click(p, R.id.btn_send_sms_code);
        // A phone that is already signed up is refused at the SMS step, and the send button is
        // enabled again.
        assertEquals(l.getString(R.string.error_exist_phone_go_login), err(p, R.id.txt_phone));
        assertTrue(p.findViewById(R.id.btn_send_sms_code).isEnabled());
        type(p, R.id.txt_phone, "1234567");
        click(p, R.id.btn_send_sms_code);
        assertEquals(l.getString(R.string.error_invalid_phone), err(p, R.id.txt_phone));

        type(p, R.id.txt_phone, phone());
        click(p, R.id.btn_send_sms_code);
        // The real code plus 1, wrapping 999999 to 000000, never matches: 123456 becomes 123457.
        type(p, R.id.txt_sms_code, String.format("%06d", (Integer.parseInt(smsCode()) + 1) % 1000000));
        type(p, R.id.txt_password, "secret1");
        type(p, R.id.txt_confirm_password, "secret1");
        click(p, R.id.btn_sign_in);
        // The error text begins with the server code 207, and no user is logged in.
        assertTrue(err(p, R.id.txt_phone).startsWith("207"));
        assertFalse(M.isLoggedIn());
    }

    @Test
    public void forgotPasswordByPhoneAndByEmail() {
        String phone = phone();
        signUpByPhone(phone);
        M.logout();
        ForgotPwdActivity chooser = start(ForgotPwdActivity.class);
        click(chooser, R.id.ly_find_pwd_phone);
        assertEquals(".module.account.ForgotPwdPhoneActivity", next(chooser));
        // The reset reuses the phone form; the chooser finishes, and login opens with the phone as
        // its username.
        ForgotPwdPhoneActivity a = submitPhoneForm(ForgotPwdPhoneActivity.class, phone, "newpass1");
        assertTrue(chooser.isFinishing());
        assertEquals(phone, shadowOf(a).getNextStartedActivity().getStringExtra("username"));
        assertEquals(PAGE, next(logIn(phone, "newpass1")));

        String email = signUpByEmail();
        ForgotPwdEmailActivity f = start(ForgotPwdEmailActivity.class);
        type(f, R.id.txt_email, email);
        click(f, R.id.btn_send_email);
        assertEquals(View.VISIBLE, f.findViewById(R.id.tv_info_send_email).getVisibility());
    }

    @Test
    public void changePasswordLogsOutAndOpensLogin() {
        String email = signUpByEmail();
        ChangePwdActivity a = start(ChangePwdActivity.class);
        type(a, R.id.txt_old_password, "wrong12");
        type(a, R.id.txt_password, "newpass1");
        type(a, R.id.txt_confirm_password, "newpass1");
        click(a, R.id.btn_sign_in);
        // A wrong old password sets an error on the form and keeps the session.
        assertNotNull(err(a, R.id.txt_old_password));
        assertTrue(M.isLoggedIn());
        type(a, R.id.txt_old_password, "secret1");
        click(a, R.id.btn_sign_in);
        // The right old password logs the user out and opens login, after which the new password
        // works.
        assertEquals(".module.account.LoginActivity", next(a));
        assertFalse(M.isLoggedIn());
        assertTrue(a.isFinishing());
        assertEquals(PAGE, next(logIn(email, "newpass1")));
    }

    @Test
    public void bindPhoneAndEmail() {
        signUpByEmail();
        BindingPhoneActivity b = start(BindingPhoneActivity.class);
        String phone = phone();
        type(b, R.id.txt_phone, phone);
        click(b, R.id.btn_send_sms_code);
        type(b, R.id.txt_sms_code, smsCode());
        click(b, R.id.btn_binding);
        assertTrue(b.isFinishing());
        BindingEmailActivity e = start(BindingEmailActivity.class);
        String email = "b" + System.nanoTime() + "@mail.test";
        type(e, R.id.txt_email, email);
        click(e, R.id.btn_send_email);
        assertEquals(View.VISIBLE, e.findViewById(R.id.tv_info_send_email).getVisibility());
        // Logging in with the bound phone and the sign-up password reaches the same user, whose
        // email is now the bound one.
        logIn(phone, "secret1");
        assertEquals(email, M.getCurrentUser().getEmail());
    }

    @Test
    public void expiredPaidModeAsksAtStartAndOpensTheAccountPage() {
        AccountSetting s = WaybillManager.getInstance().getSettingsStore().accountSetting;
        // Mode 3 with time 0 is a paid mode that is already over, so opening the index resets it
        // and shows a dialog.
        s.update(3, 0);
        IndexActivity index = start(IndexActivity.class);
        assertFalse(s.isPaid());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button and idling opens the account page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, next(index));
    }
}
