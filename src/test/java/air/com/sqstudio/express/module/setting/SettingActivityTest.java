/*
 * Checks two parts of SettingActivity. The first test turns toggles and the clean-up spinner,
 * pauses the activity so it saves, and reads the saved OtherSetting back from the database. It
 * also checks that an IndexActivity already on screen shows its find tab after the change. The
 * second test runs the old-data import three ways: with no old store, with a copy of the current
 * database at the old path, and with a corrupt file there.
 */
package air.com.sqstudio.express.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.setting.OtherSetting;
import air.com.sqstudio.express.module.index.IndexActivity;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void rowsSpinnerAndFindSwitchSavedOnPause() {
        App app = App.getInstance();
        // Starts with the find-girl flag off, so the find tab is hidden before any setting
        // changes.
        app.services.orderStats.findGirlEnabled = false;
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        View findTab = index.get().findViewById(R.id.btn_category_find);
        assertEquals(View.GONE, findTab.getVisibility());

        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ly_open_find).getVisibility());
        // With that flag off, the find-girl row stays hidden while the find row shows.
        assertEquals(View.GONE, a.findViewById(R.id.ly_open_find_girl).getVisibility());
        a.findViewById(R.id.ly_ask_call).performClick();
        a.findViewById(R.id.ly_open_find).performClick();
        ((Spinner) a.findViewById(R.id.spinner_trash)).setSelection(2);
        // AdapterView reports a selection through a posted callback, so the looper must run before
        // pause for the choice to be seen.
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing is what writes the settings to the database.
        c.pause();

        OtherSetting saved = new ExpressDatabase().getUserInfo().otherSetting;
        assertFalse(saved.getCallOn());
        assertTrue(saved.getDeleteOn());
        assertTrue(saved.getOpenFind());
        assertTrue(saved.getOpenFindGirl());
        // Spinner position 2 is stored as three days in milliseconds: 3 × 24 × 3600 × 1000 =
        // 259,200,000, which still fits in an int.
        assertEquals(3 * 24 * 3600 * 1000, saved.getInterval());
        // The live IndexActivity picks up the change without being recreated.
        assertEquals(View.VISIBLE, findTab.getVisibility());

        // Destroys the IndexActivity so it does not outlive this test.
        index.destroy();
    }

    @Test
    public void importOldDataGivesItsThreeResults() throws Exception {
        App app = App.getInstance();
        View row = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.ly_old_sync);
        row.performClick();
        // With no old store file present, the import reports that there is no data.
        assertEquals(app.getString(R.string.tips_old_no_data), ShadowToast.getTextOfLatestToast());

        // The earlier version's store holds the same my_express table: a copy of this one.
        Waybill w = Waybill.create("SF700000001", "shunfeng");
        WaybillManager.getInstance().add(w);
        ExpressDatabase.getInstance().saveOrder(w);
        // The old store path is "Local Store/express_air.db" under the app's data folder, the
        // parent of the files directory.
        File old = new File(app.getFilesDir().getParentFile(), "Local Store/express_air.db");
        old.getParentFile().mkdirs();
        Files.copy(app.getDatabasePath("express_air.db").toPath(), old.toPath());
        // The waybill is removed from the manager so the import has something to bring back.
        WaybillManager.getInstance().remove(w);
        row.performClick();
        assertEquals(app.getString(R.string.tips_old_import_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(WaybillManager.getInstance().containsKey(w.getKey()));
        assertEquals(w.getKey(), new ExpressDatabase().getAllOrders().get(0).getKey());
        // A second import of the same file reports no data.
        row.performClick();
        assertEquals(app.getString(R.string.tips_old_no_data), ShadowToast.getTextOfLatestToast());

        // Overwriting the file with plain text makes it unreadable as a database, which gives the
        // failure toast.
        Files.write(old.toPath(), "not a database".getBytes());
        row.performClick();
        assertEquals(app.getString(R.string.tips_old_import_fail), ShadowToast.getTextOfLatestToast());
    }
}
