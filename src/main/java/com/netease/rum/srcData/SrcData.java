/*
 * Keeps one process-wide pair of JSON objects: source data, written through typed addToSrcDataJson
 * overloads that notify SrcDataUpdateCallBack listeners with the changed key, and scene data,
 * written without notification. The String overload also forwards selected keys to NativeInterface
 * and switches the URL set on the oversea flag. Every public accessor locks the singleton, and the
 * getters return the live objects themselves, so a caller's later put is seen by every other
 * reader.
 */
package com.netease.rum.srcData;

import com.netease.rum.Const;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SrcData {

    private final static String TAG = "SrcData";
    /**
     * Created lazily on the first getInstance call; the method-level lock keeps two threads from
     * building separate instances.
     */
    private static SrcData sSrcData;
    private volatile JSONObject mSrcDataJson = new JSONObject();
    private volatile JSONObject mSceneDataJson = new JSONObject();
    /**
     * Copy-on-write, so a loop over it walks a snapshot even if the list changes meanwhile.
     */
    private List<SrcDataUpdateCallBack> mListener = new CopyOnWriteArrayList<>();
    private String mScene = null;

    private SrcData() {

    }

    public static synchronized SrcData getInstance() {
        if (sSrcData == null) {
            sSrcData = new SrcData();
        }
        return sSrcData;
    }

    public interface SrcDataUpdateCallBack {
        void updateData(String key);
    }

    /**
     * Runs each listener on the writer's thread while the SrcData lock is still held, so a
     * listener can read the new value through getSrcDataJson. A listener that throws ends the
     * loop, leaving later listeners unnotified for that key; the Throwable is printed, not passed
     * to the writer.
     */
    private void sendUpdateDataCallBack(String key) {
        try {
            synchronized (mListener) {
                if (mListener.size() > 0) {
                    for (SrcDataUpdateCallBack listener : mListener) {
                        listener.updateData(key);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Each typed overload does the same steps: put, then notify; if put throws, no listener is
     * called and the unchanged live object is returned.
     */
    public synchronized JSONObject addToSrcDataJson(String key, int value){
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, long value){
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException, so addToSrcDataJson("fps",
     * Double.NaN) stores nothing and notifies no one.
     */
    public synchronized JSONObject addToSrcDataJson(String key, double value){
        try {
            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, String value){
        try {
            mSrcDataJson.put(key, value);
            LogUtil.i(LogUtil.TAG,"key="+key+", value="+value);
            if("uid".equals(key)){
                NativeInterface.getInstance().setInfo("uid", value);
            }
            if("username".equals(key)){
                NativeInterface.getInstance().setInfo("username", value);
            }
            if("engine_version".equals(key)){
                NativeInterface.getInstance().setInfo("engine_version", value);
            }
            // Listeners run after uid, username and engine_version reach the native layer but
            // before resource_version, transid or the URL switch are applied, so a listener
            // reacting to those keys still sees the old native or URL state.
            sendUpdateDataCallBack(key);
            if("resource_version".equals(key)){
                NativeInterface.getInstance().setInfo("resource_version", value);
            }
            if("transid".equals(key)){
                NativeInterface.getInstance().setInfo("transid", value);
            }
            if("is_oversea".equals(key)){
                // Any value other than exactly "1", such as "true" or "01", selects the
                // non-oversea URLs.
                Const.URL.setURL("1".equals(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, boolean value){
        try {
            mSrcDataJson.put(key, value);
                sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject addToSrcDataJson(String key, Object value){
        try {

            mSrcDataJson.put(key, value);
            sendUpdateDataCallBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSrcDataJson;
    }

    public synchronized JSONObject getSrcDataJson(){

        return mSrcDataJson;
    }

    public synchronized String srcDataJsonToString(){
        return  mSrcDataJson != null ? mSrcDataJson.toString() : null;
    }

    /**
     * Unlike the source-data writes, this notifies no listener.
     */
    public synchronized JSONObject addToSceneDataJson(String key, Object value) {
        try {
            LogUtil.i(LogUtil.TAG,"addToSceneDataJson key ="+key+", value="+value);
            if (mSceneDataJson != null) {
                mSceneDataJson.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSceneDataJson;
    }

    public synchronized JSONObject getSceneDataJson(){

        return mSceneDataJson;
    }

    public synchronized String sceneDataJsonToString(){
        return  mSceneDataJson != null ? mSceneDataJson.toString() : null;
    }

}
