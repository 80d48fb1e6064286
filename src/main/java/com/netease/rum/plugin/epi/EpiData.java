/*
 * Holds the latest raw metrics JSON and scene JSON and turns them into EPI performance upload
 * records. freshEpiJsonArray takes one snapshot of the raw values, grouped into device_info,
 * game_info and user_info, and appends it to epiJsonArray. handleEpiDataJson fills the transid,
 * time window, probe interval and resource version, appends a fresh snapshot and attaches the
 * accumulated array as epi_infos. clearEpiDataJson drops both so the next period starts empty, and
 * toString serializes the last built object. The three methods that change the record are
 * synchronized on the instance.
 */
package com.netease.rum.plugin.epi;

import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpiData {

    /*app.srcData*/
    private JSONObject mSrcDataJson = null; /*记录原始数据的JSON*/
    /*app.scene*/
    private JSONObject mSceneDataJson = null; /*场景数据的JSON*/
    /**
     * Null until the first handleEpiDataJson call and again after each clearEpiDataJson.
     */
    private JSONObject mEpiDataJson = null;/*EPI采样的各数据的JSON，用于上传EPI性能分析数据*/
    /*srcData数据*/
    private String mTransId = null;
    private String mProject = "unknown";
    private int mProbeInterval = 10;
    private long mStartTime = 0;
    private long mLoadedTime = 0;
    private long mEndTime = 0;
    /*用户相关的*/
    private String mUid = "unknown";
    private String mUsername = "unknown";
    private String mServerName = "unknown";
    private String mServerId = "unknown";
    /**
     * Holds the last avatar_count read; it starts at 0 and keeps its value when a later scene JSON
     * lacks the key.
     */
    private long mActorCount = 0;
    private String mLocation = "unknown";
    private String mOnlineTime = "unknown";
    private String mSceneTime = "unknown";
    /*scene数据*/
    private String mMapId = "unknown";
    private String mScene = "unknown";
    /**
     * Coordinates start at -1.0 and keep their last read value when the scene JSON lacks the key.
     */
    private double mCoordinateX = -1.0;
    private double mCoordinateY = -1.0;
    private double mCoordinateZ = -1.0;

    /*时间戳相关的Json*/
    private JSONArray epiJsonArray = new JSONArray();

    public void EpiData(){
        LogUtil.i("RUM", TAG + " [EpiData] start");
        if(epiJsonArray == null){
            epiJsonArray = new JSONArray();
        }
    }

    public void setSrcData(JSONObject SrcDataJson) {
        LogUtil.i("RUM", TAG + " [setSrcData] start");
        // A null argument is ignored, so the previous raw JSON stays in use; setSceneData below
        // follows the same rule.
        if (SrcDataJson != null) {
            this.mSrcDataJson = SrcDataJson;
        }
    }

    public void setSceneData(JSONObject SceneDataJson) {
        LogUtil.i("RUM", TAG + " [setSceneData] start");
        if (SceneDataJson != null) {
            this.mSceneDataJson = SceneDataJson;
        }
    }

    /**
     * 利用key获得srcData中存储的字符值
     **/
    public String getStringKey(String key) {
        // With no raw data or a missing key this returns an empty string instead of calling
        // optString.
        if (mSrcDataJson == null || !mSrcDataJson.has(key)) {
            return "";
        } else {
            return mSrcDataJson.optString(key);
        }
    }

    /**
     * 利用key获得srcData中存储的长整形值
     **/
    public long getLongKey(String key) {
        if (mSrcDataJson == null || !mSrcDataJson.has(key)) {
            return 0;
        } else {
            // A missing key gives 0, and a present value that cannot be read as a number gives 0
            // from optLong as well.
            return mSrcDataJson.optLong(key);
        }
    }

    /**
     * 利用key获得srcData中存储的整形值
     **/
    public int getIntKey(String key) {
        if (mSrcDataJson == null || !mSrcDataJson.has(key)) {
            return 0;
        } else {
            // As above: a missing key or a non-numeric value both give 0.
            return mSrcDataJson.optInt(key);
        }
    }

    /**
     * 利用key获得srcData中存储的布尔值
     **/
    public boolean getBoolKey(String key) {
        if (mSrcDataJson == null || !mSrcDataJson.has(key)) {
            return false;
        } else {
            // A missing key gives false, as does a value optBoolean cannot read as a boolean.
            return mSrcDataJson.optBoolean(key);
        }
    }

    /**
     * 利用key获得srcData中存储的浮点值
     **/
    public double getDoubleKey(String key) {
        if (mSrcDataJson == null || !mSrcDataJson.has(key)) {
            return 0;
        } else {
            // A missing key gives 0, but a present value that optDouble cannot read as a number
            // gives NaN.
            return mSrcDataJson.optDouble(key);
        }
    }

    /**
     * 获得场景中的人数
     **/
    public long getActorCount() {
        // The cached field changes only when the key is present, so the count survives scene
        // updates that omit it.
        if (mSceneDataJson != null && mSceneDataJson.has("avatar_count")) {
            mActorCount = mSceneDataJson.optLong("avatar_count");
        }
        return mActorCount;
    }

    /**
     * 获得用户所在地图ID，默认为"unknown"
     **/
    public String getMapId() {
        // Same caching rule as the actor count, with "unknown" as the starting value.
        if (mSceneDataJson != null && mSceneDataJson.has("map_id")) {
            mMapId = mSceneDataJson.optString("map_id");
        }
        return mMapId;
    }

    /**
     * 获得用户所在地图的坐标_X,默认为-1.0
     **/
    public double getCoordinateX() {
        LogUtil.i("RUM", "mSceneDataJson=" + mSceneDataJson);
        if (mSceneDataJson != null && mSceneDataJson.has("coordinate_x")) {
            mCoordinateX = mSceneDataJson.optDouble("coordinate_x");
        }
        return mCoordinateX;
    }

    public double getCoordinateY() {
        if (mSceneDataJson != null && mSceneDataJson.has("coordinate_y")) {
            mCoordinateY = mSceneDataJson.optDouble("coordinate_y");
        }
        return mCoordinateY;
    }

    public double getCoordinateZ() {
        if (mSceneDataJson != null && mSceneDataJson.has("coordinate_z")) {
            mCoordinateZ = mSceneDataJson.optDouble("coordinate_z");
        }
        return mCoordinateZ;
    }

    public synchronized void freshEpiJsonArray(){
        JSONObject resultJson = new JSONObject();

        try
        {
            // Each call builds a new snapshot object, so earlier entries in epiJsonArray are not
            // changed.
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("app_cpu_usage", getDoubleKey("app_cpu_usage"));
            // Memory values are divided by 1024; for example, a raw 204800 becomes 200.0.
            deviceInfo.put("pss_memory", getDoubleKey("pss_memory") / 1024);
            deviceInfo.put("vss_memory", getDoubleKey("vss_memory") / 1024);
            deviceInfo.put("swap_memory", getDoubleKey("swap_memory") / 1024);
            deviceInfo.put("nativepss_memorydetail", getDoubleKey("nativepss_memorydetail") / 1024);
            deviceInfo.put("dalvik_memorydetail", getDoubleKey("dalvik_memorydetail") / 1024);
            deviceInfo.put("cpu_temperature", getDoubleKey("cpu_temperature"));
            deviceInfo.put("send_network", getLongKey("send_network"));
            deviceInfo.put("recv_network", getLongKey("recv_network"));
            deviceInfo.put("battery_level_info", getDoubleKey("battery_level_info"));
            deviceInfo.put("net_type", getStringKey("net_type"));
            deviceInfo.put("is_low_mem", getBoolKey("is_low_mem"));
            deviceInfo.put("rom_remain", getDoubleKey("rom_remain"));
            deviceInfo.put("ex_size", getDoubleKey("ex_size"));
            deviceInfo.put("ex_avl_size", getDoubleKey("ex_avl_size"));

            resultJson.put("device_info", deviceInfo);

            JSONObject gameInfo = new JSONObject();
            // These getters also update the cached scene fields as they read them.
            gameInfo.put("avatar_count", getActorCount());
            gameInfo.put("map_id", getMapId());
            gameInfo.put("coordinate_x", getCoordinateX());
            gameInfo.put("coordinate_y", getCoordinateY());
            gameInfo.put("coordinate_z", getCoordinateZ());

            resultJson.put("game_info", gameInfo);

            JSONObject userInfo = new JSONObject();
            // User fields are read straight from the raw JSON and are empty strings when a key is
            // absent.
            userInfo.put("uid", getStringKey("uid"));
            userInfo.put("urs", getStringKey("urs"));
            userInfo.put("username", getStringKey("username"));
            userInfo.put("server_name", getStringKey("server_name"));
            userInfo.put("server_id", getStringKey("server_id"));
            userInfo.put("server_v", getStringKey("server_v"));

            resultJson.put("user_info", userInfo);

            LogUtil.i("RUM", TAG + " [addToEpiJsonArray] resultJson=" + resultJson.toString());

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w("RUM", TAG + " [addToEpiJsonArray] Exception=" + e.toString());
        }

        // This runs after the catch, so the snapshot is appended even when building it threw
        // partway, holding only the sections added before the exception.
        epiJsonArray.put(resultJson);
    }

    /**
     * 封装上传数据
     **/
    public synchronized void handleEpiDataJson(long lastSaveTime, long now) {
        LogUtil.i("RUM", TAG + " [handleEpiDataJson] start");
        try {

            // The existing object is reused, so repeated calls within one period overwrite the
            // header keys in place.
            if (mEpiDataJson == null) {
                mEpiDataJson = new JSONObject();
            }
            mEpiDataJson.put("transid", getStringKey("transid"));
            mEpiDataJson.put("start_time", lastSaveTime);
            mEpiDataJson.put("end_time", now);
            // An exception from these lookups is caught below, leaving the object with only the
            // keys put before it.
            mEpiDataJson.put("probe_interval", ConfigProxy.sConfigData.getEpiProbeInterval());
            mEpiDataJson.put("resource_version", CommonDataProxy.getInstance().getCommonData().getStringKey("resource_version"));

            // ftime is always sent as an empty array.
            JSONArray ftime = new JSONArray();
            mEpiDataJson.put("ftime", ftime);

            // Each call adds one snapshot before the array is attached, so epi_infos grows by one
            // per call until clearEpiDataJson runs.
            freshEpiJsonArray();
            // The array object itself is attached, so snapshots appended to it later also appear
            // in this object.
            mEpiDataJson.put("epi_infos", epiJsonArray);

            LogUtil.i("RUM", TAG + " [handleEpiDataJson] mEpiDataJson=" + mEpiDataJson.toString());

        } catch (Exception exception) {
            LogUtil.w("RUM", TAG + " [handleEpiDataJson] Exception=" + exception.toString());
            exception.printStackTrace();
        }
    }

    public synchronized void clearEpiDataJson() {
        LogUtil.i("RUM", TAG + " [clearEpiDataJson] start");
        // Both are reset so the next period's records start from an empty list.
        mEpiDataJson = null;
        epiJsonArray = new JSONArray();
    }

    /**
     * 序列化
     * return JsonObejct.toString
     */
    public String toString() {
        // Serializes the object from the latest handleEpiDataJson call; after clearEpiDataJson the
        // field is null until handleEpiDataJson runs again.
        return mEpiDataJson.toString();
    }

    private final static String TAG = "EpiData";
}
