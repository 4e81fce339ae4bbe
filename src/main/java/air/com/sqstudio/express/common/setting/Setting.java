/*
 * Base for persisted settings: serialize clears dirty, so subclasses call it before building their
 * JSON.
 */
package air.com.sqstudio.express.common.setting;

public class Setting {
    protected boolean dirty = false;

    public void load(String data) {

    }

    public String serialize() {
        dirty = false;
        return null;
    }


    public boolean isDirty() {
        return dirty;
    }

}
