/*
 * Holds one courier's details, parsed from a seven-field row, and reads or toggles its
 * subscription in the shared company setting, keyed by code.
 */
package air.com.sqstudio.express.common.courier;

public class Courier {
    public int color;
    public String code;
    public String shortName;
    public String name;
    public String phone;
    public char initial;
    public String website;

    /**
     * Fields must come in fixed order; fewer than seven throw, an empty fourth fails in charAt,
     * and a non-numeric seventh fails in parseInt.
     */
    public Courier(String[] fields) {
        this.code = fields[0];
        this.name = fields[1];
        this.shortName = fields[2];
        this.initial = fields[3].toUpperCase().charAt(0);
        this.phone = fields[4];
        this.website = fields[5];
        this.color = Integer.parseInt(fields[6]);
    }

    public String getDisplayName() {
        // Any name containing 邮政 shows as EMS.
        return this.name.contains("邮政") ? "EMS" : this.name;
    }

    public boolean isSubscribed() {
        return WaybillManager.getInstance().getSettingsStore().companySetting.hasCompany(this.code);
    }

    public void setSubscribed(boolean subscribed) {
        // Adds or removes only on a real change, so a code is never added twice or removed when
        // absent.
        if (isSubscribed() != subscribed) {
            if (subscribed) {
                WaybillManager.getInstance().getSettingsStore().companySetting.addCompany(this.code);
            } else {
                WaybillManager.getInstance().getSettingsStore().companySetting.removeCompany(this.code);
            }
        }
    }
}
