package air.com.sqstudio.express.ads;

import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.courier.WaybillManager;

import org.json.JSONObject;

/**
 * Ad switch, app id and slot ids from the settings file.
 */
public class AdConfig {
    public enum AdSlot {
        DETAIL, FIND_JOKE, FIND_BORED, FIND_GIRL
    }

    public enum AdSource {
        GDT
    }

    public static class AdNetworkConfig {
        public String appId;
        public String detailSlot;
    }

    public String gdtAppId;
    /**
     * Set from a tapped top message: no ads for the rest of this run.
     */
    public boolean tempNoAd;
    private final boolean adEnabled;
    private final JSONObject slots;

    AdConfig(JSONObject config) {
        adEnabled = config.optBoolean("adEnabled");
        gdtAppId = config.optString("gdtAppId");
        JSONObject json = config.optJSONObject("adSlots");
        slots = json != null ? json : new JSONObject();
    }

    public boolean isPaid() {
        return WaybillManager.getInstance().getSettingsStore().accountSetting.isPaid()
                || BmobAccountManager.getInstance().isVip2();
    }

    /**
     * A slot shows ads when ads are on, the slot has an id, and the account is not paid.
     */
    public boolean shouldShowAd(AdSlot slot) {
        return adEnabled && !tempNoAd && getSlotId(slot).length() > 0 && !isPaid();
    }

    public String getSlotId(AdSlot slot) {
        return slots.optString(slot.name());
    }

    public AdNetworkConfig getNetwork(AdSource source) {
        AdNetworkConfig network = new AdNetworkConfig();
        network.appId = gdtAppId;
        network.detailSlot = getSlotId(AdSlot.DETAIL);
        return network;
    }
}
