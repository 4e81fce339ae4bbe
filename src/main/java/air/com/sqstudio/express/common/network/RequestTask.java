/*
 * Base for one-shot request tasks: start resets finished and cancelled and stores the Handler,
 * then sendResult posts one result, delayed if delayMillis is positive.
 */
package air.com.sqstudio.express.common.network;

import air.com.sqstudio.express.App;

import android.os.Handler;
import android.os.Message;

public class RequestTask {

    protected Handler handler;
    public boolean finished;
    public boolean cancelled = false;
    public int delayMillis=0;
    public String params = null;

     public void start(String url, Handler handler) {
        finished=false;
        cancelled=false;
        this.handler=handler;

        App.logDebug(url);
    }

    protected void sendResult(Message result) {
        if(!cancelled) {
            if(delayMillis>0){
                handler.sendMessageDelayed(result, delayMillis);
            }else {
                handler.sendMessage(result);
            }
        }

        // Cleared even when cancelled, so each start allows one sendResult until start supplies a
        // handler again.
        handler=null;
    }
}
