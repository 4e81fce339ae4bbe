/*
 * Defines the SQLite schema for the waybill database. The framework calls onCreate when the file
 * is new, creating my_express and user_info and setting App.firstRun. It calls onUpgrade when the
 * stored version is lower than the version ExpressDatabase passes in.
 */
package air.com.sqstudio.express.common.database;

import air.com.sqstudio.express.App;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExpressDatabaseHelper extends SQLiteOpenHelper {
    @Override
    public void onCreate(SQLiteDatabase db) {
        App.logDebug("create Database------------->" + db.getVersion());

        // orderId is UNIQUE, which is why ExpressDatabase must choose between insert and update
        // itself. Flags are smallint 0 or 1, and times are bigint defaulting to 0; autoClearSigned
        // treats signTime 0 as having no sign time.
        String expressTableSql = "CREATE TABLE my_express (" +
                "  id integer PRIMARY KEY AUTOINCREMENT," +
                "  orderId varchar," +
                "  companyId varchar," +
                "  code varchar," +
                "  jsonStr varchar," +
                "  note varchar," +
                "  addTime bigint DEFAULT(0)," +
                "  updateTime bigint DEFAULT(0)," +
                "  isChecked smallint DEFAULT(0)," +
                "  isDel smallint DEFAULT(0)," +
                "  delTime bigint DEFAULT(0)," +
                "  isModified smallint DEFAULT(0)," +
                "  modifiedTime bigint DEFAULT(0),"+
                "  signTime bigint DEFAULT(0),"+
                "  UNIQUE (orderId)" +
                ");";
        db.execSQL(expressTableSql);// Create table: my_express

        String userInfoTableSql = "CREATE TABLE user_info (" +
                "  id integer PRIMARY KEY AUTOINCREMENT," +
                "  account varchar," +
                "  selfInfo varchar," +
                "  companys varchar," +
                "  traceSetting varchar," +
                "  otherSetting varchar," +
                "  expand varchar" +
                ");";
        db.execSQL(userInfoTableSql);//create table:user_info

        // Set only when the tables are created, which means the database file was new.
        App.firstRun = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        App.logDebug("upgrade Database-------------> old:"+oldVersion+" new:"+newVersion+" db.version:"+db.getVersion());
        // Only the exact pair 1 to 2 adds signTime; any other version pair runs nothing.
        if(oldVersion==1 && newVersion==2){
            //add column
            db.execSQL("alter table my_express add signTime bigint DEFAULT(0)");
        }
    }


    /**
     * onCreate and onUpgrade run lazily, on the first getReadableDatabase or getWritableDatabase
     * call, not here.
     */
    public ExpressDatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
