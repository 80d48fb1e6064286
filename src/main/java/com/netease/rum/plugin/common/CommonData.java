/*
 * Keeps the latest source JSON and, on request, takes a deep copy of it as the report body.
 * toString then returns that copy, so later changes to the source show up only after
 * handleCommonDataJson is called again.
 */
package com.netease.rum.plugin.common;

import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

/**
 * Builds the "common" report: the base info collected in SrcData, as it stands when handled.
 */
public class CommonData {

    private JSONObject mSrcDataJson = null;
    private JSONObject mCommonDataJson = null;

    public void setSrcData(JSONObject srcDataJson) {
        // A null argument is ignored, and the earlier source stays in place.
        if (srcDataJson != null) {
            this.mSrcDataJson = srcDataJson;
        }
    }

    /**
     * 利用key获得srcData中存储的字符值
     **/
    public String getStringKey(String key) {
        if (mSrcDataJson == null || !mSrcDataJson.has(key)) {
            return "";
        }
        return mSrcDataJson.optString(key);
    }

    /**
     * 封装上传数据：srcData 的快照
     **/
    public synchronized void handleCommonDataJson() {
        try {
            // Writing the JSON to a string and parsing it back makes a copy that is independent of
            // the source. With no source set, the copy is an empty object.
            mCommonDataJson = new JSONObject(mSrcDataJson == null ? "{}" : mSrcDataJson.toString());
        } catch (Exception e) {
            LogUtil.w("RUM", "CommonData [handleCommonDataJson] Exception=" + e);
        }
    }

    public synchronized String toString() {
        // This is "" until handleCommonDataJson has run at least once.
        return mCommonDataJson == null ? "" : mCommonDataJson.toString();
    }
}
