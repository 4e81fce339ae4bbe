package air.com.sqstudio.express.ads;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.SelfInfoSetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

/**
 * Remote switches and messages (from the settings file), analytics events, sharing and rating.
 */
public class PromoManager {
    public boolean findEnabled;
    public boolean findGirlEnabled;
    private final JSONObject config;

    PromoManager(JSONObject config) {
        this.config = config;
        findEnabled = config.optBoolean("findEnabled");
        findGirlEnabled = config.optBoolean("findGirlEnabled");
    }

    /**
     * The value under key as text (an object gives its JSON text), or null when absent.
     */
    public String getConfigValue(String key) {
        return config.optString(key, null);
    }

    /**
     * No push or token service is here.
     */
    public String getToken() {
        return "";
    }

    public void onEvent(Context context, String name, Map<String, String> params) {
        MobclickAgent.onEvent(context, name, params);
    }

    public void onEventValue(Context context, String name, Map<String, String> params, int value) {
        MobclickAgent.onEventValue(context, name, params, value);
    }

    public void logEvent(Context context, String name) {
        MobclickAgent.onEvent(context, name);
    }

    public void logEventWithParams(Context context, String name, Map<String, String> params) {
        MobclickAgent.onEvent(context, name, params);
    }

    public void trackEvent(Context context, String name, Map<String, String> params) {
        MobclickAgent.onEvent(context, name, params);
    }

    public void share(Activity activity) {
        share(activity, activity.getString(R.string.app_name) + ": " + activity.getString(R.string.app_slogan));
    }

    public void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public void markEvaluated() {
        SelfInfoSetting selfInfo = WaybillManager.getInstance().getSettingsStore().selfInfo;
        selfInfo.setEvaluated(true);
        WaybillManager.getInstance().saveSelfInfo();
    }

    public void recordEvaluate() {
        markEvaluated();
    }

    /**
     * Logs the event and opens the app's page in the market.
     */
    public void rateApp(Activity activity, String name) {
        MobclickAgent.onEvent(activity, name);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public void reportClick(Activity activity, String name) {
        rateApp(activity, name);
    }

    /**
     * Feedback goes by mail.
     */
    public void reportAdvise(Activity activity) {
        MobclickAgent.onEvent(activity, "advise");
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)));
    }

    /**
     * The settings file's top message, unless its id is among those already handled.
     */
    public TopMessage getTopMessage() {
        JSONObject json = config.optJSONObject("topMessage");
        if (json == null) {
            return null;
        }
        TopMessage msg = new TopMessage();
        msg.msgId = json.optString("msgId");
        msg.content = json.optString("content");
        msg.canClose = json.optBoolean("canClose");
        msg.clickAction = json.optInt("clickAction");
        msg.opt = json.optInt("opt");
        msg.optParams = json.optString("optParams");
        msg.tempNoAd = json.optBoolean("tempNoAd");
        return WaybillManager.getInstance().getSettingsStore().selfInfo.hasTopMsg(msg.msgId) ? null : msg;
    }

    public static class TopMessage {
        public String msgId;
        public String content;
        public boolean canClose;
        /**
         * 1: the id is kept when the message is tapped or closed; 2: only when tapped.
         */
        public int clickAction;
        /**
         * Action for ActionHandler.dispatch, with optParams.
         */
        public int opt;
        public String optParams;
        public boolean tempNoAd;
    }
}
