/*
 * Keeps a Timer that, while tracing is on, fires SyncTask at the configured interval after a
 * 30-second delay. SyncTask posts message 1 to handler, which starts a SyncManager pass on the
 * handler's thread. onCreate sets up the timer from the trace settings. It is set up again
 * whenever a trace-changed or TYPE_SECOND AccountEvent arrives through EventBus. onDestroy cancels
 * the timer, unregisters from EventBus and starts the service again.
 */
package air.com.sqstudio.express.common.service;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.setting.SettingStore;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service
{
  private App app;
  /**
   * One hour in milliseconds by default; startTimer replaces it and compares against it to skip a
   * needless restart.
   */
  private int syncInterval = 1 * 60 * 60 * 1000;
  /**
   * Every timer scheduled by startTimer waits 30 seconds before its first run.
   */
  private int initialDelay = 30 * 1000;
  private boolean timerRunning;
  private Timer timer;

  @Override
  public IBinder onBind( Intent intent )
  {
    // TODO: Return the communication channel to the service.
    throw new UnsupportedOperationException( "Not yet implemented" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    app = (App) getApplication();
    timer = new Timer();
    // When the app, the manager or the settings are missing, no timer starts and the service does
    // not register for events.
    if ( app != null && app.orderManager != null )
    {
      SettingStore settingStore = app.orderManager.getSettingsStore();
      if ( settingStore != null )
      {
        if ( settingStore.traceSetting.getOpen() )
        {
          // Timer.schedule treats this as milliseconds; zero or a negative value leaves the timer
          // as it is.
          int syncInterval = settingStore.traceSetting.getInterval();
          if ( syncInterval > 0 )
          {
            startTimer( syncInterval );
          }
        }
        else
        {
          stopTimer();
        }
        EventBus.getDefault().register( this );
        App.logDebug( "service :  onCreate" );
      }
    }
  }

  /**
   * EventBus calls this by name on a background thread, so startTimer and stopTimer may run off
   * the main thread.
   */
  public void onEventBackgroundThread( AccountEvent event )
  {
    App.logDebug( "event back : " + event.getType() );
    SettingStore settingStore = WaybillManager.getInstance().getSettingsStore();
    if ( event.getType().equals( AccountEvent.TRACE_SETTING_CHANGED ) || event.getType().equals( AccountEvent.TYPE_SECOND ) )
    {
      if ( settingStore.traceSetting.getOpen() )
      {
        int syncInterval = settingStore.traceSetting.getInterval();
        if ( syncInterval > 0 )
        {
          startTimer( syncInterval );
        }
      }
      else
      {
        stopTimer();
      }
    }
  }

  private void startTimer( int syncInterval )
  {
    // For example, with a running timer at 3600000, a request for 3600000 does nothing, while a
    // request for 1800000 cancels and reschedules.
    if ( !( this.syncInterval == syncInterval && timerRunning ) )
    {
      this.syncInterval = syncInterval;
      // A cancelled Timer cannot schedule again, so a new one is made each time.
      timer.cancel();
      timer = new Timer();
      timer.schedule( new SyncTask(), initialDelay, syncInterval );
      timerRunning = true;
      App.logDebug( "-------- start Timer >>>>>>>>>>>>>>>" );
    }

  }

  private void stopTimer()
  {
    if ( timerRunning )
    {
      timer.cancel();
      timerRunning = false;
    }
    App.logDebug( "-------- stop Timer <<<<<<<<<<<<<<<<" );
  }

  @Override
  public void onStart( Intent intent, int startId )
  {
    super.onStart( intent, startId );
    App.logDebug( "service :  onStart" );
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    App.logDebug( "service :  onStartCommand" );
    return super.onStartCommand( intent, START_FLAG_RETRY, startId );
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    EventBus.getDefault().unregister( this );
    timer.cancel();
    timer = null;
    App.logDebug( "service :  onDestroy" );
    // Starting the service as it is destroyed creates a new instance, whose onCreate builds the
    // timer again.
    Intent intent = new Intent();
    intent.setClass( this, SyncService.class );
    startService( intent );
  }

  /**
   * Bound to the thread that creates the service, so the Timer thread hands the pass over to that
   * thread.
   */
  Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg )
    {
      super.handleMessage( msg );
      switch ( msg.what )
      {
        case 1:
        {
          App.logDebug( System.currentTimeMillis() + "--------------- service" );
          SyncManager.getInstance().init();
          break;
        }
      }
    }

  };

  class SyncTask extends TimerTask
  {
    @Override
    public void run()
    {
      // Runs on the Timer's own thread and only posts message 1.
      Message message = new Message();
      message.what = 1;
      handler.sendMessage( message );
    }
  }
}
