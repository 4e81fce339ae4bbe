/*
 * Reacts to the boot-completed and screen-on broadcasts by asking the application to make sure its
 * background service is running. Other actions are ignored, and both handled actions take the same
 * path through triggerSync.
 */
package air.com.sqstudio.express.common.receiver;

import air.com.sqstudio.express.App;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive( Context context, Intent intent )
  {
    if ( Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction() ) )
    {
      App.logDebug( "---------手机开机了----" );
      triggerSync();
    }
    if ( Intent.ACTION_SCREEN_ON.equals( intent.getAction() ) )
    {
      App.logDebug( "---------屏幕点亮了----" );
      triggerSync();
    }
  }

  public void triggerSync()
  {
    App.getInstance().ensureServiceRunning();
  }
}
