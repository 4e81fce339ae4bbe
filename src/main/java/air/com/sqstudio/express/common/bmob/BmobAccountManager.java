/*
 * Keeps the signed-in Bmob user cached and in step with the server, and mirrors a VIP user's local
 * waybills to a Bmob order table. getCurrentUser lazily loads the SDK's user, and refreshUserInfo
 * fetches it once per instance, merges it with SyncFromUser, saves it to the "bmob_sp" preferences
 * and posts ACCOUNT_TYPE_CHANGED on EventBus when VIP status flips. checkAccountExpiry compares
 * the server clock with AccountToDate and downgrades an expired account. syncOrdersToServer and
 * pullOrdersFromServer both query up to 500 rows filtered by the user's objectId, then push a diff
 * or add missing orders locally. Every server result arrives in an SDK callback, and errors are
 * only logged.
 */
package air.com.sqstudio.express.common.bmob;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.R;
import air.com.sqstudio.express.common.AccountEvent;
import air.com.sqstudio.express.common.constants.ApiConstants;
import air.com.sqstudio.express.common.courier.Waybill;
import air.com.sqstudio.express.common.courier.WaybillManager;
import air.com.sqstudio.express.common.database.ExpressDatabase;
import air.com.sqstudio.express.common.util.CommonUtils;
import air.com.sqstudio.express.module.account.AccountIndexActivity;
import air.com.sqstudio.express.module.account.OpenVIPActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.helper.GsonUtil;
import cn.bmob.v3.listener.FetchUserInfoListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BmobAccountManager {

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static BmobAccountManager instance = null;

    /**
     * Cached Bmob user, filled lazily by getCurrentUser and cleared by logout; null means no one
     * is logged in.
     */
    private ServerUserBean currentUser;

    /**
     * Set after the first successful server fetch. It stops refreshUserInfo from fetching again
     * and gates checkAccountExpiry, so expiry is only judged on server-confirmed data; a failed
     * fetch leaves it false so a later call retries.
     */
    private boolean userFetched =false;

    /**
     * Activity remembered by checkAccountExpiry so the refreshUserInfo callback can rerun the
     * check. When null, an expired account is still downgraded but no dialog or toast is shown.
     */
    private Activity activity;

    /**
     * Position equals each constant's code (NORMAL 0 through FOREVER 4), so getAccountLevel can
     * turn a stored integer back into its enum, e.g. type 3 gives PAY.
     */
    private ApiConstants.AccountType accountLevels[] = {
            ApiConstants.AccountType.NORMAL,
            ApiConstants.AccountType.EXP,
            ApiConstants.AccountType.SCORE,
            ApiConstants.AccountType.PAY,
            ApiConstants.AccountType.FOREVER,

    };

    public static BmobAccountManager getInstance() {
        if (instance == null)
            instance = new BmobAccountManager();
        return instance;
    }

    public void initialize() {

    }

    public BmobAccountManager() {
        if (isLoggedIn()) {
            // isLoggedIn() already caches the current user
        }
    }

    /**
     * Does nothing unless a user is cached and not yet fetched. On success the JSON is parsed into
     * a ServerUserBean and merged into the cached user, and the merged result is saved only if
     * some field changed. Whether or not anything changed, each successful fetch ends by running
     * checkAccountExpiry.
     */
    public void refreshUserInfo() {
        App.logDebug("update curs bmob:" + App.getInstance().getSharedPreferences("bmob_sp", Context.MODE_PRIVATE).getString("user", ""));
        if (isLoggedIn()&&!userFetched) {
            BmobUser.fetchUserJsonInfo(new FetchUserInfoListener<String>() {

                @Override
                public void done(String o, BmobException e) {
                    handleUserInfo(o, e);
                }

                public void handleUserInfo(String userInfo, BmobException e) {
                    if (e == null) {
                        userFetched = true;
                        App.logDebug("update ------- : " + userInfo);
                        // Captured before the merge so a change in VIP status can be detected
                        // afterwards.
                        boolean oldVip = getCurrentUser().isVip();
                        App.logDebug("update ------- : 1");
                        ServerUserBean curBean = (ServerUserBean) GsonUtil.toObject(userInfo, ServerUserBean.class);
                        if (curBean != null) {
                            // SyncFromUser returns false when every field already matches; nothing
                            // is then saved or posted.
                            if (getCurrentUser().SyncFromUser(curBean)) {
                                saveUserLocally();
                                App.logDebug("------ vip old:" + oldVip + "new :" + getCurrentUser().isVip());
                                // Only a non-VIP to VIP transition pulls orders, e.g. type 0
                                // becoming 3; a VIP losing status keeps its local orders.
                                if (!oldVip && getCurrentUser().isVip()) {
                                    pullOrdersFromServer();
                                }
                                if (oldVip != getCurrentUser().isVip()) {
                                    EventBus.getDefault().post(new AccountEvent(AccountEvent.ACCOUNT_TYPE_CHANGED));
                                }
                            }
                        }
                        checkAccountExpiry(activity);
                    } else {
                        App.logDebug(e.getErrorCode() + ":" + e.getMessage());
                    }
                }

            });

        }
    }

    /**
     * Stores the cached user as JSON under "user" in bmob_sp, the same entry refreshUserInfo logs;
     * apply writes in the background.
     */
    private void saveUserLocally() {
        SharedPreferences shp = App.getInstance().getSharedPreferences("bmob_sp", Context.MODE_PRIVATE);
        if (shp != null) {
            shp.edit().putString("user", GsonUtil.toJson(getCurrentUser())).apply();
        }
    }


    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    public boolean isVip2() {
        return isLoggedIn() && getCurrentUser().isVip();
    }

    /**
     * Returns null when the SDK has no logged-in user. Because logout clears the cache, the next
     * call asks the SDK again.
     */
    public ServerUserBean getCurrentUser() {
        if (currentUser == null)
            currentUser = BmobUser.getCurrentUser(ServerUserBean.class);
        return currentUser;
    }

    public void logout() {
        currentUser = null;
        BmobUser.logOut();
    }

    /**
     * tmpKey must be non-null, since equals is called on it. The local cached user keeps its old
     * key; the server result is only logged.
     */
    public void updateAccountKey(String tmpKey) {

        App.logDebug("bmob: " + tmpKey + " " + getCurrentUser().getAccountKey());
        if (tmpKey.equals(getCurrentUser().getAccountKey()))
            return;
        // A fresh bean carries only AccountKey, so the update sent for the current objectId
        // changes just that field.
        ServerUserBean newUser = new ServerUserBean();
        newUser.setAccountKey(tmpKey);
        newUser.update(getCurrentUser().getObjectId(), new UpdateListener() {

            @Override
            public void done(BmobException e) {
                if (e != null) {
                    App.logDebug("bmob" + e.getErrorCode() + ":" + e.getMessage());
                } else {
                    App.logDebug("bmob: ack ok");
                }
            }
        });
    }

    /**
     * Runs only for a VIP whose data has been fetched from the server, and uses Bmob server time
     * rather than the device clock. When the account has expired it shows a dialog or toast, then
     * asks the server to set the type to NORMAL. Only after the server confirms does it change the
     * cached type and post ACCOUNT_TYPE_CHANGED, so a failed update leaves the user VIP locally
     * and the next check repeats the work.
     */
    public void checkAccountExpiry(final Activity activity) {
        if (isLoggedIn()) {
            if (getCurrentUser().isVip()&&userFetched) {
                this.activity = activity;
                Bmob.getServerTime(new QueryListener<Long>() {
                     @Override
                     public void done(Long o, BmobException e) {
                         handleServerTime(o, e);
                     }

                    public void handleServerTime(Long time, BmobException e) {
                        if (e == null) {
                            // Server time comes in seconds; e.g. 1,700,000,000 s becomes
                            // 1,700,000,000,000 ms for Date.
                            Date serVerDate = new Date(time * 1000L);
                            Date expiredDate = CommonUtils.parseDate(getCurrentUser().getAccountToDate().getDate());
                            // The account counts as expired from the exact expiry instant onward.
                            // If parseDate returns null, nothing is shown or changed.
                            if (expiredDate != null && serVerDate.getTime() >= expiredDate.getTime()) {
                                if (activity != null) {
                                    App.logDebug(activity.getString(R.string.tips_account_expired));
                                    // On AccountIndexActivity only a toast appears. Elsewhere a
                                    // non-cancelable dialog offers to open OpenVIPActivity.
                                    if (!(activity instanceof AccountIndexActivity)) {
                                        new AlertDialog.Builder(activity)
                                                .setTitle(activity.getString(R.string.alert_title_account_expire))
                                                .setMessage(activity.getString(R.string.alert_msg_account_expire)).setPositiveButton(activity.getString(R.string.alert_btn_continue_acc_time_now), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                activity.startActivity(new Intent(activity, OpenVIPActivity.class));
                                            }
                                        }).setNegativeButton(App.getInstance().getString(R.string.alert_btn_cancel), null).setCancelable(false).show();
                                    } else
                                        App.showToast(activity.getString(R.string.tips_account_expired));
                                }

                                // Reset the account to the normal type
                                ServerUserBean newUser = new ServerUserBean();
                                newUser.setAccountType(ApiConstants.AccountType.NORMAL.getCode());
                                newUser.update(getCurrentUser().getObjectId(),new UpdateListener(){

                                    @Override
                                    public void done(BmobException e) {
                                        if (e != null) {
                                            App.logDebug("bmob" + e.getErrorCode() + ":" + e.getMessage());
                                        } else {
                                            getCurrentUser().setAccountType(ApiConstants.AccountType.NORMAL.getCode());
                                            App.logDebug("bmob: ack ok");
                                            EventBus.getDefault().post(new AccountEvent(AccountEvent.ACCOUNT_TYPE_CHANGED));
                                        }
                                    }
                                });
                            }
                        }
                    }

                });
            }
        }
    }


    /**
     * Indexes accountLevels by the stored code, so it depends on that array staying in code order.
     */
    public ApiConstants.AccountType getAccountLevel() {
        return accountLevels[getCurrentUser().getAccountType()];
    }

    /**
     * Diagnostic only: logs how long the server-time request took and the server time as
     * yyyy-MM-dd HH:mm:ss.
     */
    public void logServerTime() {
        final long startTime = App.getInstance().now();
        App.logDebug("cur : " + App.getInstance().now());
        Bmob.getServerTime(new QueryListener<Long>() {

            @Override
            public void done(Long time, BmobException e) {
                handleServerTime(time, e);
            }

            public void handleServerTime(Long time, BmobException e) {
                App.logDebug("cost : " + (App.getInstance().now() - startTime));
                if (e == null) {
                    Log.i("bmob", "当前服务器时间为:" + new SimpleDateFormat
                            ("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000L)));
                } else {
                    Log.i("bmob", "获取服务器时间失败:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Skipped for non-VIP users and when there are no local orders, so an empty local list never
     * deletes server rows. The fetched rows, at most 500, are handed to syncOrders.
     */
    public void syncOrdersToServer() {
        if (isLoggedIn() && getCurrentUser().isVip() && WaybillManager.getInstance().getOrders(ApiConstants.OrderStatus.ALL).size() > 0) {
            BmobQuery<ServerOrderBean> query = new BmobQuery<ServerOrderBean>();
            query.addWhereEqualTo("UserObjectID", getCurrentUser().getObjectId());
            query.setLimit(500);
            query.findObjects(new FindListener<ServerOrderBean>() {
                @Override
                public void done(final List<ServerOrderBean> rows, BmobException e) {
                    if (e == null) {
                        App.logDebug("ServerControl 查询成功：共" + rows.size() + "条数据。");
                        syncOrders(rows);
                    } else {
                        Log.i("bmob", "SyncOrderToServer 失败：" + e.getMessage() + "," + e.getErrorCode());
                    }
                }
            });
        }
    }

    /**
     * Three-way diff keyed on Waybill.getKey against ServerOrderBean.getOrderID. A local order
     * with no server row becomes an insert, a matched row whose CheckOrderInfo reports a change
     * becomes an update, and a server row with no local order becomes a delete. Everything is sent
     * in one batch, and each result is only logged.
     */
    private void syncOrders(List<ServerOrderBean> data) {
        ArrayList<Waybill> orders = WaybillManager.getInstance().getOrders(ApiConstants.OrderStatus.ALL);
        List<BmobObject> newObjs = new ArrayList<>();
        List<BmobObject> updatedObjs = new ArrayList<>();
        ArrayList<BmobObject> deleteObjs = new ArrayList<>();
        boolean exist = false;
        for (Waybill obj : orders) {
            exist = false;
            for (ServerOrderBean sobj : data) {
                if (obj.getKey().equals(sobj.getOrderID())) {
                    // CheckOrderInfo has already copied the local signed state and note into sobj,
                    // so the queued row carries the new values.
                    if (sobj.CheckOrderInfo(obj))
                        updatedObjs.add(sobj);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                ServerOrderBean newObj = new ServerOrderBean();
                newObj.setCheck(obj.isSigned());
                newObj.setCompanyID(obj.getCompanyInfo().code);
                newObj.setOrderCode(obj.getNumber());
                newObj.setOrderNote(obj.getNote());
                // UserObjectID ties the new row to this user; both queries filter on it.
                newObj.setUserObjectID(getCurrentUser().getObjectId());
                newObjs.add(newObj);
            }
        }
        for (ServerOrderBean sobj : data) {
            exist = false;
            for (Waybill obj : orders) {
                if (obj.getKey().equals(sobj.getOrderID())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                deleteObjs.add(sobj);
            }
        }
        // No request is made when nothing differs.
        if (newObjs.size() > 0 || updatedObjs.size() > 0 || deleteObjs.size() > 0) {
            BmobBatch batch = new BmobBatch();
            if (newObjs.size() > 0)
                batch.insertBatch(newObjs);
            if (updatedObjs.size() > 0)
                batch.updateBatch(updatedObjs);
            if (deleteObjs.size() > 0)
                batch.deleteBatch(deleteObjs);
            //执行批量操作
            batch.doBatch(new QueryListListener<BatchResult>() {

                @Override
                public void done(List<BatchResult> results, BmobException e) {
                    if (e == null) {
                        for (int i = 0; i < results.size(); i++) {
                            BatchResult result = results.get(i);
                            if (result.isSuccess()) {
                                App.logDebug("第" + i + "个成功：" + result.getObjectId() + "," + result.getUpdatedAt());
                            } else {
                                BmobException ex = result.getError();
                                if (ex != null) {
                                    App.logDebug("第" + i + "个失败：" + ex.getErrorCode() + "," + ex.getMessage());
                                }
                            }
                        }
                    } else {
                        App.logDebug("失败：" + e.getMessage() + "," + e.getErrorCode());
                    }
                }

            });
        }
    }
    /**
     * Adds server orders missing from the local list and never removes local ones. It is also
     * triggered by refreshUserInfo when a user becomes VIP.
     */
    public void pullOrdersFromServer() {
        if (isLoggedIn()&& getCurrentUser().isVip()) {
            BmobQuery<ServerOrderBean> query = new BmobQuery<ServerOrderBean>();
            query.addWhereEqualTo("UserObjectID", getCurrentUser().getObjectId());
            query.setLimit(500);
            query.findObjects(new FindListener<ServerOrderBean>() {
                @Override
                public void done(final List<ServerOrderBean> rows, BmobException e) {
                    if (e == null) {
                        App.logDebug("ServerControl 查询成功：共" + rows.size() + "条数据。");
                        applyServerOrders(rows);
                    } else {
                        Log.i("bmob", "SyncOrderToServer 失败：" + e.getMessage() + "," + e.getErrorCode());
                    }
                }
            });
        }
    }
    /**
     * Skips any order id already held by WaybillManager. A new Waybill is built from code and
     * company, and only the note is copied. The order is written to the database and the manager
     * marked loaded only when add accepts it.
     */
    private  void applyServerOrders(List<ServerOrderBean> data)
    {
        if(data.size()>0)
        {
            for (ServerOrderBean serverOrderBean :data)
            {
                if(WaybillManager.getInstance().containsKey(serverOrderBean.getOrderID()))
                    continue;
                Waybill obj= Waybill.create(serverOrderBean.getOrderCode(), serverOrderBean.getCompanyID());
                obj.setNote(serverOrderBean.getOrderNote());
                if(WaybillManager.getInstance().add(obj))
                {
                    ExpressDatabase.getInstance().writeOrder(obj, true);
                    WaybillManager.getInstance().loaded=true;
                }
            }
        }
    }


}
