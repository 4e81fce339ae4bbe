package air.com.sqstudio.express;

import com.facebook.soloader.SoLoader;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part that Robolectric lacks: it leaves ApplicationInfo.nativeLibraryDir null, on which
 * SoLoader fails when App.onCreate initialises Fresco, so SoLoader runs in its test mode.
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        SoLoader.setInTestMode();
    }
}
