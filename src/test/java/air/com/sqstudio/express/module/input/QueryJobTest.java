/*
 * Drives IndexInputActivity against a local HttpServer that StandIn starts over a temporary data
 * directory seeded with two waybills. Each test types into the input fields and clicks a button.
 * It then waits with StandIn.idleUntil until a started activity or a message dialog appears, and
 * checks the result. That check can look at the stored orders, the query count, a toast or the
 * DetailActivity built from the started intent. The server and the input activity are fields
 * created afresh before each test, and the server is stopped after it.
 */
package air.com.sqstudio.express.module.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.R;
import air.com.sqstudio.express.StandIn;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.util.PhoneCallSpan;
import air.com.sqstudio.express.module.detail.DetailActivity;
import air.com.sqstudio.express.module.select.SelectActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Querying a waybill: IndexInputActivity against the stand-in server, on to DetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class QueryJobTest {
    /**
     * Gives each test a new root folder for the server's data, so tests do not see each other's
     * files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private IndexInputActivity input;

    @Before
    public void setUp() throws Exception {
        // The second trace is dated today, so the detail list shows the day label for it rather
        // than a calendar date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The first waybill has two traces, the newer one with a phone number in its context. The
        // second waybill has an empty status and no traces.
        server = StandIn.start(StandIn.dataDir(tmp.getRoot(), "[{number:'SF1234567890',company:'shunfeng',status:'运输中',traces:[{time:'2020-01-02 09:12:00',context:'a'},"
                + "{time:'" + today + " 18:40:30',context:' call 13812345678'}]},{number:'YT7654321',company:'yuantong',status:'',traces:[]}]", null));
        input = Robolectric.buildActivity(IndexInputActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Setting the text fires the field's text watchers, which is how a typed number gets detected
     * without a click.
     */
    private void type(int id, String text) {
        ((TextView) input.findViewById(id)).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Joins the row's date, time and context with single spaces. A context that starts with a
     * space therefore shows two spaces after the time, as in the expected "18:40  call" row.
     */
    private static String row(View r) {
        return text(r.findViewById(R.id.tv_date)) + " " + text(r.findViewById(R.id.tv_time)) + " " + text(r.findViewById(R.id.tv_context));
    }

    /**
     * button1 is the dialog's positive button. Idling the main looper runs whatever the click
     * posted before the caller asserts.
     */
    private static void click(android.app.Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's message, or "" while none or the loading dialog is the latest. */
    private static String message() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : text(message);
    }

    /**
     * Waits for any dialog with a message, which skips the loading dialog because that dialog has
     * no message view.
     */
    private String queryForFailure() throws Exception {
        input.findViewById(R.id.btn_query).performClick();
        StandIn.idleUntil(() -> message().length() > 0);
        return message();
    }

    /**
     * Reads the orders back through a new ExpressDatabase, so the result reflects what was
     * written, not cached objects.
     */
    private Waybill stored(int i) {
        return new ExpressDatabase().getAllOrders().get(i);
    }

    @Test
    public void typedNumberIsDetectedQueriedStoredAndShown() throws Exception {
        // Typing the number alone makes the company field show the detected courier name; the test
        // waits for that before going on.
        type(R.id.txt_code, "YT7654321");
        StandIn.idleUntil(() -> text(input.findViewById(R.id.txt_company)).equals("圆通速递"));
        // Another number queried at once is detected by the query button itself.
        type(R.id.txt_code, "SF1234567890");
        type(R.id.txt_note, "gift");
        input.findViewById(R.id.btn_query).performClick();
        StandIn.idleUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        // The key is the company code followed by the number. The trace count of 2 matches the
        // seeded data.
        assertEquals("shunfengSF1234567890 gift 2", stored(0).getKey() + " " + stored(0).getNote() + " " + stored(0).getTraces().size());
        // The query count is 1: the earlier detection by typing does not add to it, only the
        // button query does.
        assertEquals(1, WaybillManager.getInstance().getSettingsStore().selfInfo.getQueryCount());

        // Builds DetailActivity from the intent the input activity started, just as the app would
        // open it.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(input).getNextStartedActivity()).setup().get();
        assertEquals("gift", text(detail.findViewById(R.id.tv_big_title)));
        ListView list = (ListView) detail.findViewById(R.id.listview_content);
        // A ListView has no child views until it is laid out; populateItems creates them so
        // getChildAt works.
        shadowOf(list).populateItems();
        View first = list.getChildAt(0), second = list.getChildAt(1);
        // Newest trace first. Times are cut to minutes, so 18:40:30 shows as 18:40.
        assertEquals("今天 18:40  call 13812345678|2020-01-02 09:12 a", row(first) + "|" + row(second));
        // The newest row's time is drawn in a different color from the older row's.
        assertNotEquals(((TextView) first.findViewById(R.id.tv_time)).getCurrentTextColor(), ((TextView) second.findViewById(R.id.tv_time)).getCurrentTextColor());
        Spanned context = (Spanned) ((TextView) first.findViewById(R.id.tv_context)).getText();
        // Tapping the phone span only asks first: nothing is started until the dialog is
        // confirmed.
        context.getSpans(0, context.length(), PhoneCallSpan.class)[0].onClick(first);
        assertNull(shadowOf(detail.getApplication()).peekNextStartedActivity());
        click(ShadowDialog.getLatestDialog());
        assertEquals("tel:13812345678", shadowOf(detail.getApplication()).getNextStartedActivity().getDataString());

        // The edit action opens an AlertDialog whose custom view is a text field. Confirming it
        // saves the new note to the database and to the title.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AlertDialog noteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) shadowOf(noteDialog).getView()).setText("gift2");
        click(noteDialog);
        assertEquals("gift2 gift2", stored(0).getNote() + " " + text(detail.findViewById(R.id.tv_big_title)));

        // The phone action also asks before it starts the dial intent.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_phone));
        assertNull(shadowOf(detail.getApplication()).peekNextStartedActivity());
        click(ShadowDialog.getLatestDialog());
        assertEquals("tel:95338", shadowOf(detail.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadingShowsOverTheActivityThatQueries() throws Exception {
        type(R.id.txt_code, "SF1234567890");
        input.findViewById(R.id.btn_query).performClick();
        StandIn.idleUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        input = Robolectric.buildActivity(IndexInputActivity.class).setup().get();
        type(R.id.txt_code, "YT7654321");
        queryForFailure();
        Dialog loading = null;
        // Takes as the loading dialog the last shown dialog whose view contains the note field id.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.txt_note) != null) loading = d;
        Context owner = loading.getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(input, owner);
    }

    @Test
    public void shortNumberGivesToast() {
        // A six-digit number is rejected at once with a toast, so no server round trip or waiting
        // is needed.
        type(R.id.txt_code, "123456");
        input.findViewById(R.id.btn_query).performClick();
        assertEquals(input.getString(R.string.tips_please_input_correct_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownNumberOpensSelectThenFailureDialogSaves() throws Exception {
        // No courier is found for this number, so the query opens SelectActivity for a result
        // before anything fails.
        type(R.id.txt_code, "YT00000001");
        type(R.id.txt_note, "todo");
        input.findViewById(R.id.btn_query).performClick();
        StandIn.idleUntil(() -> shadowOf(input).peekNextStartedActivityForResult() != null);
        Intent select = shadowOf(input).getNextStartedActivityForResult().intent;
        assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
        // Returns result code 1 with the chosen company code, which resumes the query against the
        // server.
        shadowOf(input).receiveResult(select, 1, new Intent().putExtra("company", "yuantong"));
        assertTrue(queryForFailure().contains("单号不存在或已过期"));
        // Confirming the failure dialog still stores the waybill under the chosen company, with
        // its note.
        click(ShadowDialog.getLatestDialog());
        assertEquals("yuantongYT00000001 todo", stored(0).getKey() + " " + stored(0).getNote());
    }

    @Test
    public void serverDownGivesNoNetworkReason() throws Exception {
        // The server is down before the query. The company is chosen by hand through the company
        // row, so the query goes straight to the network and fails there.
        server.stop(0);
        type(R.id.txt_code, "SF1234567890");
        input.findViewById(R.id.layout_company).performClick();
        shadowOf(input).receiveResult(shadowOf(input).getNextStartedActivity(), 1, new Intent().putExtra("company", "shunfeng"));
        assertTrue(queryForFailure().contains(input.getString(R.string.txt_reason_no_net)));
    }
}
