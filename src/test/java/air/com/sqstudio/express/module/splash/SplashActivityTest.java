/*
 * Checks that the package's launch intent resolves to SplashActivity. It starts that activity with
 * the "isNotify" extra and advances the main looper's clock by one second. It then expects
 * IndexActivity to be started and the splash to be finishing.
 */
package air.com.sqstudio.express.module.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.sqstudio.express.module.index.IndexActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher, also opened by the refresh notification ("isNotify"), goes on to the waybill list. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void launcherLeadsToIndex() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch.putExtra("isNotify", true)).setup().get();
        // idleFor moves the clock forward and runs delayed tasks. Any delayed hand-off to the
        // index must therefore fall within one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(IndexActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
