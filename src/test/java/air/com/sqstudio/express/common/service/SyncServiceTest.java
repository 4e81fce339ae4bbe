/*
 * Drives SyncService inside Robolectric. Trace settings edited in TraceActivity reach the running
 * service and the database when the screen closes, and a timer pass notifies only when a waybill's
 * trace count grows. App start, boot and screen-on each start the service. Private fields are read
 * by reflection, and StandIn.idleUntil is given a condition because the changes land
 * asynchronously. The timer test serves files through the HttpServer from StandIn.start over a
 * temporary folder holding shipments.json, which it rewrites between passes.
 */
package air.com.sqstudio.express.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.StandIn;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.setting.SelfInfoSetting;
import air.com.sqstudio.express.common.setting.TraceSetting;
import air.com.sqstudio.express.module.setting.TraceActivity;
import air.com.sqstudio.express.module.splash.SplashActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Gives each test an empty folder for StandIn's data files, which JUnit removes after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void traceSettingsSavedOnPauseRescheduleOrStopTimer() throws Exception {
        final SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // The default interval is one hour, 3,600,000 ms.
        assertEquals(3600 * 1000, (int) ReflectionHelpers.getField(service, "syncInterval"));
        ActivityController<TraceActivity> c = Robolectric.buildActivity(TraceActivity.class).setup();
        ((Spinner) c.get().findViewById(R.id.spinner_trace)).setSelection(2);
        // Runs the selection listener before the screen is paused.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings are saved on pause, so the service only sees them after this lifecycle has
        // run.
        c.pause().stop().destroy();
        StandIn.idleUntil(() -> (int) ReflectionHelpers.getField(service, "syncInterval") == 4 * 3600 * 1000);
        // A fresh ExpressDatabase reads from storage, which shows the value was written and not
        // only held in memory.
        assertEquals(4 * 3600 * 1000, new ExpressDatabase().getUserInfo().traceSetting.getInterval());

        c = Robolectric.buildActivity(TraceActivity.class).setup();
        // Clicking the open row switches tracing off, and notify is expected to go off with it.
        c.get().findViewById(R.id.ly_open_trace).performClick();
        c.pause().stop().destroy();
        StandIn.idleUntil(() -> !(boolean) ReflectionHelpers.getField(service, "timerRunning"));
        TraceSetting saved = new ExpressDatabase().getUserInfo().traceSetting;
        assertFalse(saved.getOpen());
        assertFalse(saved.getNotify());
        // onDestroy is called directly because the controller that built the service was not kept.
        service.onDestroy();
    }

    @Test
    public void timerPassNotifiesOnlyWhenTracesGrew() throws Exception {
        // The %s slot lets a second trace be appended later; formatting with an empty string gives
        // one trace.
        String shipment = "[{\"number\":\"SF600000001\",\"company\":\"shunfeng\",\"status\":\"运输中\",\"traces\":["
                + "{\"time\":\"2026-12-14 09:00:00\",\"context\":\"已收取快件\"}%s]}]";
        // Writes the one-trace body, and keeps the shipments.json path in the returned folder for
        // the rewrite before pass 3.
        File shipments = new File(StandIn.dataDir(tmp.getRoot(), String.format(shipment, ""), null), "shipments.json");
        HttpServer server = StandIn.start(tmp.getRoot());
        ServiceController<SyncService> s = Robolectric.buildService(SyncService.class).create();
        try {
            Waybill w = Waybill.create("SF600000001", "shunfeng");
            // Same number under another company, and binned: its modified time staying 0 shows the
            // passes left it alone.
            Waybill binned = Waybill.create("SF600000001", "yuantong");
            binned.setDeleted(true);
            for (Waybill b : new Waybill[]{w, binned}) {
                WaybillManager.getInstance().add(b);
                ExpressDatabase.getInstance().saveOrder(b);
            }
            NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            ShadowNotificationManager notes = shadowOf(nm);
            // Whatever the first pass posts is cleared, so only notifications from later passes
            // are counted.
            pass(s.get(), 1);
            nm.cancelAll();
            // Pass 2 sees the same single trace, so nothing is posted.
            pass(s.get(), 2);
            assertEquals(0, notes.size());

            StandIn.write(shipments, String.format(shipment, ",{\"time\":\"2026-12-15 10:00:00\",\"context\":\"到达上海\"}"));
            // Pass 3 sees two traces, so notification 1000 carries the newest context.
            pass(s.get(), 3);
            Notification n = notes.getNotification(1000);
            assertEquals("到达上海", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
            // Tapping the notification opens SplashActivity with isNotify set.
            assertTrue(open.getBooleanExtra("isNotify", false));
            assertEquals(0, binned.getModifiedTime());
            SelfInfoSetting saved = new ExpressDatabase().getUserInfo().selfInfo;
            // Three passes succeeded and two notified: passes 1 and 3 each counted one.
            assertEquals(3, saved.getMonitorSuccess());
            assertEquals(2, saved.getMonitorNotify());
        } finally {
            s.destroy();
            server.stop(0);
        }
    }

    private static void pass(SyncService service, int count) throws Exception {
        // SyncTask is an inner class, so it is built on the service instance and run on this
        // thread; the success counter reaching count marks the pass as done.
        service.new SyncTask().run();
        SelfInfoSetting self = WaybillManager.getInstance().getSettingsStore().selfInfo;
        StandIn.idleUntil(() -> self.getMonitorSuccess() == count);
    }

    @Test
    public void appBootAndScreenOnStartTheService() {
        App app = App.getInstance();
        // null stands for no broadcast, because the app launch has already queued one service
        // start.
        for (String action : new String[]{null, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_SCREEN_ON}) {
            if (action != null) {
                app.sendBroadcast(new Intent(action));
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // Each trigger adds exactly one start, so the queue is empty after it is read.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
