/* Stand-in for the Bmob cloud SDK (not served): users of the sign-in service, stored in the "_User" table with
 * their passwords; the current user is kept as JSON (no password) in SharedPreferences "bmob_sp" / "user". */
package cn.bmob.v3;

import air.com.sqstudio.express.App;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FetchUserInfoListener;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

public class BmobUser extends BmobObject {
    private String username;
    private String password;
    private String email;
    private Boolean emailVerified;
    private String mobilePhoneNumber;
    private Boolean mobilePhoneNumberVerified;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public void setMobilePhoneNumberVerified(Boolean mobilePhoneNumberVerified) {
        this.mobilePhoneNumberVerified = mobilePhoneNumberVerified;
    }

    /** Stores this user and makes it the current user. */
    public <T> void signUp(SaveListener<T> listener) {
        BmobException e = taken();
        T user = e == null ? logIn(insert(this), getClass()) : null;
        // No call here goes over the network, so no answer carries a connection error, unlike the
        // real SDK, whose requests to the Bmob server can fail that way.
        Bmob.post(() -> listener.done(user, e));
    }

    /** Logs in the user with this phone number, else signs this user up; smsCode must be the one made for it. */
    public <T> void signOrLogin(String smsCode, SaveListener<T> listener) {
        BmobException e = BmobSMS.check(mobilePhoneNumber, smsCode);
        JsonObject row = e == null ? userBy("mobilePhoneNumber", mobilePhoneNumber) : null;
        if (e == null && row == null) {
            mobilePhoneNumberVerified = true;
            e = taken();
            row = e == null ? insert(this) : null;
        }
        BmobException error = e;
        T user = row == null ? null : logIn(row, getClass());
        Bmob.post(() -> listener.done(user, error));
    }

    /** account is a username, an email or a phone number. */
    public static <T> void loginByAccount(String account, String password, LogInListener<T> listener) {
        JsonObject row = userBy("username", account);
        if (row == null)
            row = userBy("email", account);
        if (row == null)
            row = userBy("mobilePhoneNumber", account);
        T user = row != null && new JsonPrimitive(password).equals(row.get("password"))
                ? logIn(row, Bmob.typeOf(listener)) : null;
        Bmob.post(() -> listener.done(user, user == null ? new BmobException(101, "username or password incorrect.") : null));
    }

    public static <T> T getCurrentUser(Class<T> c) {
        String json = prefs().getString("user", "");
        return json.isEmpty() ? null : GSON.fromJson(json, c);
    }

    public static void logOut() {
        prefs().edit().remove("user").apply();
    }

    /** Answers the current user's stored JSON. */
    public static void fetchUserJsonInfo(FetchUserInfoListener<String> listener) {
        JsonObject row = currentRow();
        String json = row == null ? null : strip(row).toString();
        Bmob.post(() -> listener.done(json, json == null ? new BmobException(101, "object not found.") : null));
    }

    public static void updateCurrentUserPassword(String oldPassword, String newPassword, UpdateListener listener) {
        JsonObject row = currentRow();
        boolean ok = row != null && new JsonPrimitive(oldPassword).equals(row.get("password"));
        if (ok)
            setPassword(row, newPassword);
        Bmob.post(() -> listener.done(ok ? null : new BmobException(210, "old password incorrect.")));
    }

    /** Sets the password of the user whose phone number smsCode was made for. */
    public static void resetPasswordBySMSCode(String smsCode, String newPassword, UpdateListener listener) {
        JsonObject row = userBy("mobilePhoneNumber", BmobSMS.take(smsCode));
        if (row != null)
            setPassword(row, newPassword);
        Bmob.post(() -> listener.done(row == null ? new BmobException(207, "code error.") : null));
    }

    public static void resetPasswordByEmail(String email, UpdateListener listener) {
        mail(email, "password reset", listener);
    }

    public static void requestEmailVerify(String email, UpdateListener listener) {
        mail(email, "email verification", listener);
    }

    /** No mail is sent: for a known address the mail is logged and answered as sent. */
    private static void mail(String email, String what, UpdateListener listener) {
        boolean known = userBy("email", email) != null;
        if (known)
            Log.i("BmobUser", what + " mail to " + email);
        Bmob.post(() -> listener.done(known ? null : new BmobException(205, "no user found with email '" + email + "'.")));
    }

    private BmobException taken() {
        if (userBy("username", username) != null)
            return new BmobException(202, "username '" + username + "' already taken.");
        if (userBy("email", email) != null)
            return new BmobException(203, "email '" + email + "' already taken.");
        if (userBy("mobilePhoneNumber", mobilePhoneNumber) != null)
            return new BmobException(209, "mobilePhoneNumber '" + mobilePhoneNumber + "' already taken.");
        return null;
    }

    private static JsonObject userBy(String key, String value) {
        if (value == null)
            return null;
        JsonObject where = new JsonObject();
        where.addProperty(key, value);
        List<JsonObject> rows = find("_User", where, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static JsonObject currentRow() {
        BmobUser user = getCurrentUser(BmobUser.class);
        return user == null ? null : row("_User", user.getObjectId());
    }

    @SuppressWarnings("unchecked")
    private static <T> T logIn(JsonObject row, Class<?> c) {
        prefs().edit().putString("user", strip(row).toString()).apply();
        return (T) fromRow(row, c);
    }

    private static void setPassword(JsonObject row, String password) {
        row.addProperty("password", password);
        row.addProperty("updatedAt", now());
    }

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("bmob_sp", Context.MODE_PRIVATE);
    }
}
