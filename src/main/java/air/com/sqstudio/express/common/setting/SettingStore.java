/*
 * Groups the five settings objects and fills each one from its own column of a database row. With
 * no cursor, each gets null so it falls back to its defaults. fromCursor creates a store and loads
 * it in one step.
 */
package air.com.sqstudio.express.common.setting;

import android.database.Cursor;

public class SettingStore {
    public static SettingStore fromCursor(Cursor cursor) {
        SettingStore store = new SettingStore();
        store.loadFromCursor(cursor);
        return store;
    }

    public final CompanySetting companySetting = new CompanySetting();
    public final TraceSetting traceSetting = new TraceSetting();
    public final OtherSetting otherSetting = new OtherSetting();
    public final AccountSetting accountSetting = new AccountSetting();
    public final SelfInfoSetting selfInfo = new SelfInfoSetting();

    public void clear(){

    }

    /**
     * The cursor must already be positioned on a row, as Cursor.getString requires, and each named
     * column feeds exactly one setting.
     */
    public void loadFromCursor(Cursor cursor) {
        if (cursor != null) {
            String companyJson = cursor.getString(cursor.getColumnIndex("companys"));
            companySetting.load(companyJson);
            String traceJson = cursor.getString(cursor.getColumnIndex("traceSetting"));
            traceSetting.load(traceJson);
            String otherJson = cursor.getString(cursor.getColumnIndex("otherSetting"));
            otherSetting.load(otherJson);
            String accountJson = cursor.getString(cursor.getColumnIndex("account"));
            accountSetting.load(accountJson);
            String selfInfoJson = cursor.getString(cursor.getColumnIndex("selfInfo"));
            selfInfo.load(selfInfoJson);
        } else {
            // Passing null to every load makes each setting take its empty-input path.
            companySetting.load(null);
            traceSetting.load(null);
            otherSetting.load(null);
            accountSetting.load((String) null);
            selfInfo.load(null);
        }
    }
}
