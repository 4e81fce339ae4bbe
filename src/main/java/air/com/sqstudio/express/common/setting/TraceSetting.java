/*
 * Holds the package-tracking preferences: a master switch, a no-Wi-Fi flag, a polling interval and
 * three notification flags. Setters change a field and set the inherited dirty flag only when the
 * value differs, and switching off cascades from open to notify to sound and vibrate. load and
 * serialize use the same six JSON keys, so a string from serialize can be passed back to load.
 */
package air.com.sqstudio.express.common.setting;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceSetting extends Setting {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final int defaultInterval = 1000 * 60 * 60;

    protected boolean open;
    private boolean useNoWifi;
    private int interval;

    private boolean notify;
    private boolean sound;
    private boolean vibrate;

    /**
     * Fields stay false and 0 until load is called.
     */
    public TraceSetting() {
        interval = 0;
    }

    public boolean getOpen() {
        return open;
    }

    /**
     * Closing tracing also turns notify off, which in turn clears sound and vibrate.
     */
    public void setOpen(boolean open) {
        // Setting the same value is a no-op, so the cascade runs only on a true-to-false change.
        if (open != this.open) {
            dirty = true;
            this.open = open;
            if (!open) {
                // If notify is already false, setNotify does nothing, so sound and vibrate keep
                // whatever values they hold.
                setNotify(false);
            }
        }
    }

    public boolean getUseNoWifi() {
        return useNoWifi;
    }

    public void setUseNoWifi(boolean useNoWifi) {
        if (this.useNoWifi != useNoWifi) {
            dirty = true;
            this.useNoWifi = useNoWifi;
        }
    }

    public int getInterval() {
        return interval;
    }

    /**
     * No range check is done; 0 or a negative value is stored as given. The default is in
     * milliseconds.
     */
    public void setInterval(int timing) {
        if (interval != timing) {
            dirty = true;
            interval = timing;
        }
    }

    public boolean getNotify() {
        return notify;
    }

    /**
     * Turning notify off clears sound and vibrate; turning it on leaves them as they are.
     */
    public void setNotify(boolean notify) {
        if (this.notify != notify) {
            dirty = true;
            this.notify = notify;
            if (!notify) {
                setSound(false);
                setVibrate(false);
            }
        }
    }

    public boolean getSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        if (this.sound != sound) {
            dirty = true;
            this.sound = sound;
        }
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        if (this.vibrate != vibrate) {
            dirty = true;
            this.vibrate = vibrate;
        }
    }

    /**
     * Null or empty data resets. On a JSON error nothing is reset: fields read before the failing
     * key keep their new values.
     */
    @Override
    public void load(String json) {
        super.load(json);

        // The null test comes first so isEmpty is never called on null.
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject settingsJson = new JSONObject(json);
                open = settingsJson.getBoolean("isOpen");
                useNoWifi = settingsJson.getBoolean("isUseNoWifi");
                interval = settingsJson.getInt("interval");
                notify = settingsJson.getBoolean("isNotify");
                sound = settingsJson.getBoolean("isSound");
                vibrate = settingsJson.getBoolean("isVibrate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // resetDefaults leaves dirty unchanged, so defaults applied here are not flagged as
            // changes.
            resetDefaults();
        }
    }

    /**
     * Everything on, interval one hour. Does not mark dirty.
     */
    public void resetDefaults() {
        open = true;
        useNoWifi = true;
        interval = defaultInterval;
        notify = true;
        sound = true;
        vibrate = true;
    }

    @Override
    public String serialize() {
        // The base call's return value is not used; the result holds only these six keys.
        super.serialize();
        String data = "";
        try {
            JSONObject json = new JSONObject();
            json.put("isOpen", open);
            json.put("isUseNoWifi", useNoWifi);
            json.put("interval", interval);

            json.put("isNotify", notify);
            json.put("isSound", sound);
            json.put("isVibrate", vibrate);

            // On a JSONException the empty string is returned, and passing that to load resets
            // every field to its default.
            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
