/*
 * Rotates the folders on disk where periodic RUM data collects, and hands each finished folder to
 * zip and upload. init finds a non-empty rum_context_ folder left from an earlier run. start
 * queues that folder for upload, creates a fresh one, and reports it to the native side and to
 * listeners. It then schedules two repeating messages on TimeHandler's thread: what 2 calls
 * listeners' onFreshTime every refresh interval, and what 3 swaps in a new folder and uploads the
 * old one. Uploads run five seconds later on their own Timer thread, which merges
 * ftime_android.txt into app.perf before zipping; other code can drop files into the current
 * folder through sendFileToUpload.
 */
package com.netease.rum.plugin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.nativeInterface.NativeInterface;
import com.netease.rum.plugin.epi.EpiDataProxy;
import com.netease.rum.plugin.scene.ScenesProxy;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;
import com.netease.rum.zip.ZipProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeriodLifeProxy {
    private static final String TAG = "LifeHandlerProxy";
    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static PeriodLifeProxy sPeriodLifeProxy = null;
    /**
     * Current collection folder: null before init, "" when init found no leftover folder,
     * otherwise an absolute path under Rum.sUploadDirAbsolutePath.
     */
    private String dirPath = null;
    /**
     * Listeners run in the order added, on the thread that calls onPathChange or callOnTime; after
     * start that is the TimeHandler thread.
     */
    private ArrayList<PeriodLifeListener> lifeEventImplList = new ArrayList<>();
    /**
     * In seconds; it is multiplied by 1000 when scheduling message 2.
     */
    private int reFreshTime = 30;//刷新数据间隔
    /**
     * In seconds; it is multiplied by 1000, plus 1 ms, when scheduling message 3.
     */
    private int dirBuildTime = 30;//创建数据上传文件夹间隔
    /**
     * A zero-length array used only as the monitor that guards dirPath in createNewDir, getDirPath
     * and sendFileToUpload.
     */
    private byte[] lock = new byte[0];

    private PeriodLifeProxy() {

    }

    public static PeriodLifeProxy getInstance() {
        if (sPeriodLifeProxy == null) {
            sPeriodLifeProxy = new PeriodLifeProxy();
        }
        return sPeriodLifeProxy;
    }

    /**
     * Must run before start so that dirPath holds the leftover folder that start uploads; without
     * it dirPath is null and start's first zipAndUpload does nothing.
     */
    public void init() {
        EpiDataProxy.getInstance().init();
        ScenesProxy.getInstance().init();
        dirPath = getLastTimeDir();
    }

    public void start() {
        LogUtil.i("RUM", "PeriodLifeProxy [start] start");

        reFreshTime = ConfigProxy.sConfigData.getEpiProbeInterval();
        // Non-positive settings and Integer.MAX_VALUE fall back to 30 seconds; for example, an
        // interval of 0 gives a 30000 ms refresh.
        if (reFreshTime <= 0 || reFreshTime == Integer.MAX_VALUE) {
            reFreshTime = 30;
        }
        dirBuildTime = ConfigProxy.sConfigData.getEpiProbeTimesPerFile();
        if (dirBuildTime <= 0 || dirBuildTime == Integer.MAX_VALUE) {
            dirBuildTime = 30;
        }
        LogUtil.i("RUM", "PeriodLifeProxy [start] epi refresh =" + reFreshTime + "Dir refresh:" + dirBuildTime);
        // Passes the leftover folder before dirPath is overwritten below; the upload itself runs 5
        // s later.
        zipAndUpload(dirPath);
        //创建目录
        dirPath = createNewDir();

        NativeInterface.getInstance().setInfo("period_data_dir_path", dirPath);
        // At start, listeners get the newly created folder; on later rotations (case 3) they get
        // the folder just closed.
        onPathChange(dirPath, System.currentTimeMillis());
        callOnTime(System.currentTimeMillis());
        TimeHandler.getInstance().registerCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                long time = System.currentTimeMillis();
                switch (msg.what) {
                    case 2://数据刷新周期已到
                        LogUtil.i("RUM", "PeriodLifeProxy 刷新周期已到， 当前数据源："
                                + SrcData.getInstance().getSceneDataJson().toString());
                        callOnTime(time);
                        // Each handled message queues the next one, so the delay counts from when
                        // this one was handled and the cycle goes on indefinitely.
                        TimeHandler.getInstance().sendEmptyMessageDelayed(2, reFreshTime * 1000);
                        break;
                    case 3://创建数据上传文件夹周期已到
                        LogUtil.i("RUM", "PeriodLifeProxy 上传周期已到");
                        // Keeps the finished folder so it can still be reported and uploaded after
                        // dirPath moves on.
                        String oldDir = dirPath;
                        dirPath = createNewDir();
                        onPathChange(oldDir, time);
                        NativeInterface.getInstance().setInfo("period_data_dir_path", dirPath);
                        zipAndUpload(oldDir);
                        TimeHandler.getInstance().sendEmptyMessageDelayed(3, (dirBuildTime * 1000 + 1));
                        break;
                }
                return true;
            }
        });
        TimeHandler.getInstance().sendEmptyMessageDelayed(2, reFreshTime * 1000);
        // The extra 1 ms means that with equal intervals, such as 30 and 30, message 3 at 30001 ms
        // arrives just after message 2 at 30000 ms.
        TimeHandler.getInstance().sendEmptyMessageDelayed(3, (dirBuildTime * 1000 + 1));
    }

    private String getLastTimeDir() {
        File dirFile = new File(Rum.sUploadDirAbsolutePath + File.separator);
        // listFiles returns null when the folder is missing or unreadable, and the method then
        // returns "".
        File[] flist = dirFile.listFiles();
        if (flist != null) {
            // Sorts newest first by lastModified, so the first non-empty rum_context_ folder found
            // is the most recent one.
            Arrays.sort(flist, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified() - o2.lastModified() > 0) {
                        return -1;
                    } else if (o1.lastModified() == o2.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }

                public boolean equals(Object obj) {
                    return true;
                }
            });
            try {
                for (int i = 0; i < flist.length; i++) {
                    File file = flist[i];
                    if (file.isDirectory() && file.getName().startsWith("rum_context_")) {
                        if (file.listFiles() != null && file.listFiles().length > 0) {
                            LogUtil.i("RUM", "PeriodLifeProxy [clearAndZipLastTimeDir] 有遗留文件:" + file.getAbsolutePath());
                            return file.getAbsolutePath();
                        } else {
                            // Empty rum_context_ folders met before the match are deleted; folders
                            // older than the match are left alone.
                            file.delete();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 当需要上传文件时，复制文件到当前数据目录下，与epi数据等定时放在一起
     */
    public void sendFileToUpload(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            synchronized (lock) {
                // Before init: the folder that init picks up, or a new one.
                if (TextUtils.isEmpty(dirPath)) {
                    dirPath = getLastTimeDir();
                }
                if (TextUtils.isEmpty(dirPath)) {
                    // createNewDir assigns dirPath itself, so its return value is not needed;
                    // taking the same monitor again is allowed because Java monitors are
                    // reentrant.
                    createNewDir();
                }
                if (!TextUtils.isEmpty(dirPath)) {
                    // The copy lands in the folder being filled, so it is zipped with the rest
                    // when that folder is rotated out.
                    Util.copy(filePath, dirPath + "/" + file.getName(), true);
                    LogUtil.i("RUM", "PeriodLifeProxy [sendFileToUpload] copy file:" + filePath);
                }
            }
        }
    }

    private void zipAndUpload(String file) {
        Timer timer = new Timer();
        // Each call waits 5000 ms on its own Timer thread, so neither start nor the TimeHandler
        // thread blocks on zipping or uploading.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Lets the Timer's thread end once this, its only task, is done.
                timer.cancel();
                if (!TextUtils.isEmpty(file)) {
                    LogUtil.i("RUM", "PeriodLifeProxy [zipAndUpload] start===" + file);
                    // handleFile must come before zip so that the merged ftime data is in the
                    // archive and ftime_android.txt is already removed from the folder.
                    handleFile(file);
                    zip(file);
                    UploadProxy.getInstance().upload();
                }
            }
        }, 5000);
    }

    private String createNewDir() {
        LogUtil.i("RUM", "PeriodLifeProxy [createDir] start");
        synchronized (lock) {
            Random rand = new Random();
            int randNum = rand.nextInt(1000000000);// [0,1000000000)
            // For example, randNum 42 gives rum_context_000000042_ followed by the current
            // milliseconds; getLastTimeDir looks for this prefix.
            String dirName = "rum_context_" + String.format("%09d", randNum) + "_" + System.currentTimeMillis();
            dirPath = Rum.sUploadDirAbsolutePath + File.separator + dirName;
            LogUtil.i("RUM", "PeriodLifeProxy [createDir] dirPath=" + dirPath);
            if (!TextUtils.isEmpty(dirPath)) {
                File file = new File(dirPath);
                if (!file.exists()) {
                    LogUtil.i("RUM", "PeriodLifeProxy [createDir] 创建目录：" + dirPath);
                    file.mkdirs();
                }
            }
        }
        return dirPath;
    }

    public String getDirPath() {
        synchronized (lock) {
            return dirPath;
        }
    }

    public void zip(String file) {
        LogUtil.i("RUM", "PeriodLifeProxy [zip] start");
        ZipProxy.getInstance().zipContextFiles(file);//压缩zip
        LogUtil.i("RUM", "PeriodLifeProxy [zip] end");
    }

    /**
     * 把ftime_android.txt中的ftime数据写到 app.perf中
     */
    private void handleFile(String file) {
        LogUtil.i("RUM", "PeriodLifeProxy [handleFile] start");
        try {
            JSONObject epiInfoJson = null;
            String app = Util.file2Str(file, "app.perf");
            if (!TextUtils.isEmpty(app)) {
                epiInfoJson = new JSONObject(app);
                LogUtil.i("RUM", "PeriodLifeProxy [handleFile] epiInfoJson=" + epiInfoJson.toString());
                String ftime = Util.file2Str(file, "ftime_android.txt");
                if (!TextUtils.isEmpty(ftime)) {
                    // For example, the content "a,120,340" gives ftime [120,340]; the first entry
                    // is always dropped, so a single entry yields an empty array.
                    String[] ftimeArrays = ftime.split(",");
                    if (ftimeArrays != null && ftimeArrays.length > 0) {
                        //跳过第一项
                        JSONArray ftimeJsonArray = new JSONArray();
                        for (int i = 1; i < ftimeArrays.length; i++) {
                            // A non-integer entry throws NumberFormatException, which is caught
                            // below and leaves both files unchanged.
                            ftimeJsonArray.put(Integer.parseInt(ftimeArrays[i]));
                        }
                        epiInfoJson.put("ftime", ftimeJsonArray);
                        Util.str2File(epiInfoJson.toString(), file, "app.perf", true);
                        File ftimeFile = new File(file, "ftime_android.txt");
                        if (ftimeFile.exists()) {
                            // Removing the merged source file keeps it out of the zip created
                            // right after.
                            ftimeFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addLifeEventListener(PeriodLifeListener periodLifeListener) {
        if (periodLifeListener != null) {
            lifeEventImplList.add(periodLifeListener);
        }
    }

    public void onPathChange(String oldDir, long time) {
        for (int i = 0; i < lifeEventImplList.size(); i++) {
            lifeEventImplList.get(i).onPathChange(oldDir, time);
        }
    }

    public void callOnTime(long time) {
        for (int i = 0; i < lifeEventImplList.size(); i++) {
            lifeEventImplList.get(i).onFreshTime(time);
        }
    }
}
