/*
 * Holds switches for delete, call, revert and Wi-Fi update, two find-feature flags and an integer
 * interval, persisted as one JSON object. Empty data or a parse error resets everything, and those
 * defaults turn the first four switches on. Each setter sets dirty only when the value really
 * changes. Turning the find feature off also clears the find-girl flag.
 */
package air.com.sqstudio.express.common.setting;

import air.com.sqstudio.express.common.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherSetting extends Setting {
    /**
     * Until load runs these initial values apply, and they differ from resetDefaults: the first
     * four start false here but true there.
     */
    private boolean deleteOn = false;
    private boolean callOn;
    private boolean revertOn;
    private boolean wifiUpdateOn = false;
    private boolean openFindGirl = false;
    private boolean openFind = false;

    private int interval = 0;


    public OtherSetting() {

    }

    @Override
    public void load(String data) {
        super.load(data);
        if (StringUtils.isEmpty(data)) {
            resetDefaults();
        } else {
            try {
                JSONObject json = new JSONObject(data);
                // The four required keys use getBoolean, so any missing one throws and the whole
                // setting goes to resetDefaults, discarding values already read.
                deleteOn = json.getBoolean("isDel");
                callOn = json.getBoolean("isCall");
                revertOn = json.getBoolean("isRevert");
                wifiUpdateOn = json.getBoolean("isWifiUpdate");
                // The last three keys are optional and fall back to false, false and 0 when
                // absent.
                if (json.has("isOpenFindGirl")) {
                    this.openFindGirl = json.getBoolean("isOpenFindGirl");
                }else{
                    this.openFindGirl = false;
                }
                if (json.has("isOpenFind")) {
                    this.openFind = json.getBoolean("isOpenFind");
                }else {
                    this.openFind = false;
                }
                if (json.has("interval")) {
                    this.interval = json.getInt("interval");
                }else{
                    this.interval = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                resetDefaults();
            }
        }
    }


    private void resetDefaults() {
        deleteOn = true;
        callOn = true;
        revertOn = true;
        wifiUpdateOn = true;
        openFindGirl = false;
        openFind = false;
        interval = 0;
    }

    public String serialize() {
        super.serialize();
        String data = "";
        try {
            JSONObject json = new JSONObject();
            json.put("isDel", deleteOn);
            json.put("isCall", callOn);
            json.put("isRevert", revertOn);
            json.put("isWifiUpdate", wifiUpdateOn);

            json.put("isOpenFind", openFind);
            json.put("isOpenFindGirl", openFindGirl);
            // Writes all seven keys, so a following load restores every field.
            json.put("interval",interval);

            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }


    public boolean getCallOn() {
        return callOn;
    }

    public void setCallOn(boolean on) {
        if (callOn != on) {
            callOn = on;
            dirty = true;
        }
    }

    public boolean getDeleteOn() {
        return deleteOn;
    }

    public void setDeleteOn(boolean on) {
        if (deleteOn != on) {
            deleteOn = on;
            dirty = true;
        }
    }

    public boolean getRevertOn() {
        return revertOn;
    }

    public void setRevertOn(boolean on) {
        if (revertOn != on) {
            revertOn = on;
            dirty = true;
        }
    }

    public boolean getWifiUpdateOn() {
        return wifiUpdateOn;
    }

    public void setWifiUpdateOn(boolean on) {
        if (wifiUpdateOn != on) {
            wifiUpdateOn = on;
            dirty = true;
        }
    }

    public boolean getOpenFindGirl() {
        return openFindGirl;
    }

    public void setOpenFindGirl(boolean on) {
        if (openFindGirl != on) {
            openFindGirl = on;
            dirty = true;
        }
    }

    public boolean getOpenFind() {
        return openFind;
    }

    public void setOpenFind(boolean on) {
        if (openFind != on) {
            openFind = on;
            dirty = true;
            // Switching find off also clears openFindGirl through its setter, which may set dirty
            // again; switching it on leaves openFindGirl as it was.
            if(!openFind){
                setOpenFindGirl(false);
            }
        }
    }

    public int getInterval() {
        return interval;
    }

    /**
     * No range check; any int, including negatives, is stored.
     */
    public void setInterval(int interval) {
        if(this.interval!=interval){
            this.dirty =true;
            this.interval =interval;
        }
    }
}
