/*
 * Asks a detection endpoint which courier a tracking number belongs to and posts the answer to a
 * Handler. Each constructor starts the request at once, and startQuery reuses an instance for
 * another number. The result Bundle always holds "result" (the raw body), "params" and "status".
 * Status 1 means a registered courier was found and adds "company" and "code". Status 0 means the
 * response listed no candidate. Status 2 means the courier is not registered, the JSON could not
 * be read, or the request failed.
 */
package air.com.sqstudio.express.common.network;

import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.courier.CourierRegistry;
import air.com.sqstudio.express.common.util.HttpClientUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetector extends RequestTask {

    /**
     * url is requested as the URL itself. The other constructor formats detectUrl with the
     * number.
     */
    public CompanyDetector(Handler handler, String url) {
        this.start(url, handler);
    }

    public CompanyDetector(String number, Handler handler) {
        String url = String.format(ApiConstants.detectUrl, number);
        this.start(url, handler);
    }

    /**
     * start resets finished and cancelled, so a finished or cancelled instance can be queried
     * again.
     */
    public void startQuery(Handler handler, String number) {
        String url = String.format(ApiConstants.detectUrl, number);
        this.start(url, handler);
    }

    @Override
    public void start(String url, final Handler handler) {
        // Must run first: it resets the flags and stores the handler that sendResult posts to.
        super.start(url, handler);

        HttpClientUtil.get(url, new ExpressResponseHandler() {
            @Override
            public void handleSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Message resultMsg = new Message();
                Bundle bundle = new Bundle();
                bundle.putByteArray("result", responseBody);
                bundle.putString("params", params);//传递请求标识参数

                try {
                    // Decoded with the platform default charset.
                    String str = new String(responseBody);
                    JSONObject obj = new JSONObject(str);
                    JSONArray autoArray = obj.getJSONArray("auto");
                    // Only the first entry of "auto" is used. Example:
                    // {"num":"123","auto":[{"comCode":"x"}]} with "x" registered gives status 1,
                    // company "x" and code "123".
                    if ((autoArray.length() > 0)) {
                        String code = autoArray.getJSONObject(0).getString("comCode");
                        String num = obj.getString("num");

                        //判断是否是当前产品支持的快递
                        Courier info = CourierRegistry.getInstance().findByCode(code);
                        if (info == null) {//产品服务中没有这家快递公司
                            bundle.putInt("status", 2);
                        } else {
                            bundle.putInt("status", 1);
                            bundle.putString("company", code);
                            bundle.putString("code", num);
                        }
                    } else {//状态为0 的情况 是请求成功，但是无法发现快递类型
                        bundle.putInt("status", 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    bundle.putInt("status", 2);
                }
                resultMsg.setData(bundle);
                // The message is dropped if the task was cancelled.
                sendResult(resultMsg);
            }

            @Override
            public void handleFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Message resultMsg = new Message();
                Bundle bundle = new Bundle();
                bundle.putByteArray("result", responseBody);
                bundle.putInt("status", 2);
                bundle.putString("params", params);//传递请求标识参数
                resultMsg.setData(bundle);
                sendResult(resultMsg);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // AsyncHttpResponseHandler calls onFinish after success or failure, so finished
                // becomes true in both cases.
                finished = true;
            }
        });
    }
}
