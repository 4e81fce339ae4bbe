/*
 * Fetches the tracking result for one waybill and posts the outcome to a Handler. number and
 * companyType must be set before start, because the stored waybill is found by their
 * concatenation. On a response with status 1 and a non-empty data.messages array, the waybill is
 * updated in memory, its JSON, updateTime and modified fields are written through
 * ExpressDatabase.writeOrderValues, and WaybillManager.changed is set when the content changed.
 * Bundle "status" is 1 whenever the response was parsed and handled, with "isSuc" telling whether
 * tracking data existed, and 2 on any exception or request failure.
 */
package air.com.sqstudio.express.common.network;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.service.SyncManager;
import air.com.sqstudio.express.common.util.HttpClientUtil;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrderRefresh extends RequestTask {

    /**
     * Together with companyType, must form the stored orderId as companyType + number.
     */
    public String number;
    public String companyType;

    /**
     * params is set before start because start does not touch it, and both result paths copy it
     * into the bundle.
     */
    public void startWithParams(String url, Handler handler, String runtimeParams) {
        params = runtimeParams;
        start(url, handler);
    }

    @Override
    public void start(String url, final Handler handler) {
        super.start(url, handler);

        HttpClientUtil.get(url, new ExpressResponseHandler() {
            @Override
            public void handleSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Message resultMsg = new Message();
                Bundle bundle = new Bundle();
                bundle.putByteArray("result", responseBody);
                bundle.putString("params", params);//传递请求标识参数

                int status;
                try {
                    String str = new String(responseBody);
                    JSONObject obj = new JSONObject(str);

                    // A missing "status" key throws, which ends in status 2.
                    boolean isSuc=obj.getInt("status")==1?true:false;
                    boolean hasData=false;

                    // hasData stays true only when data.messages exists and has at least one
                    // entry.
                    if(isSuc && obj.has("data")){
                        JSONObject dataObj=obj.getJSONObject("data");
                        hasData=dataObj.has("messages");
                        if(hasData){
                            if(dataObj.getJSONArray("messages").length()<=0){
                                hasData=false;
                            }
                        }
                    }

                    if (isSuc && hasData) {
                        //查找出“orderId”
                        String orderId = companyType + number;
                        Waybill item = SyncManager.getInstance().findItem(orderId);

                        boolean needUpdate = item.updateFromSignedJson(str,number,companyType);
                        // Only ever set to true here; clearing it is left to other code.
                        if (needUpdate) {
                            WaybillManager.getInstance().changed = true;
                        }
                        long now = App.getInstance().now();
                        // A refresh that finds no change clears the modified flag, while
                        // modifiedTime is refreshed either way.
                        item.setModified(needUpdate);
                        item.setModifiedTime(now);

                        // Only these four columns are written, and the update path leaves every
                        // other column as stored.
                        ContentValues values = new ContentValues();
                        values.put("jsonStr", item.getJsonStr());
                        values.put("updateTime", item.getUpdateTime());

                        values.put("isModified", item.isModified() ? 1 : 0);
                        values.put("modifiedTime", item.getModifiedTime());
                        // isNew is false, so this is an update; if no row has this key, nothing is
                        // written.
                        ExpressDatabase.getInstance().writeOrderValues(item, values, false);

                        bundle.putBoolean("isSuc", true);
                        bundle.putBoolean("isChange", needUpdate);
                        bundle.putString("orderId",item.getKey());
                    } else {
                        // Covers a response status other than 1 and missing or empty messages; the
                        // outer status is still 1 because the response was handled.
                        bundle.putBoolean("isSuc", false);
                        bundle.putString("msg", "单号不存在或已过期");
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    App.showToast(e.getMessage());
                    App.logDebug(e.toString());
                    status = 2;
                }

                bundle.putInt("status", status);
                resultMsg.setData(bundle);

                sendResult(resultMsg);
            }

            @Override
            public void handleFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Message resultMsg = new Message();
                Bundle bundle = new Bundle();
                bundle.putByteArray("result", responseBody);
                bundle.putString("params", params);//传递请求标识参数
                // Request failures carry no "isSuc" key, so receivers must check "status" first.
                bundle.putInt("status", 2);
                resultMsg.setData(bundle);

                sendResult(resultMsg);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                finished = true;
            }
        });
    }
}
