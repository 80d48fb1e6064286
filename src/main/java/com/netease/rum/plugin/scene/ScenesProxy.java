/*
 * Records named scenes per reporting period and writes them to a scenes.cxt file at each path
 * change. enterScene, loadedScene and leaveScene edit the open scene in mCurSceneJson. Closing
 * that scene stamps its end_time and appends it to mSceneArray. onPathChange, called through
 * PeriodLifeProxy once init registers this listener, writes the period's scenes with its start and
 * end times, clears them, and restarts any still-open scene at the boundary. Scene calls and path
 * changes do nothing unless init found the feature enabled.
 */
package com.netease.rum.plugin.scene;

import android.text.TextUtils;

import com.netease.rum.GlobalParams;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.PeriodLifeListener;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScenesProxy implements PeriodLifeListener {
	// 单例
	private static ScenesProxy sScenesProxy;

	// 具体的场景context
	JSONObject mAllSceneJson = new JSONObject();

	/**
	 * The open scene: name and start_time once entered, plus loaded_time and end_time as it
	 * progresses.
	 */
	JSONObject mCurSceneJson = new JSONObject();

	/**
	 * Scenes closed or cut during the current period, written and then replaced at each boundary.
	 */
	JSONArray mSceneArray = new JSONArray();

	// 开启状态
	private boolean mEnable;

	private ScenesProxy() {
		mEnable = false;
	}

	@Override
	public void onFreshTime(long freshTime) {
	}

	private static final String TAG = "ScenesProxy";

	/**
	 * Start of the current period; zero means no path change has been seen yet, so the first one
	 * only records its time.
	 */
	private long startTime = 0;
	@Override
	public void onPathChange(String currentPath, long freshTime) {
		if (mEnable) {
			LogUtil.i("RUM", TAG + " [LifeEventListener] [onFinishPeriod] start");

			if (0 == startTime) {
				startTime = freshTime;
				return;
			}

			try {
				// A period with any scene, open or closed, is written; an open one is cut at the
				// boundary.
				if (checkHasScenes() || mSceneArray.length() > 0) {
					cutSceneWhenSceneTimeMoreThanPeriod(freshTime);
					writeScenesJson(currentPath, startTime, freshTime);
					LogUtil.i("RUM", TAG + " [LifeEventListener] [onFinishPeriod] mAllSceneJson=" + mAllSceneJson.toString());
					// startTime only advances when a file is written, so an empty period is merged
					// into the time span of the next one.
					startTime = freshTime;
				}
				resetAllScenesContext();
				// The open scene survives the reset because only the array and outer object are
				// replaced, and it is reopened at the boundary. Example: in a period starting at
				// 1000 with scene A open since 1500, a path change at 5000 writes A as 1500 to
				// 5000, then A restarts at 5000.
				if (checkHasScenes()) {
					addSceneToNewPeriodWhenSceneTimeMoreThanPeriod(startTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", TAG + " [LifeEventListener] [onFinishPeriod] Exception=" + e.toString());
			}
		}
	}

	public static ScenesProxy getInstance() {
		if (sScenesProxy == null) {
			sScenesProxy = new ScenesProxy();
		}
		return sScenesProxy;
	}

	public void init() {
		mEnable = ConfigProxy.sConfigData.isEpiEnabled();
        PeriodLifeProxy.getInstance().addLifeEventListener(this);
	}

	private void writeScenesJson(String currentPath, long startTime, long freshTime) {
		try {
			mAllSceneJson.put("transid", GlobalParams.transid);
			// A zero time is replaced by the current time.
			mAllSceneJson.put("end_time", 0 == freshTime ? System.currentTimeMillis() : freshTime);
			mAllSceneJson.put("start_time", 0 == startTime ? System.currentTimeMillis() : startTime);
			mAllSceneJson.put("scenes", mSceneArray);
			Util.str2File(mAllSceneJson.toString(), currentPath, "scenes.cxt", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// 是否有场景
	private boolean checkHasScenes() {
		return mCurSceneJson.has("name") &&
				mCurSceneJson.has("start_time");
	}

	// 新增检查
	private void check(boolean calibrateStartTime, long endTime) {
		LogUtil.i("RUM", TAG + " [check] start");
		try {
			if (this.mCurSceneJson.has("name") &&
					this.mCurSceneJson.has("start_time")) {
				long startTime = mCurSceneJson.optLong("start_time");
				// A scene that was never marked loaded counts as loaded at its start.
				if (!mCurSceneJson.has("loaded_time")) {
					mCurSceneJson.put("loaded_time", startTime);
				}
				// An endTime of 0 closes the scene at the current time, which enterScene relies
				// on.
				mCurSceneJson.put("end_time", 0 == endTime ? System.currentTimeMillis() : endTime);
				mSceneArray.put(mCurSceneJson);
				if (calibrateStartTime) {
					resetCurSceneContext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("RUM", TAG + " [check] Exception=" + e.toString());
		}

	}

	private void cutSceneWhenSceneTimeMoreThanPeriod(long endTime) {
		try {
			if (this.mCurSceneJson.has("name") &&
					this.mCurSceneJson.has("start_time")) {
				long startTime = mCurSceneJson.optLong("start_time");
				if (!mCurSceneJson.has("loaded_time")) {
					mCurSceneJson.put("loaded_time", startTime);
				}
				// Unlike check, this leaves the open scene in place so the caller can reopen it in
				// the next period.
				mCurSceneJson.put("end_time", endTime);
				mSceneArray.put(mCurSceneJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("RUM", TAG + " [check] Exception=" + e.toString());
		}
	}

	public void addSceneToNewPeriodWhenSceneTimeMoreThanPeriod(long freshTime) {
		try {
			String sceneName = mCurSceneJson.optString("name");
			// Only the name is carried over; loaded_time and end_time start empty in the new
			// period.
			resetCurSceneContext();
			mCurSceneJson.put("name", sceneName);
			mCurSceneJson.put("start_time", freshTime);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("RUM", TAG + " [check] Exception=" + e.toString());
		}
	}

	// 进入场景
	public synchronized void enterScene(String enterSceneName) {
		if (mEnable) {
			LogUtil.i("RUM", TAG + " [enter_scene] start");
			try {
				// Any open scene is closed at the current time before the new one starts.
				check(true, 0);
				mCurSceneJson.put("name", enterSceneName);
				mCurSceneJson.put("start_time", System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", TAG + " [enter_scene] Exception=" + e.toString());
			}
		}
	}

	// 已加载
	public synchronized void loadedScene(String loadedSceneName) {
		if (mEnable) {
			LogUtil.i("RUM", TAG + " [loaded_scene] start");
			try {
				// Marks whichever scene is open; the name argument is not checked.
				mCurSceneJson.put("loaded_time", System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", TAG + " [loaded_scene] Exception=" + e.toString());
			}
		}
	}

	// 离开场景
	public synchronized void leaveScene(String waitLeaveSceneName) {
		if (mEnable) {
			LogUtil.i("RUM", TAG + " [leave_scene] start");
			try {
				String curSceneName = mCurSceneJson.optString("name");
				// The open scene is closed only when its name matches; a different or empty name
				// is ignored.
				if (!TextUtils.isEmpty(waitLeaveSceneName) && !TextUtils.isEmpty(curSceneName)
						&& curSceneName.equals(waitLeaveSceneName)) {
					check(true, System.currentTimeMillis());
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", TAG + " [leave_scene] Exception=" + e.toString());
			}
		}
	}

	// 重置
	private void resetCurSceneContext() {
		LogUtil.i("RUM", TAG + " [reset] start");
		mCurSceneJson = null;
		mCurSceneJson = new JSONObject();
	}

	private void resetAllScenesContext() {
		LogUtil.i("RUM", TAG + " [resetAllScenesContext] start");
		mSceneArray = new JSONArray();
		mAllSceneJson = new JSONObject();
	}

}
