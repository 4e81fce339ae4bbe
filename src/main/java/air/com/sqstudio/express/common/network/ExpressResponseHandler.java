/*
 * Adapts AsyncHttpResponseHandler: it logs the body on success or the error message on failure,
 * then hands the same arguments to the subclass's handleSuccess or handleFailure.
 */
package air.com.sqstudio.express.common.network;

import air.com.sqstudio.express.App;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public abstract class  ExpressResponseHandler extends AsyncHttpResponseHandler {

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        App.logDebug("Suc  :  "+new String(responseBody));
        handleSuccess(statusCode,headers,responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        App.logDebug("error : "+error.getMessage());
        handleFailure(statusCode,headers,responseBody,error);
    }

    /**
     * Subclasses build and post their result message in these two methods.
     */
    abstract public   void handleSuccess(int statusCode, Header[] headers, byte[] responseBody);
    abstract public   void handleFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * Only delegates; CompanyDetector and OrderRefresh override it to set finished.
     */
    @Override
    public void onFinish() {
        super.onFinish();
    }
}
