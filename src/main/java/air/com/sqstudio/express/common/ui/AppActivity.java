/*
 * Base activity that registers each instance with App on create and removes it on destroy. It
 * reports session and page timing to MobclickAgent and shows a no-network dialog on resume, except
 * in SplashActivity. It also keeps the font scale at 1.
 */
package air.com.sqstudio.express.common.ui;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.util.NetworkHelper;
import air.com.sqstudio.express.module.find.FindActivity;
import air.com.sqstudio.express.module.index.IndexActivity;
import air.com.sqstudio.express.module.splash.SplashActivity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;

public class AppActivity extends AppCompatActivity
{
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    App.getInstance().addActivity( this );
  }

  @Override
  public void onConfigurationChanged( Configuration newConfig )
  {
    // Calling getResources here resets fontScale before the base class handles the new
    // configuration.
    if ( newConfig.fontScale != 1 )
      getResources();
    super.onConfigurationChanged( newConfig );
  }

  @Override
  public Resources getResources()
  {
    Resources res = super.getResources();

    // setToDefaults leaves every other field undefined, and updateConfiguration applies only
    // defined fields, so only fontScale is reset. Layouts then ignore the system font size.
    if ( res.getConfiguration().fontScale != 1 )
    {
      Configuration newConfig = new Configuration();
      newConfig.setToDefaults();
      res.updateConfiguration( newConfig, res.getDisplayMetrics() );
    }
    return res;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    MobclickAgent.onResume( this );
    // The dialog is offered on every resume while disconnected, so it can appear again after
    // returning to an activity.
    if ( NetworkHelper.getInstance().isDisconnected() &&! ( this instanceof SplashActivity ) )
    {
      NetworkHelper.getInstance().showNoNetworkDialog( this );
    }
    // FindActivity and IndexActivity skip page start here and page end in onPause, which keeps the
    // two calls paired.
    if(!(this instanceof FindActivity) && !(this instanceof IndexActivity))
    {
      MobclickAgent.onPageStart(getClass().getSimpleName());
    }
    App.logDebug("page start: " +getClass().getSimpleName());
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    MobclickAgent.onPause( this );
    if(!(this instanceof FindActivity) && !(this instanceof IndexActivity))
    {
      MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    App.getInstance().removeActivity( this );
  }
}
