/*
 * Holds one tracking event both as an ORMLite row in tj_stat_record and as a serializable upload
 * item. getNewInstance() stamps the trigger time, network type, a random rid and the user or
 * device id; callers then set page, action and target and collect key/value params in the
 * in-memory actionMap and pageMap. setupParams() must run before the record is stored or sent: it
 * merges those maps and shared device and app fields into the actionParams and pageParams JSON
 * strings, which are the persisted columns. The rid is the primary key and survives repeated
 * setupParams() calls.
 */
package tracking;

import common.GsonUtil;
import common.NetworkUtil;
import common.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.PageRegistry;
import com.pelverix.model.User;
import com.pelverix.service.SettingService;
import com.pelverix.util.AccountUtils;
import com.pelverix.util.DeviceIdUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 上报数据实体
 */
@DatabaseTable(tableName = "tj_stat_record")
public class StatRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Epoch milliseconds as text; setupParams() parses it into create_time.
     */
    @DatabaseField(columnName = "triggerTime")
    private String triggerTime;

    @DatabaseField(columnName = "page")
    private String page;

    @DatabaseField(columnName = "pageParams")
    private String pageParams;

    @DatabaseField(columnName = "action")
    private String action;

    @DatabaseField(columnName = "actionParams")
    private String actionParams;

    @DatabaseField(columnName = "target")
    private String target;

    @DatabaseField(columnName = "userId")
    private String userId;

    @DatabaseField(columnName = "network")
    private String network;

    /**用于标记这条stat的唯一性和幂等性*/
    @DatabaseField(columnName = "rid", id = true)
    private String tempRid;

    /**
     * Upload bookkeeping columns; of these only create time has a setter in this class.
     */
    @DatabaseField(columnName = "status")
    private int tempStatus = 0;

    @DatabaseField(columnName = "upload_count")
    private int tempSubmitCount = 0;

    @DatabaseField(columnName = "upload_time")
    private long tempSubmitTime = 0L;

    @DatabaseField(columnName = "create_time")
    private long tempCreateTime = 0L;

    /**
     * Not annotated, so neither this nor tempPageType is stored; loaded rows get the defaults true
     * and 1.
     */
    private boolean tempValid = true;

    @DatabaseField(columnName = "parentPage")
    private String parentPage;

    /**
     * Gson uses the name parentParams for this field, while the table column is parentPageParams.
     */
    @SerializedName(value = "parentParams")
    @DatabaseField(columnName = "parentPageParams")
    private String parentPageParams;

    private int tempPageType = 1;

    /*
    * 由setupParams合并进actionParams
    * */
    private Map<String, Object> actionMap = null;

    /*
    * 由setupParams合并进pageParams
    * */
    private Map<String, Object> pageMap = null;

    /**
     * Empty keys and null values are ignored; the map is created lazily, and a repeated key
     * overwrites the earlier value.
     */
    public StatRecord addParamForAction(String key, Object value) {
        if (StringUtil.isEmpty(key) || value == null) {
            return this;
        }
        if (actionMap == null) {
            actionMap = new HashMap<>();
        }
        this.actionMap.put(key, value);
        return this;
    }

    public int getActionMapSize(){
        return actionMap!=null?actionMap.size():0;
    }

    /**
     * Entries are copied through the single-pair overload, so its key and value filtering applies
     * to each one.
     */
    public StatRecord addParamForAction(Map<String, Object> actionMap) {
        if (actionMap == null || actionMap.size() == 0) {
            return this;
        }
        Set<String> keySet = actionMap.keySet();
        for (String k : keySet) {
            addParamForAction(k, actionMap.get(k));
        }
        return this;
    }

    public StatRecord addParamForPage(String key, Object value) {
        if (StringUtil.isEmpty(key) || value == null) {
            return this;
        }
        if (pageMap == null) {
            pageMap = new HashMap<>();
        }
        this.pageMap.put(key, value);
        return this;
    }

    public StatRecord addParamForPage(Map<String, Object> pageHistoryMap) {
        if (pageHistoryMap == null || pageHistoryMap.size() == 0) {
            return this;
        }
        Set<String> keySet = pageHistoryMap.keySet();
        for (String k : keySet) {
            addParamForPage(k, pageHistoryMap.get(k));
        }
        return this;
    }

    /**
     * Same as the Object-map overload, for maps with String values.
     */
    public StatRecord addParamForPage2(Map<String, String> pageHistoryMap) {
        if (pageHistoryMap == null || pageHistoryMap.size() == 0) {
            return this;
        }
        Set<String> keySet = pageHistoryMap.keySet();
        for (String k : keySet) {
            addParamForPage(k, pageHistoryMap.get(k));
        }
        return this;
    }

    public StatRecord addPageHistoryMap(Map<String, Object> pageHistoryMap) {
        return addParamForPage(pageHistoryMap);
    }


    /**
     * 将actionMap、pageMap及公共参数合并进actionParams和pageParams
     */
    public void setupParams() {
        // STEP action集合
        JSONObject jActionParams = null;
        try {
            // Existing actionParams JSON is the base; text that does not parse is dropped and an
            // empty object is used instead.
            if (StringUtil.isNotEmpty(this.actionParams)) {
                jActionParams = new JSONObject(this.actionParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jActionParams = null;
        }
        if (jActionParams == null) {
            jActionParams = new JSONObject();
        }
        if (this.actionMap != null && actionMap.size() > 0) {
            Set<String> keySet = actionMap.keySet();
            for (String k : keySet) {
                try {
                    jActionParams.put(k, actionMap.get(k));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Shared fields are written after the caller's params, so they override same-named keys; a
        // failure here skips only the shared fields after it.
        try {
            jActionParams.put("validate_token", PageRegistry.getInstance().isValid() ? "valid" : "invalid");
            jActionParams.put("is_simulator", SupperApplication.isLightSensorMissing());
            jActionParams.put("um_did", SettingService.getDeviceIdCached());
            String deviceToken = SupperApplication.getDeviceToken();
            if (StringUtil.isNotEmpty(deviceToken)) {
                jActionParams.put("um_device_token", deviceToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // STEP page集合
        JSONObject jPageParams = null;
        try {
            if (StringUtil.isNotEmpty(this.pageParams)) {
                jPageParams = new JSONObject(this.pageParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If pageParams was empty or did not parse, the whole pageMap is converted at once through
        // Gson; otherwise its entries are put onto the parsed object, overwriting same keys.
        if (this.pageMap != null && pageMap.size() > 0) {
            if(jPageParams ==null){
                //如果为空，一次性完成原数据转json的工作
                try {
                    jPageParams = new JSONObject(GsonUtil.getGson().toJson(this.pageMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                //如果不为空，只更新数据即可
                Set<String> keySet = pageMap.keySet();
                for (String k : keySet) {
                    try {
                        jPageParams.put(k, pageMap.get(k));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (jPageParams == null) {
            jPageParams = new JSONObject();
        }
        long createTime = 0;
        // create_time falls back to the current time when triggerTime is 0, null or not numeric,
        // e.g. "0" and null both yield System.currentTimeMillis(), while "1700" stays 1700.
        try {
            try {
                createTime = Long.valueOf(this.getTriggerTime());
                if (createTime == 0) {
                    createTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (createTime == 0) {
                    createTime = System.currentTimeMillis();
                }
            }
        } finally {
            if (createTime == 0) {
                createTime = System.currentTimeMillis();
            }
        }
        // App fields and every id returned by DeviceIdUtil overwrite same-named page keys.
        try {
            jPageParams.put("create_time", createTime);
            jPageParams.put("app_type", SettingService.getAppType());
            jPageParams.put("app_ver", "5.53.1");
            Map<String, String> deviceIds = DeviceIdUtil.getDeviceIds();
            if (deviceIds != null && deviceIds.size() > 0) {
                Set<String> keySet = deviceIds.keySet();
                for (String k : keySet) {
                    jPageParams.put(k, deviceIds.get(k));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both strings are replaced by the merged JSON; a second call parses them back as the base
        // and merges the maps again, so earlier values are kept.
        this.pageParams = jPageParams.toString();
        this.actionParams = jActionParams.toString();
        // A rid is generated only when none exists, so the primary key stays stable for an already
        // saved record.
        if(StringUtil.isEmpty(this.tempRid)){
            this.setTempRid(UUID.randomUUID().toString());
        }
    }

    /**
     * 创建新的实例
     *
     * @return
     */
    public static StatRecord getNewInstance() {
        // The app device id becomes userId when nobody is logged in or the user id is empty.
        StatRecord ret = new StatRecord();
        ret.setTriggerTime("" + System.currentTimeMillis());
        ret.setNetwork(NetworkUtil.getNetworkType(SupperApplication.getInstance()));
        ret.setTempRid(UUID.randomUUID().toString());
        String ui = null;
        User user = AccountUtils.getUser();
        if (user != null) {
            ui = user.getUserID();
        }
        if (StringUtil.isEmpty(ui)) {
            ui = SettingService.getAppDeviceId();
        }
        ret.setUserId(ui);
        return ret;
    }

    public String getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(String triggerTime) {
        this.triggerTime = triggerTime;
    }


    public String getPage() {
        return page;
    }

    public StatRecord setPage(String page) {
        this.page = PageNames.getPageTextByAuto(page);
        return this;
    }

    public void setParentPage(String parentPage) {
        if (parentPage == null || parentPage.trim().length() == 0) {
            return;
        }

        // Text after the separator becomes the parent params, e.g. "home---===---===---===---{a}"
        // gives parentPage from "home" and parentPageParams "{a}"; without a separator only the
        // page changes, and earlier params remain.
        String[] split = parentPage.split("---===---===---===---");
        this.parentPage = PageNames.getPageTextByAuto(split[0]);
        String parentParams = split.length > 1 ? split[1] : null;
        if (StringUtil.isNotEmpty(parentParams)) {
            this.parentPageParams = parentParams;
        }
    }

    public String getPageParams() {
        return pageParams;
    }

    /**
     * Sets the raw JSON base that setupParams() later merges pageMap into.
     */
    public void setPageParams(String pageParams) {
        this.pageParams = pageParams;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = PageNames.getPageTextByAuto(target);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getTempRid() {
        return tempRid;
    }

    /**
     * This value is the table's primary key; setupParams() keeps any non-empty value set here.
     */
    public void setTempRid(String tempRid) {
        this.tempRid = tempRid;
    }

    public int getTempSubmitCount() {
        return tempSubmitCount;
    }

    public long getTempSubmitTime() {
        return tempSubmitTime;
    }

    public boolean isTempValid() {
        return tempValid;
    }

    public void setTempValid(boolean tempValid) {
        this.tempValid = tempValid;
    }

    public long getTempCreateTime() {
        return tempCreateTime;
    }

    public void setTempCreateTime(long tempCreateTime) {
        this.tempCreateTime = tempCreateTime;
    }

    public int getTempPageType() {
        return tempPageType;
    }

    /**
     * Returns this so the call can be chained like setPage and the addParam methods.
     */
    public StatRecord setTempPageType(int tempPageType) {
        this.tempPageType = tempPageType;
        return this;
    }
}
