/*
 * Tracks per-install usage data as JSON: query count, whether a rating was given, install time,
 * monitor notify, success and fail counters, a notification id and a short list of pinned message
 * ids. load fills them from data, or resets them when data is empty or a required key is missing.
 * shouldEvaluate combines the count, the evaluated flag and the in-memory enabled switch to decide
 * whether to prompt for a rating.
 */
package air.com.sqstudio.express.common.setting;

import air.com.sqstudio.express.App;
import air.com.sqstudio.express.common.util.StringUtils;

import cn.bmob.v3.helper.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfInfoSetting extends Setting {
    private int queryCount;
    private boolean evaluated;
    /**
     * Not cleared by resetDefaults, and setInstallTime does not set dirty.
     */
    private long installTime;

    private int monitorNotify;// 监控通知的次数
    private int monitorSuccess;// 监控成功的次数
    private int monitorFail;// 监控失败的次数

    private int notifyId;// 通知id

    // 置顶消息的id列表
    private List<String> topMsgIds;

    /**
     * Neither serialized nor loaded, so each new instance starts enabled whatever was set on an
     * earlier one.
     */
    private boolean enabled=true;

    @Override
    public void load(String data) {
        super.load(data);

        if (StringUtils.isEmpty(data)) {
            resetDefaults();
        } else {
            try {
                JSONObject json = new JSONObject(data);

                queryCount = json.getInt("queryCount");
                evaluated = json.getBoolean("isEvaluate");
                // Read before the monitor keys, so if a later key throws, the installTime already
                // parsed survives resetDefaults.
                installTime = json.getLong("installTime");

                monitorNotify = json.getInt("monitor_notify");
                monitorSuccess = json.getInt("monitor_suc");
                monitorFail = json.getInt("monitor_fail");
                notifyId = json.getInt("notifyId");
                // The list is stored as a JSON string inside the record, so it is read with
                // getString and converted by GsonUtil.toList; an absent key gives an empty list.
                if(json.has("topMsgIds")) {
                    topMsgIds = GsonUtil.toList(json.getString("topMsgIds"));
                }else{
                    topMsgIds = new ArrayList<>();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                resetDefaults();
            }
        }
        App.logDebug(" ---------->>  UserSelfRecord : " + data);
    }

    private void resetDefaults() {
        queryCount = 0;
        evaluated = false;

        monitorNotify = 0;
        monitorFail = 0;
        monitorSuccess = 0;
        notifyId = 0;
        topMsgIds = new ArrayList<>();
    }

    /**
     * 查询达到4次且尚未评价，则评价一次
     *
     * @return 返回true, 则代表需要提示评价
     */
    public boolean shouldEvaluate() {
        // Example: queryCount 4, evaluated false and enabled true returns true; a queryCount of 3
        // or setEnabled(false) makes it false.
        return !evaluated && enabled && queryCount >= 4;
    }

    public int getQueryCount() {
        return queryCount;
    }

    public void setQueryCount(int count) {
        if (queryCount != count) {
            queryCount = count;
            dirty = true;
        }
    }

    public boolean getEvaluated() {
        return evaluated;
    }

    public void setEvaluated(boolean evaluated) {
        if (this.evaluated != evaluated) {
            this.evaluated = evaluated;
            dirty = true;
        }
    }

    public int getMonitorNotify() {
        return monitorNotify;
    }

    public void setMonitorNotify(int monitorNotify) {
        if (this.monitorNotify != monitorNotify) {
            this.monitorNotify = monitorNotify;
            dirty = true;
        }
    }

    public int getMonitorSuccess() {
        return monitorSuccess;
    }

    public void setMonitorSuccess(int monitorSuccess) {
        if (this.monitorSuccess != monitorSuccess) {
            this.monitorSuccess = monitorSuccess;
            dirty = true;
        }
    }

    public int getMonitorFail() {
        return monitorFail;
    }

    public void setMonitorFail(int monitorFail) {
        if (this.monitorFail != monitorFail) {
            this.monitorFail = monitorFail;
            dirty = true;
        }
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int id) {
        if (this.notifyId != id) {
            this.notifyId = id;
            dirty = true;
        }
    }

    public boolean hasTopMsg(String messageId) {
        App.logDebug("------ id:"+messageId +"  ids:"+ GsonUtil.toJson(topMsgIds));
        return topMsgIds.contains(messageId);
    }

    public void addTopMsg(String messageId) {
        // An id already in the list is ignored and dirty is left unchanged.
        if (!hasTopMsg(messageId)) {
            // Trims before adding: at 16 ids the oldest, at index 0, is dropped and the new one
            // appended, so the list never exceeds 16; below that it just grows.
            if(topMsgIds.size()>15){
                topMsgIds.remove(0);
            }
            topMsgIds.add(messageId);
            dirty = true;
        }
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }


    public String serialize() {
        super.serialize();
        String data = "";
        try {
            JSONObject json = new JSONObject();
            json.put("queryCount", queryCount);
            json.put("isEvaluate", evaluated);
            json.put("installTime", installTime);
            json.put("monitor_notify", monitorNotify);
            json.put("monitor_suc", monitorSuccess);
            json.put("monitor_fail", monitorFail);
            json.put("notifyId", notifyId);
            // Written as a nested JSON string rather than a JSON array, matching the getString
            // read in load.
            json.put("topMsgIds",GsonUtil.toJson(topMsgIds));
            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public boolean getEnabled(){
        return this.enabled;
    }

    public void setEnabled(boolean isEnabled){
        this.enabled=isEnabled;
    }
}
