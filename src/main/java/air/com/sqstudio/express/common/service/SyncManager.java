/*
 * Runs one pass over the in-progress waybills, querying them one at a time through a shared
 * OrderRefresh task. Each result arrives on resultHandler, which records a changed waybill and
 * then starts the next query. When the queue is empty, the pass updates the counters in self info
 * and saves them. If any waybill changed and notifications are enabled, it also shows one summary
 * notification. init starts a pass only when none is running, and a single shared instance is
 * reached through getInstance.
 */
package air.com.sqstudio.express.common.service;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.TraceItem;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.SelfInfoSetting;
import air.com.sqstudio.express.common.setting.TraceSetting;
import air.com.sqstudio.express.common.network.OrderRefresh;
import air.com.sqstudio.express.module.splash.SplashActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;

import java.util.ArrayList;

public class SyncManager
{
  private static SyncManager instance;
  /**
   * Set in init and cleared when processNext finds the queue empty; while it is true, init only
   * refreshes notifySettings.
   */
  private boolean running = false;
  /**
   * Waybills still to query in this pass; processNext takes from the front, so the order follows
   * getInProgress.
   */
  private ArrayList<Waybill> queue;
  /**
   * One task is reused for every query in a pass; sendQuery overwrites its number and company type
   * before each start.
   */
  private OrderRefresh refreshTask;
  private TraceSetting notifySettings;
  /**
   * Created without a Looper argument, so it binds to the looper of the thread that constructs the
   * SyncManager, and handleMessage runs there.
   */
  private Handler resultHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg )
    {
      Bundle data = msg.getData();
      // Status 1 marks a finished query. Any message, whatever its status, still reaches
      // processNext, so the pass moves on to the next waybill.
      if( data.getInt( "status" ) == 1 )
      {
        boolean isSuc = data.getBoolean( "isSuc" );
        boolean isChange = false;
        if( isSuc )
        {
          isChange = data.getBoolean( "isChange" );
          if( isChange )
          {
            // The id is the waybill key given to startWithParams; findItem maps it back to a
            // waybill already sent in this pass.
            String orderId = data.getString("orderId");
            Waybill order = findItem(orderId);
            changed.add( order );
          }
        }
        App.logDebug( refreshTask.params + "isSuc : " +isSuc+"  isChange:"+isChange );
      }
      processNext();
      super.handleMessage( msg );
    }
  };
  /**
   * Waybills sent in the current pass; findItem searches only this list.
   */
  private ArrayList<Waybill> processed = new ArrayList<Waybill>();
  /**
   * Waybills reported as changed in this pass; the first one supplies the notification's large
   * icon.
   */
  private ArrayList<Waybill> changed = new ArrayList<>();

  public static SyncManager getInstance()
  {
    if ( instance == null )
    {
      instance = new SyncManager();
    }
    return instance;
  }

  private void start()
  {
    // Each pass reloads the list and clears both per-pass lists, so results from an earlier pass
    // are not counted again.
    queue = WaybillManager.getInstance().getInProgress();
    processed.clear();
    changed.clear();
    refreshTask = new OrderRefresh();
    refreshTask.delayMillis = ApiConstants.DELAY_MS_LONG;
    App.logDebug( "Start : " +queue.size() );
    processNext();
  }

  public void init()
  {
    // Settings are read again on every call, even while a pass is running, so the end-of-pass
    // notification uses the latest values.
    notifySettings = WaybillManager.getInstance().getSettingsStore().traceSetting;
    if ( !running )
    {
      running = true;
      start();
    }
  }

  private void sendQuery( Waybill order )
  {
    // The query URL format is filled with the company display name followed directly by the
    // waybill number.
    String title = String.format( ApiConstants.queryUrl, order.getCompanyInfo().getDisplayName() + order.getNumber() );
    refreshTask.number = order.getNumber();
    refreshTask.companyType = order.getCompanyInfo().code;
    refreshTask.startWithParams( title, resultHandler, order.getKey() );
  }

  private void processNext()
  {
    if ( queue.size() > 0 )
    {
      // The waybill is removed before its query is sent, so each waybill is queried at most once
      // per pass.
      Waybill order = queue.remove( 0 );
      processed.add( order );
      sendQuery( order );
    }
    else
    {
      SelfInfoSetting selfInfo = WaybillManager.getInstance().getSettingsStore().selfInfo;
      // Cleared before the notification and save, so a later init can start a fresh pass.
      running = false;
      // The notify counter rises only when a notification is shown; the success counter rises at
      // the end of every pass.
      if ( changed.size() > 0 && notifySettings.getNotify() )
      {
        showSummaryNotification();
        selfInfo.setMonitorNotify(selfInfo.getMonitorNotify()+1);
      }
      selfInfo.setMonitorSuccess(selfInfo.getMonitorSuccess()+1);
      WaybillManager.getInstance().saveSelfInfo();
      App.logDebug("all monitor complete ------------------------------->  "+"----");
    }
  }

  private void showSummaryNotification()
  {
    String tickerText;
    String contentTitle;
    String contentText;
    int changeCount = changed.size();
    Waybill order = changed.get( 0 );
    int iconId = App.getInstance().getCompanyIconId( order.getCompanyInfo().code );
    if ( changeCount > 1 )
    {
      // With several changes, the title shows the count and the text joins each note, or else the
      // company name, followed by a separator.
      contentTitle = String.format( App.getInstance().getString( R.string.notify_title_multi_sync ), changeCount + "" );
      String summary = "";
      for ( Waybill target : changed )
      {
        if ( target.hasNote() )
        {
          summary += target.getNote();
        }
        else
        {
          summary += target.getCompanyInfo().name;
        }
        summary += "、";
        // Joining stops once the summary passes 30 characters, so the text can exceed 30 and leave
        // out later waybills.
        if ( summary.length() > 30 )
        {
          break;
        }

      }
      // Drops the trailing separator; for example, notes A and B build "A、B、", which becomes
      // "A、B".
      contentText = summary.substring( 0, summary.length() - 1 );
      tickerText = contentTitle;
    }
    else
    {
      String title = "";
      if ( order.hasNote() )
      {
        title = order.getNote();
      }
      else
      {
        title = order.getCompanyInfo().name;
      }
      contentTitle = App.getInstance().getString( R.string.notify_title_one_sync ) + title;
      tickerText = contentTitle;
      // A single change shows the context of its first trace, or else the company name and the
      // number.
      TraceItem trace = order.getTraces().get( 0 );
      if ( trace != null )
      {
        contentText = trace.getContext();
      }
      else
      {
        contentText = order.getCompanyInfo().name + " " + order.getNumber();
      }
    }
    Bitmap largeIcon = BitmapFactory.decodeResource( App.getInstance().getResources(), iconId );
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( App.getInstance().getApplicationContext() );
    mBuilder.setContentTitle( contentTitle );
    mBuilder.setContentText( contentText );
    mBuilder.setTicker( tickerText );
    mBuilder.setNumber( changeCount );
    mBuilder.setWhen( System.currentTimeMillis() );
    mBuilder.setLargeIcon( largeIcon );
    mBuilder.setSmallIcon( R.drawable.icon_notify_target_white_24 );
    mBuilder.setAutoCancel( true );
    // Sound and vibrate settings choose the default flags; with neither set, only the default
    // lights are used.
    if ( ( notifySettings.getSound() && notifySettings.getVibrate() ) )
    {
      mBuilder.setDefaults( Notification.DEFAULT_ALL );
    }
    else if ( notifySettings.getSound() )
    {
      mBuilder.setDefaults( Notification.DEFAULT_SOUND );
    }
    else if ( notifySettings.getVibrate() )
    {
      mBuilder.setDefaults( Notification.DEFAULT_VIBRATE );
    }
    else
    {
      mBuilder.setDefaults( Notification.DEFAULT_LIGHTS );
    }
    Intent notifyIntent = new Intent( App.getInstance().getApplicationContext(), SplashActivity.class );
    notifyIntent.putExtra( "isNotify", true );
    // FLAG_UPDATE_CURRENT keeps the one pending intent with request code 0 but replaces its
    // extras.
    PendingIntent pendingIntent = PendingIntent.getActivity( App.getInstance()
            .getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT );
    mBuilder.setContentIntent( pendingIntent );
    NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService( Context.NOTIFICATION_SERVICE );
    // The fixed id 1000 makes each summary replace the previous one instead of stacking.
    notificationManager.notify( 1000, mBuilder.build() );
  }

  /**
   * Searches only the waybills queried in the current pass. orderId must be non-null.
   */
  public Waybill findItem(String orderId )
  {
    for ( Waybill target : processed )
    {
      if ( orderId.equals( target.getKey() ) )
      {
        return target;
      }
    }
    return null;
  }
}
