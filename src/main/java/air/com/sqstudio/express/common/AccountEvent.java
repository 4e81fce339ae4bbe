/*
 * An EventBus event made of a type string and an optional payload. Several names are given the
 * same string, so a subscriber that compares getType() with any one of them also matches events
 * posted under the others. getType and getAction return the same value.
 */
package air.com.sqstudio.express.common;

/**
 * EventBus event. Names that mean the same job share one value, so a listener reacts to what is posted.
 */
public class AccountEvent {
    public static final String USER_UPDATED = "user_updated";
    /**
     * ACCOUNT_TYPE_CHANGED, VIP_OPENED and USER_UPDATED are one string, so a listener for any of
     * them receives all three.
     */
    public static final String ACCOUNT_TYPE_CHANGED = USER_UPDATED;
    public static final String VIP_OPENED = USER_UPDATED;
    public static final String LOGIN = "login";
    public static final String LOGIN_SUCCESS = LOGIN;
    public static final String SIGN_IN_SUCCESS = LOGIN;
    public static final String LOGOUT = "logout";
    public static final String CONFIG_UPDATED = "config_updated";
    public static final String OPEN_FIND_CHANGED = CONFIG_UPDATED;
    public static final String TYPE_FIND_SETTING_CHANGED = CONFIG_UPDATED;
    public static final String ACTION_FINISH_FORGOT_PWD = "password_reset";
    public static final String PASSWORD_RESET = ACTION_FINISH_FORGOT_PWD;
    /**
     * TYPE_PAID, ACCOUNT_CHANGED and MODE_CHANGED share "mode_changed"; compare with equals, since
     * the value is what matters, not the name.
     */
    public static final String TYPE_PAID = "mode_changed";
    public static final String ACCOUNT_CHANGED = TYPE_PAID;
    public static final String MODE_CHANGED = TYPE_PAID;
    public static final String ACCOUNT_SYNCED = "time_changed";
    public static final String TIME_CHANGED = ACCOUNT_SYNCED;
    public static final String TRACE_SETTING_CHANGED = "trace_setting_changed";
    public static final String TYPE_SECOND = "type_second";
    public static final String TYPE_BACK = "type_back";
    public static final String FINISH_OPEN_VIP = "finish_open_vip";
    public static final String ACTION_FINISH_BINDING_PHONE = "finish_binding_phone";
    public static final String ACTION_PASSWORD_CHANGED = "password_changed";
    public static final String ACTION_EMAIL_BOUND = "email_bound";
    public static final String ACTION_PHONE_BOUND = "phone_bound";
    public static final String OPEN_FIND_GIRL_CHANGED = "open_find_girl_changed";
    /**
     * ScoreWall posts this with the points balance, an Integer, as its data.
     */
    public static final String SCORE_UPDATED = "score_updated";

    private final String type;
    private final Object data;

    public AccountEvent(String type) {
        this(type, null);
    }

    public AccountEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return type;
    }

    /**
     * Null when the event was built with the one-argument constructor.
     */
    public Object getData() {
        return data;
    }
}
