/*
 * Looks up tracking for one waybill and keeps the app's cache and database in step with the
 * answer. startQuery stores the number and company code, builds the request URL from the courier
 * registry, and calls start, which hands off to requestSm for the HTTP GET. On success the waybill
 * is found in the manager's cache by company code plus number, or created and added there. It is
 * then filled from the response and written to the database, either as a full row or as updateTime
 * alone. Each outcome ends in sendResult with a Bundle, and the loading dialog is dismissed when
 * the request finishes.
 */
package air.com.sqstudio.express.common.network;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.Courier;
import air.com.sqstudio.express.common.courier.CourierRegistry;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.util.HttpClientUtil;
import air.com.sqstudio.express.common.ui.LoadingDialog;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Looks up tracking for a number and company, stores the result in WaybillManager and the
 * database, and posts a Message. "status" is 1 when the response was parsed, with "isSuc" telling
 * whether tracking was found. It is 2 on failure or exception. "useBack" is always true.
 */
public class ExpressQuery extends RequestTask {

    /**
     * Replaced on every URL build; null after a code that the registry does not know.
     */
    private Courier companyInfo;
    private String pendingCompany = "";
    private boolean busy = false;//正在更新

    /**
     * number and companyType keep the values from the latest startQuery and are read only when a
     * response arrives. A second startQuery on this instance before the first reply changes the
     * key that the first reply is stored under.
     */
    private String number = "";
    private String companyType = "";

    /**
     * Delegates to buildCompanyUrl, so it returns the same empty string for an unknown code and
     * also sets companyInfo.
     */
    public String buildUrl(String type, String num) {
        return buildCompanyUrl(type, num);
    }

    public String buildAltUrl(String type, String num) {
        // the alternative API
        return String.format(ApiConstants.altQueryUrl, num, type);
    }

    /**
     * Returns an empty string when the company code is not in the registry. It also sets
     * companyInfo as a side effect.
     */
    public String buildCompanyUrl(String type, String num) {
        String str = "";
        // Example: with a display name "Abc" and num "123", the string "Abc123" is passed into
        // queryUrl as a single argument.
        companyInfo = CourierRegistry.getInstance().findByCode(type);
        if (companyInfo != null) {
            // The display name and the number are joined into one string before being formatted
            // into queryUrl.
            str+=String.format(ApiConstants.queryUrl,companyInfo.getDisplayName()+num);
        }

        return str;
    }

    public void startQuery(String type, String num, Handler handler) {
        // Stored before start because the success handler builds the waybill key from these
        // fields, not from the response.
        this.number=num;
        this.companyType=type;

        // For an unknown type the URL is empty, and the request is still started with it.
        String url = buildUrl(type, num);
        this.start(url, handler);
    }

    @Override
    public void start(String url, Handler handler) {
        // Runs first so the handler is in place before any callback reaches sendResult.
        super.start(url, handler);

        requestSm(url,handler);


    }

    /**
     * Reads a response that carries a boolean "success" field. Unlike requestSm, it builds the key
     * from the response's "companytype" and "nu" rather than from the stored fields, and on
     * failure it forwards the server's "reason" text as "msg".
     */
    private void requestKuaidi(String url,final Handler handler){
        App.logDebug(url);

        // Added to the shared client, so the header stays on later requests through it.
        HttpClientUtil.getClient().addHeader("Referer","http://www.kuaidi.com");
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
                    boolean isSuc = obj.getBoolean("success");

                    if (isSuc) {
                        //跟据查询到的号码 开始查询
                        String order = obj.getString("nu");
                        String companyCode = obj.getString("companytype");

                        //查找出“orderId”,并判定是更新还是新增
                        String orderId = companyCode + order;
                        Waybill item = App.getInstance().orderManager.findByKey(orderId);

                        // isNew selects an insert rather than an update, so the cache must already
                        // hold every waybill that has a row in the table.
                        boolean isNew = item==null?true:false;
                        if (isNew) {//无缓存，新快递信息
                            item = Waybill.create(order, companyCode);
                            WaybillManager.getInstance().add(item);

                            WaybillManager.getInstance().loaded = true;
                        }
                        // The return value tells whether the stored tracking changed, and it sets
                        // the manager's changed flag.
                        boolean isUpdated = item.updateFromJsonNow(str);
                        if(isUpdated){
                            WaybillManager.getInstance().changed = true;
                        }

                        if (isUpdated) {
                            ExpressDatabase.getInstance().writeOrder(item, isNew);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("updateTime", item.getUpdateTime());
                            ExpressDatabase.getInstance().writeOrderValues(item, values, isNew);
                        }

                        bundle.putBoolean("isSuc", true);
                        bundle.putString("orderId", item.getKey());
                    } else {
                        String msg = obj.getString("reason");
                        bundle.putBoolean("isSuc", false);
                        bundle.putString("msg", msg);
                    }
                    // Reached whenever the JSON was parsed, whether or not success was true.
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    App.showToast(e.getMessage());
                    App.logDebug(e.toString());
                    status = 2;
                }

