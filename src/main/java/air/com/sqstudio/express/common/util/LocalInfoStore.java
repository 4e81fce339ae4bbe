/*
 * Imports waybills from a read-only SQLite file under the app's data folder into the running
 * WaybillManager and the app's own database, and sums up the result as a number. The old table is
 * read through ExpressDatabase.expressTable and Waybill.fromCursor, so it is read with the current
 * table's layout.
 */
package air.com.sqstudio.express.common.util;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Reads the waybills that the app's earlier version kept in its "Local Store" folder.
 */
public class LocalInfoStore {
    private static final LocalInfoStore instance = new LocalInfoStore();

    public static LocalInfoStore getInstance() {
        return instance;
    }

    /**
     * Adds the old waybills not yet known. 0: some imported; 1: no old data or nothing new;
     * 2: reading failed.
     */
    public int loadSavedData() {
        // getFilesDir().getParentFile() is the app's data directory, so this resolves to that
        // directory's "Local Store/express_air.db".
        File file = new File(App.getInstance().getFilesDir().getParentFile(), "Local Store/express_air.db");
        if (!file.exists()) {
            return 1;
        }
        int count = 0;
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = db.query(ExpressDatabase.expressTable, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Waybill w = Waybill.fromCursor(cursor);
                // Rows that add() rejects are neither written nor counted; for example, 3 rows
                // with 1 already known give count 2 and result 0.
                if (WaybillManager.getInstance().add(w)) {
                    ExpressDatabase.getInstance().writeOrder(w, true);
                    count++;
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            App.logDebug("import old data: " + e);
            // A failure while opening or reading returns 2 even after some rows were already
            // imported, and those rows stay added.
            return 2;
        }
        return count > 0 ? 0 : 1;
    }
}
