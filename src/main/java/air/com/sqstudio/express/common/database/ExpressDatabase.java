/*
 * Stores waybills and a single user-settings row in a local SQLite file, and runs cleanup when
 * constructed. The constructor opens the helper, then purges recycled waybills older than a week
 * and moves signed waybills past a configured interval into the recycled state. Every method opens
 * its own database handle and closes it before returning. saveOrder checks whether the orderId
 * already exists, writeOrder maps a Waybill to columns, and writeOrderValues performs the insert
 * or update; OrderRefresh calls writeOrderValues directly with only some columns.
 */
package air.com.sqstudio.express.common.database;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.setting.OtherSetting;
import air.com.sqstudio.express.common.setting.SettingStore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import java.util.ArrayList;

public class ExpressDatabase {
    private final String dbName = "express_air.db";
    public static final String expressTable = "my_express";
    public static final String userInfoTable = "user_info";

    /**
     * Passed to the helper; raising it runs ExpressDatabaseHelper.onUpgrade, which only handles
     * the step from 1 to 2.
     */
    private final int dbVersion = 2;
    private ExpressDatabaseHelper helper;

    /**
     * The helper must exist before the cleanups run. Recycled rows are purged first, so rows that
     * autoClearSigned moves to the recycle state in this same run stay there for at least a week.
     */
    private void init() {
        helper = new ExpressDatabaseHelper(App.getInstance().getApplicationContext(), dbName, null, dbVersion);

        autoClearRecycled();
        autoClearSigned();
    }

    public ExpressDatabase() {
        init();
    }

    /**
     * Returns the instance held in App's database field; no new instance is built here.
     */
    public static ExpressDatabase getInstance() {
        return App.getInstance().database;
    }

    //save,insert,在数据库中存储或覆盖保存数据
    public void saveOrder(Waybill item) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(expressTable, new String[]{"orderId"}, "orderId=?", new String[]{item.getKey()}, null, null, null);

        // orderId is UNIQUE in my_express, so the count is 0 or 1, and isNew is true only when no
        // row has this key.
        boolean isNew = cursor.getCount() > 0 ? false : true;
        cursor.close();
        // Closed before writeOrder, which opens its own writable handle.
        db.close();

