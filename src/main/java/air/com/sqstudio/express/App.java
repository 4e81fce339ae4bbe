/*
 * Creates the app's shared objects once per process and hands them out through a static instance
 * that other classes reach with getInstance(). onCreate keeps a fixed order: it stores the
 * instance, reads the settings file through AppServices, copies its detectUrl and queryUrl values
 * into ApiConstants, sets up Fresco, builds the database, courier registry and waybill manager,
 * then starts SyncService. Activities register through addActivity and removeActivity so exitApp
 * can finish all that are still open. The static helpers showToast and getInstance work only after
 * onCreate has stored the instance.
 */
package air.com.sqstudio.express;

import air.com.sqstudio.express.ads.AppServices;
import air.com.sqstudio.express.common.bmob.BmobAccountManager;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.CourierRegistry;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.service.SyncService;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.util.ArrayList;

public class App extends Application {
    /**
     * Null until onCreate runs, so showToast and any getInstance() caller used before then get
     * null.
     */
    private static App instance;

    /**
     * Set when the database is created for the first time (a fresh install).
     */
    public static boolean firstRun;
    /**
     * Account features on: the drawer shows the account state.
     */
    public static boolean enabled = true;

    public ExpressDatabase database;
    public CourierRegistry courierRegistry;
    public WaybillManager orderManager;
    public AppServices services;

    /**
     * Live activities in the order they were added; a duplicate add stays until removed twice,
     * since remove drops only the first match.
     */
    private final ArrayList<Activity> activities = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that App.getInstance(), which the later steps and the services they
        // build rely on, never sees null during start-up.
        instance = this;
        services = new AppServices(this);
        // getConfigValue gives null for a missing key, so either URL can be left null when the
        // settings file lacks it or fails to load.
        ApiConstants.detectUrl = services.orderStats.getConfigValue("detectUrl");
        ApiConstants.queryUrl = services.orderStats.getConfigValue("queryUrl");
        // Fresco must be initialised before any of its drawee views is inflated, so this runs in
        // onCreate before any activity starts.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setDownsampleEnabled(true)
                .experiment().setNativeCodeDisabled(true)
                .build());
        // WaybillManager reads the database through ExpressDatabase.getInstance(), so it comes last.
        database = new ExpressDatabase();
        courierRegistry = new CourierRegistry();
        orderManager = new WaybillManager();
        // Runs on every process start; if the service is already running, startService only
        // delivers another start request to it.
        ensureServiceRunning();
    }

    public static void logDebug(String msg) {
        Log.d("express", msg);
    }

    public static void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(String msg, int duration) {
        // Uses the application context, so no activity is needed, but it must be called on a
        // thread with a Looper, normally the main thread.
        Toast.makeText(instance, msg, duration).show();
    }

    public long now() {
        return System.currentTimeMillis();
    }

    /**
     * The key comes from a native part that is not here, so there is none.
     */
    public String getAppKey() {
        return null;
    }

    /**
     * The pay key comes from a native part that is not here; "" is what OpenVIPActivity refuses.
     */
    public String getPayKey2() {
        return "";
    }

    public int getCompanyIconId(String code) {
        // getIdentifier returns 0 when no drawable has that name; for example code "abc" looks up
        // icon_company_abc and falls back to the default icon if it is missing.
        int id = getResources().getIdentifier("icon_company_" + code, "drawable", getPackageName());
        return id != 0 ? id : R.drawable.icon_company_default;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void exitApp() {
        // Loops over a copy so the loop stays valid if removeActivity changes the list while the
        // activities finish.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    public void ensureServiceRunning() {
        startService(new Intent(this, SyncService.class));
    }

    public String getVersionName() {
        try {
            // Falls back to "" so callers always get text rather than an exception.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Start of a session (IndexActivity): refresh the account, send VIP orders up, check expiry.
     */
    public void trackActivityStart(Activity activity) {
        BmobAccountManager.getInstance().refreshUserInfo();
        BmobAccountManager.getInstance().syncOrdersToServer();
        WaybillManager.getInstance().getSettingsStore().accountSetting.checkExpired(activity);
    }
}
