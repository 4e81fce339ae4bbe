/*
 * Checks the clean-up a new ExpressDatabase runs on its stored rows when it opens. Bin rows older
 * than a week are dropped, and signed rows older than the interval from the other settings move to
 * the bin. Rows are written through the shared instance by put and read back by opening a fresh
 * ExpressDatabase, so each reopen runs the clean-up again.
 */
package air.com.sqstudio.express.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressDatabaseTest {
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void startUpDropsWeekOldBinRowsAndMovesLongSignedOnesToBin() {
        long now = System.currentTimeMillis();
        // Row 1 has sat 8 days in the bin and is dropped, while row 2 at 6 days stays, which
        // leaves 4 rows.
        put("1", true, now - 8 * DAY, 0);
        put("2", true, now - 6 * DAY, 0);
        put("3", false, 0, now - 2 * DAY);
        put("4", false, 0, now - DAY / 2);
        put("5", false, 0, 0);
        Map<String, Waybill> rows = reopen();
        assertEquals(4, rows.size());
        assertTrue(rows.get("2").isDeleted());
        // Row 3 was signed 2 days ago, and the first pass leaves it out of the bin.
        assertFalse(rows.get("3").isDeleted());

        // Setting the interval to one day (86,400,000 ms, which fits in an int) makes row 3 at 2
        // days old enough to bin. Row 4 at half a day and row 5 with sign time 0 stay.
        WaybillManager.getInstance().getSettingsStore().otherSetting.setInterval((int) DAY);
        WaybillManager.getInstance().saveOtherSettings();
        rows = reopen();
        assertTrue(rows.get("3").isDeleted());
        // The move stamps delTime with the reopen time, so it is at least the now taken at the
        // start.
        assertTrue(rows.get("3").getDelTime() >= now);
        assertFalse(rows.get("4").isDeleted());
        assertFalse(rows.get("5").isDeleted());
    }

    private static void put(String number, boolean deleted, long delTime, long signTime) {
        Waybill w = Waybill.create(number, "shunfeng");
        w.setDeleted(deleted);
        w.setDelTime(delTime);
        w.setSignTime(signTime);
        ExpressDatabase.getInstance().writeOrder(w, true);
    }

    /** A new ExpressDatabase, as App builds it at start, then its rows by number. */
    private static Map<String, Waybill> reopen() {
        Map<String, Waybill> rows = new HashMap<>();
        for (Waybill w : new ExpressDatabase().getAllOrders()) {
            rows.put(w.getNumber(), w);
        }
        return rows;
    }
}