                bundle.putInt("status", status);
                bundle.putBoolean("useBack", true);

                resultMsg.setData(bundle);
                sendResult(resultMsg);
            }

            @Override
            public void handleFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Message resultMsg = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("useBack", true);
                bundle.putByteArray("result", responseBody);
                bundle.putString("params", params);//传递请求标识参数
                bundle.putInt("status", 2);
                resultMsg.setData(bundle);

                sendResult(resultMsg);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Set once the success or failure callback has already run.
                finished = true;
                LoadingDialog.dismissLoading();
            }
        });
    }

    /**
     * Reads a response with an integer "status" and a "data.messages" array. The waybill key comes
     * from companyType and number stored by startQuery, not from the response.
     */
    private void requestSm(String url,final Handler handler){
        App.logDebug(url);

        // The header is set on the shared client, so it also goes with later requests through that
        // client.
        HttpClientUtil.getClient().addHeader("Referer","http://yz.m.sm.cn/s?q=%E6%9F%A5%E5%BF%AB%E9%80%92");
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

                    // Only status 1 counts as success.
                    boolean isSuc=obj.getInt("status")==1?true:false;
                    boolean hasData=false;

                    // hasData is true only when data.messages exists and is non-empty.
                    if(isSuc && obj.has("data")){
                        JSONObject dataObj=obj.getJSONObject("data");
                        hasData=dataObj.has("messages");
                        if(hasData){
                            // An empty messages array counts the same as having no messages, so
                            // nothing is written for it.
                            if(dataObj.getJSONArray("messages").length()<=0){
                                hasData=false;
                            }
                        }
                    }

                    if (isSuc && hasData) {
                        //查找出“orderId”,并判定是更新还是新增
                        String orderId = companyType + number;
                        Waybill item = App.getInstance().orderManager.findByKey(orderId);

                        boolean isNew = item==null?true:false;
                        // A waybill not yet cached is created and added to the manager before it
                        // is filled from the response.
                        if (isNew) {//无缓存，新快递信息
                            // Built from the stored number and company code, so the new waybill's
                            // key matches the lookup key.
                            item = Waybill.create(number, companyType);
                            WaybillManager.getInstance().add(item);

                            // The manager's loaded flag is set once a new waybill has been added
                            // to it.
                            WaybillManager.getInstance().loaded = true;
                        }

                        // Whether the tracking changed decides between a full row write and an
                        // updateTime-only write.
                        boolean isUpdated = item.updateFromSignedJson(str,number,companyType);
                        if(isUpdated){
                            WaybillManager.getInstance().changed = true;
                        }

                        if (isUpdated) {
                            // A full write stores every column from the waybill. isNew picks
                            // between an insert and an update.
                            ExpressDatabase.getInstance().writeOrder(item, isNew);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("updateTime", item.getUpdateTime());
                            ExpressDatabase.getInstance().writeOrderValues(item, values, isNew);
                        }

                        bundle.putBoolean("isSuc", true);
                        bundle.putString("orderId", item.getKey());
                    } else {
                        // Covers both a status other than 1 and a missing or empty messages list,
                        // and reports them with one fixed message.
                        bundle.putBoolean("isSuc", false);
                        bundle.putString("msg", "单号不存在或已过期");
                    }
                    // Status 1 means the response was parsed, even when isSuc is false.
                    status = 1;
                } catch (Exception e) {
                    // Parse errors land here and are reported as status 2 along with a toast.
                    e.printStackTrace();
                    App.showToast(e.getMessage());
                    App.logDebug(e.toString());
                    status = 2;
                }

                bundle.putInt("status", status);
                bundle.putBoolean("useBack", true);

                resultMsg.setData(bundle);
                sendResult(resultMsg);
            }

            @Override
            public void handleFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // No isSuc key is put on failure, so receivers must check status before they read
                // isSuc.
                Message resultMsg = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("useBack", true);
                bundle.putByteArray("result", responseBody);
                bundle.putString("params", params);//传递请求标识参数
                bundle.putInt("status", 2);
                resultMsg.setData(bundle);

                sendResult(resultMsg);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Set after the success or failure callback, just before the dialog is dismissed.
                finished = true;
                // The loading dialog is dismissed after either outcome.
                LoadingDialog.dismissLoading();
            }
        });
    }
}