        writeOrder(item, isNew);
    }

    public void writeOrder(Waybill order, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("orderId", order.getKey());
        values.put("companyId", order.getCompanyInfo().code);
        values.put("code", order.getNumber());
        values.put("jsonStr", order.getJsonStr());
        values.put("addTime", order.getAddTime());
        values.put("updateTime", order.getUpdateTime());
        values.put("signTime", order.getSignTime());
        // Flags are stored as 1 or 0 so the cleanup queries can match them with "isDel = 0" and
        // "isDel = 1".
        values.put("isChecked", order.isSigned() ? 1 : 0);
        values.put("note", order.getNote());
        values.put("isDel", order.isDeleted() ? 1 : 0);
        values.put("isDel", order.isDeleted() ? 1 : 0);
        values.put("delTime", order.getDelTime());
        values.put("isModified", order.isModified() ? 1 : 0);
        values.put("modifiedTime", order.getModifiedTime());

        writeOrderValues(order, values, isNew);
    }

    /**
     * Inserts when isNew is true; otherwise it updates the row whose orderId equals
     * order.getKey(). An update sets only the columns present in values, so callers may pass a
     * partial set. isNew must be true only when no row with that key exists, because orderId is
     * UNIQUE.
     */
    public void writeOrderValues(Waybill order, ContentValues values, boolean isNew) {
        String orderKey = order.getKey();

        SQLiteDatabase db = helper.getWritableDatabase();
        if (isNew) {
            db.insert(expressTable, null, values);
        } else {
            // If no row matches the key, nothing is written.
            db.update(expressTable, values, "orderId=?", new String[]{orderKey});
        }
        db.close();

        App.logDebug("db save order : " + orderKey);
    }

    public void saveUserInfo(ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause updates every row of user_info. getUserInfo inserts exactly one row
        // when the table is empty, and this update relies on that row being there.
        db.update(userInfoTable, values, null, null);
        db.close();
        App.logDebug("db save user info");
    }

    //永久删除 回收站中的快递
    public void clearRecycled() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes every recycled row regardless of delTime, unlike autoClearRecycled.
        int deleteCount = db.delete(expressTable, "isDel = ?", new String[]{"1"});
        db.close();

        App.logDebug("----------------- >>>  clear recyle, delete : " + deleteCount);
    }

    /**
     * Permanently removes one row by key, whether or not it is in the recycle state.
     */
    public void deleteOrder(Waybill order) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int deleteCount = db.delete(expressTable, "orderId = ?", new String[]{order.getKey()});
        db.close();

        App.logDebug("----------------- >>>  clear recyle, delete : " + deleteCount);
    }


    //清空回收站中七天前删除的快递
    private void autoClearRecycled() {
        // WEEK_IN_MILLIS is 604,800,000. With now = 1,000,000,000,000, the target is
        // 999,395,200,000, and recycled rows whose delTime is below that are deleted. The bigint
        // column's integer affinity makes SQLite compare the string argument numerically.
        long delTimeTarget = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
        SQLiteDatabase db = helper.getWritableDatabase();
        App.logDebug("-----Database.version :" + db.getVersion());

        int deleteCount = db.delete(expressTable, "isDel = 1 and delTime < ?", new String[]{"" + delTimeTarget});
        db.close();

        App.logDebug("----------------- >>>  autoClearRecyle, delete : " + deleteCount);
    }

    //清空签收后 设定时间的快递
    private void autoClearSigned() {
        //1. 获取配置项
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the first row's otherSetting is read. interval stays 0 when user_info has no row
        // yet.
        Cursor cursor = db.query(userInfoTable, new String[]{"otherSetting"}, null, null, null, null, null);
        long interval = 0;
        if (cursor.moveToFirst()) {
            String otherSettingStr = cursor.getString(0);
            OtherSetting otherSetting = new OtherSetting();
            otherSetting.load(otherSettingStr);
            interval = otherSetting.getInterval();
        }
        cursor.close();
        db.close();

        //2. 如果配置项是设定的一个时间间隔，那么将已签收的超过限制的信息移入回收站
        if (interval != 0) {
            long now = System.currentTimeMillis();
            // Example: interval = 259,200,000 (three days) and now = 1,000,000,000,000 give min =
            // 999,740,800,000. Non-recycled rows signed before min are moved.
            long min = now - interval;
            int deleteCount = 0;

            db = helper.getWritableDatabase();
            //已经签收，并且签收时间大于0，（==0为未如签收时间的情况），并且签收时间戳小于限定值
            ContentValues values = new ContentValues();
            values.put("isDel", "1");
            // interval + min equals now, so moved rows are stamped with the current time, and
            // autoClearRecycled purges them a week later.
            values.put("delTime", interval + min);
            deleteCount = db.update(expressTable, values, "isDel = 0 and signTime > 0 and signTime < ?", new String[]{"" + min});
            db.close();

            // deleteCount here is the number of rows moved to the recycle state, not the number
            // deleted.
            App.logDebug("----------------- >>>  autoClearSigned, update : " + deleteCount + "  min:" + min);
        }
    }

    //加载所有快递单
    public ArrayList<Waybill> getAllOrders() {
        // Returns every row, recycled ones included, with no ORDER BY. An empty table yields an
        // empty list, not null.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(expressTable, null, null, null, null, null, null);

        ArrayList<Waybill> orders = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                orders.add(Waybill.fromCursor(cursor));
            } while (cursor.moveToNext());
        } else {
            App.logDebug("my_express is empty");
        }
        cursor.close();
        db.close();

        return orders;
    }

    //加载用户数据，第一次时没有数据无法完成新增用户的操作。应该在这个地方添加数据，防止读取出来的时候直接读取数据
    public SettingStore getUserInfo() {
        // When user_info is empty, the method returns a SettingStore built from a null cursor and
        // inserts a blank row, so that later saveUserInfo updates have a row to change.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(userInfoTable, null, null, null, null, null, null);
        SettingStore settingStore;
        if (cursor.moveToFirst()) {
            settingStore = SettingStore.fromCursor(cursor);
        } else {
            settingStore = SettingStore.fromCursor(null);
            App.logDebug("user_info is empty");

            SQLiteDatabase writableDb = helper.getWritableDatabase();
            ContentValues values=new ContentValues();
            // Only companys is set; the other columns stay NULL.
            values.put("companys","");
            writableDb.insert(userInfoTable, null, values);
            writableDb.close();
        }
        cursor.close();
        db.close();

        return settingStore;
    }
}
