/*
 * Collects static helpers for the RUM module: writing and reading text files, copying files or
 * directory trees under a size cap that keeps the head and tail of large files, reading an integer
 * or an asset, drawing a random number, checking Wi-Fi, and loading device identifiers and debug
 * settings. Most methods catch their own exceptions and signal failure with false, an empty or
 * null string, or a default value. getUniqueData fills static GlobalParams fields, and
 * readDebugConfig pushes settings to NativeInterface. copyZipFileToSD and readDebugConfig read the
 * static Rum.sContext, which readDebugConfig checks for null and copyZipFileToSD does not.
 */
package com.netease.rum.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Random;

import org.json.JSONObject;

/**
 * Holds no instance state; every helper is static, and the private constructor leaves getInstance
 * as the only way to obtain an object.
 */
public class Util {

    private static final String TAG = "Util";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Util sUtil = null;

    private Util() {
    }

    /**
     * Returns the shared instance, creating it lazily on the first call; since all helpers are
     * static, callers can also use the class name directly.
     */
    public static Util getInstance() {
        if (sUtil == null) {
            sUtil = new Util();
        }
        return sUtil;
    }

    /**
     * Overwrites fileName inside fileDirPath with the UTF-8 bytes of content, creating the
     * directory chain first. Returns false for a null or empty argument, when the directory cannot
     * be made, or on any exception; unlike the four-argument overload it neither appends nor adds
     * a line ending.
     */
    public static boolean str2File(String content, String fileDirPath, String fileName) {
        LogUtil.i("RUM", "CUtil [str2File] start");
        boolean ret = false;
        if (!TextUtils.isEmpty(content)
                && !TextUtils.isEmpty(fileName)
                && !TextUtils.isEmpty(fileDirPath)) {
            LogUtil.i("RUM", "CUtil [str2File] start fileDirPath=" + fileDirPath + ", fileName=" + fileName);
            try {
                // Encoding first means an encoding failure is caught below before any directory or
                // file is touched.
                byte[] data = content.getBytes("UTF-8");
                BufferedOutputStream bos = null;
                try {
                    File fileDir = new File(fileDirPath);
                    if (!fileDir.exists()) {
                        // mkdirs also creates missing parents; its result is ignored because the
                        // exists check below decides what happens next.
                        fileDir.mkdirs();
                    }
                    if (fileDir.exists()) {
                        File file = new File(fileDir.getAbsolutePath(), fileName);
                        if (!file.exists()) {
                            file.delete();
                            file.createNewFile();
                        }
                        if (file.exists()) {
                            // Opened without append, so any earlier content of the file is
                            // replaced.
                            FileOutputStream fos = new FileOutputStream(file);
                            bos = new BufferedOutputStream(fos);
                            bos.write(data);
                        } else {
                            LogUtil.i("RUM", "CUtil [str2File] file does not exist");
                        }
                    } else {
                        LogUtil.i("RUM", "CUtil [str2File] directory does not exist");
                    }
                } finally {
                    // Closing the buffered stream flushes the data to disk; a failure here
                    // propagates to the outer catch and the method returns false.
                    if (bos != null) {
                        bos.close();
                    }
                }
                // Only a file that was opened and written counts as success.
                ret = bos != null;
            } catch (Exception e) {
                LogUtil.i("RUM", "CUtil [str2File] Exception=" + e);
                ret = false;
            }
        } else {
            LogUtil.i("RUM", "CUtil [str2File] param error");
            ret = false;
        }
        return ret;
    }

    /**
     * 将字符串写入到文本文件中
     */
    public static boolean str2File(String strcontent, String filePath, String fileName, boolean delFlag) {
        // Appends strcontent plus CR LF to the file, so repeated calls build one line per call.
        // With delFlag true an existing file is deleted first, giving a fresh file that holds just
        // this line. Example: two calls with delFlag false and contents a and b leave a, CR LF, b,
        // CR LF in the file.
        LogUtil.i("RUM", "Util [str2File] start");
        boolean ret = false;
        BufferedWriter output = null;

        if (!TextUtils.isEmpty(strcontent)
                && !TextUtils.isEmpty(fileName)
                && !TextUtils.isEmpty(filePath)) {
            LogUtil.i("RUM", "Util [str2File] start fileDirPath=" + filePath + ", fileName=" + fileName + ", isNew=" + delFlag);
            try {
                File fileDir = new File(filePath);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                if (!fileDir.exists()) {
                    LogUtil.i("RUM", "Util [str2File] directory does not exist");
                    ret = false;
                } else {
                    File file = new File(fileDir.getAbsolutePath(), fileName);
                    if (file.exists() && delFlag) {
                        file.delete();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    if (!file.exists()) {
                        LogUtil.i("RUM", "Util [str2File] file does not exist");
                        ret = false;
                    } else {
                        // The writer uses the platform default charset, while the three-argument
                        // overload always encodes UTF-8.
                        output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                        output.write(strcontent + "\r\n");
                        // ret is set before the finally block flushes; a flush or close failure
                        // there is only logged, so the method still returns true.
                        ret = true;
                    }
                }
            } catch (Exception e) {
                LogUtil.i("RUM", "Util [str2File] Exception=" + e);
                ret = false;
            } finally {
                if (output != null) {
                    try {
                        output.flush();
                        output.close();
                    } catch (IOException ex) {
                        LogUtil.w("RUM", "Util [str2File] config=" + ex.toString());
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            LogUtil.i("RUM", "Util [str2File] param error");
            ret = false;
        }
        return ret;
    }

    //读取文件转化为字符串
    public static String file2Str(String filePath, String fileName) {
        // Returns the file's lines joined with no separator, since readLine strips line endings;
        // for example a file holding a, CR LF, b, CR LF comes back as ab. An empty argument or a
        // missing file gives an empty string, a read error gives whatever was read so far, and a
        // failure while closing gives null.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {
            File file = new File(filePath, fileName);
            if (!file.exists()) {
                LogUtil.i("RUM", "Util [file2Str] file is not exists");
                return "";
            }
            StringBuilder result = new StringBuilder();
            BufferedReader reader = null;
            InputStream is = null;
            try {
                is = new FileInputStream(new File(filePath, fileName));
                // InputStreamReader without a charset decodes with the platform default.
                reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.w("RUM", "Util [file2Str] Exception =" + e.toString());
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    LogUtil.i("RUM", "Util [file2Str] Exception=" + e);
                    return null;
                }
            }
            return result.toString();
        } else {
            LogUtil.i("RUM", "Util [file2Str] param error");
            return "";
        }
    }

    /**
     * 生成指定位数的随机数
     */
    public static int createRandom(int n) {
        // Draws uniformly from 0 up to but not including 10 to the power n, so n = 3 gives a value
        // in 0..999 and leading zeros are not kept. n = 0 makes the bound 1 and the result always
        // 0; a negative n casts the fraction to a bound of 0, nextInt throws, and 0 is returned;
        // from n = 10 upward the double exceeds int range and the cast clamps the bound to
        // Integer.MAX_VALUE.
        LogUtil.i("RUM", "Util [createRandom] start");
        LogUtil.i("RUM", "Util [createRandom] n=" + n);

        int random;
        try {
            Random rand = new Random();
            random = rand.nextInt((int) Math.pow(10, n));
        } catch (Exception err) {
            random = 0;
            LogUtil.i("RUM", "Util [createRandom] Exception=" + err.toString());
            err.printStackTrace();
        }
        return random;
    }

    /**
     * 读取文件中的整数
     */
    public static int readFile(String path, int defaultValue) {
        // Parses the first line of the file at path as a base-10 int. A missing file, an empty
        // file (readLine returns null), extra characters such as surrounding spaces, or a value
        // beyond int range all fall into the catch and give defaultValue; for example a first line
        // of 42 returns 42, while 42 followed by a space returns defaultValue.
        LogUtil.i("RUM", "Util [readFile] start");
        int i;
        // try-with-resources closes the reader on every path, including a parse failure.
        try (BufferedReader bis = new BufferedReader(new FileReader(path))) {
            i = Integer.parseInt(bis.readLine(), 10);
            LogUtil.i("RUM", "Util [readFile] i" + i);
        } catch (Exception e) {
            LogUtil.w("RUM", "Util [readFile] Exception" + e.toString());
            e.printStackTrace();
            i = defaultValue;
        }
        return i;
    }

    /**
     * Returns an asset's text, or null for a null context, an empty name or any read error.
     */
    public static String getAssetFileContent(Context context, String fileName) {
        LogUtil.i("RUM", "Util [getAssetFile] start");
        if (context == null || TextUtils.isEmpty(fileName)) {
            LogUtil.w("RUM", "Util [getAssetFile] params error");
            return null;
        }
        String content = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read call; the bytes are
            // then decoded with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            content = new String(buffer);
        } catch (Exception e) {
            LogUtil.w("RUM", "Util [getAssetFile] Exception=" + e.toString());
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 实例化SDK,获取一些全局参数
     */
    public static void getUniqueData(Context context) {
        // Initialises ModulesManager with the context, then asks its deviceInfo function for three
        // values in turn and stores each one in a static GlobalParams field.
        LogUtil.i("RUM", "Util [getUniqueData] start");
        if (context == null) {
            LogUtil.w(TAG, "Util [getUniqueData] context error");
            return;
        }
        ModulesManager mm = ModulesManager.getInst();
        mm.init(context);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodId", "getImei");
            // One JSONObject is reused; each put replaces methodId, so each request carries only
            // the method named at that step.
            GlobalParams.imei = ModulesManager.getInst().extendFunc("rum", "deviceInfo", jsonObject.toString());
            LogUtil.i("RUM", "Util [getUniqueData] imei=" + GlobalParams.imei);
            jsonObject.put("methodId", "getTransId");
            GlobalParams.transid = ModulesManager.getInst().extendFunc("rum", "deviceInfo", jsonObject.toString());
            LogUtil.i("RUM", "Util [getUniqueData] transId=" + GlobalParams.transid);
            jsonObject.put("methodId", "getUnisdkDeviceId");
            GlobalParams.unisdkDeviceId = ModulesManager.getInst().extendFunc("rum", "deviceInfo", jsonObject.toString());
            LogUtil.i("RUM", "Util [getUniqueData] unisdkDeviceId=" + GlobalParams.unisdkDeviceId);
        } catch (Exception e) {
            // An exception stops the sequence: fields assigned before it keep their new values,
            // and later ones keep whatever they held before.
            e.printStackTrace();
            LogUtil.w("RUM", "Util [getUniqueData] Exception=" + e.toString());
        }
    }

    /**
     * Delegates with fileLimitSize 0, which the four-argument overload treats as its 6 MiB
     * default.
     */
    public static boolean copy(String copyPath, String newPath, boolean deleteSource) {
        return copy(copyPath, newPath, 0L, deleteSource);
    }

    /**
     * Copies a file or a whole directory tree from copyPath to newPath and returns whether the
     * copy succeeded; a missing source, or a path that is neither a file nor a directory, returns
     * false.
     */
    public static boolean copy(String copyPath, String newPath, long fileLimitSize, boolean deleteSource) {
        boolean bRet = false;
        try {
            File file = new File(copyPath);
            LogUtil.i("RUM", "Util [copy] src file path = " + file.getAbsolutePath() + ", copyPath=" + newPath);
            if (!file.exists()) {
                LogUtil.i("RUM", "Util [copy] src file is not exist");
                return false;
            }
            // A directory is copied entry by entry with the same limit and deleteSource, so every
            // file is limited on its own.
            if (file.isDirectory()) {
                // An empty directory never enters the loop, so the result is false and the
                // destination directory is not created.
                File[] filelist = file.listFiles();
                for (int i = 0; i < filelist.length; i++) {
                    String temp_copy_path = copyPath + File.separator + filelist[i].getName();
                    String temp_new_path = newPath + File.separator + filelist[i].getName();
                    File temppath = new File(newPath);
                    if (!temppath.exists()) {
                        // mkdir makes only the last path level; deeper levels appear as the
                        // recursion reaches them, because each nested call for a non-empty
                        // subdirectory creates its own newPath first.
                        temppath.mkdir();
                    }
                    // the result of the last entry is returned
                    bRet = copy(temp_copy_path, temp_new_path, fileLimitSize, deleteSource);
                }
                return bRet;
            } else if (file.isFile()) {
                byte[] buffer = new byte[1024];
                //判断当前文件copy到的路径否存在
                File newFile = new File(newPath);
                if (!newFile.exists()) {
                    LogUtil.i("RUM", "Util [createNewFile] start, " + newFile.exists());
                    // The destination is created empty before the copy; its parent directory must
                    // already exist, otherwise this throws and the outer catch returns false.
                    newFile.createNewFile();
                    LogUtil.i("RUM", "Util [createNewFile] finish, " + newFile.exists() + ", newFile=" + newFile.getAbsolutePath());
                }
                InputStream is = null;
                FileOutputStream fos = null;
                RandomAccessFile accessFile = null;
                try {
                    long file_all_size = file.length();
                    long file_limit_size = fileLimitSize;
                    // A limit of 0 selects the default of 6 MiB (6291456 bytes).
                    if (fileLimitSize == 0) {
                        file_limit_size = 6 * 1024 * 1024;
                    }
                    LogUtil.i("RUM", "Util [copy] file_all_size=" + file_all_size + ", file_limit_size=" + file_limit_size);
                    // Files strictly smaller than the limit are copied whole; files at or above it
                    // get only a head and a tail.
                    if (file_all_size < file_limit_size) {
                        LogUtil.i("RUM", "Util [copy] need to copy all file");
                        is = new FileInputStream(new File(copyPath));
                        fos = new FileOutputStream(new File(newPath));
                        int len = 0;
                        while ((len = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } else {
                        LogUtil.i("RUM", "Util [copy] need to copy partial file");
                        // One sixth of the limit is kept from the start and five sixths from the
                        // end. With the 6 MiB default and a 10 MiB file, the head is 1 MiB, the
                        // tail is 5 MiB and tail_position is 5 MiB, so the copy is 6 MiB and the
                        // middle 4 MiB are dropped. A file exactly 6 MiB long gets a head of 0..1
                        // MiB and a tail of 1..6 MiB, which together are the whole file.
                        long start_limit_size = file_limit_size / 6;
                        long end_limit_size = file_limit_size - start_limit_size;
                        long tail_position = file_all_size - end_limit_size;

                        LogUtil.i("RUM", "1111 start_limit_size=" + start_limit_size + ", end_limit_size=" + end_limit_size + ", file_limit_size=" + file_limit_size + ", file_all_size=" + file_all_size + ", tail_position=" + tail_position);
                        String mode = "rwd";// 文件的打开方式是rwd，r：read，w：write，d：数据同步，更新文件的内容和所在
                        long filepointer = 0;
                        accessFile = new RandomAccessFile(copyPath, mode);
                        accessFile.seek(0);
                        fos = new FileOutputStream(new File(newPath));
                        int len = 0;
                        while ((len = accessFile.read(buffer)) > 0) {
                            // The check runs before each write, so the head can overrun
                            // start_limit_size by up to one buffer; with full 1024-byte reads and
                            // the default limit it stops at exactly 1048576 bytes. The chunk read
                            // when the loop breaks is not written, and the seek below moves on
                            // regardless.
                            if (filepointer < start_limit_size) {
                                filepointer += len;
                                fos.write(buffer, 0, len);
                            } else {
                                break;
                            }
                        }
                        // Jumps to file_all_size minus end_limit_size and copies from there to the
                        // end of the file.
                        accessFile.seek(tail_position);
                        File file2 = new File(newPath);
                        while ((len = accessFile.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        LogUtil.i("RUM", "Util [copy] current file size2 =" + file2.length());
                    }
                    bRet = true;
                } catch (Exception ex) {
                    bRet = false;
                    LogUtil.i("RUM", "Util [copy] Exception1 =" + ex);
                } finally {
                    // Streams are closed here, before any delete of the source; a close failure
                    // jumps to the outer catch, which leaves the source in place and returns the
                    // bRet already set.
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    if (accessFile != null) {
                        accessFile.close();
                    }
                }
                // With deleteSource set, the source is removed once the copy has succeeded.
                if (bRet && file.exists() && deleteSource) {
                    //删除掉旧的文件
                    file.delete();
                }
                LogUtil.i("RUM", "Util [createNewFile] newFile exist = " + newFile.exists() + ", size=" + newFile.length());
            } else {
                LogUtil.i("RUM", "Util [copy] error fileName");
                return false;
            }
        } catch (Exception e) {
            LogUtil.i("RUM", "Util [copy] , copyPath=" + newPath + ", Exception2 =" + e);
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * True only when an active network exists, is connected and is of Wi-Fi type; a null context
     * throws inside the try and yields false.
     */
    public static boolean isConnectedWifi(Context context) {
        boolean ret = false;
        try {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMan != null) {
                NetworkInfo info = conMan.getActiveNetworkInfo();
                if (info != null) {
                    ret = info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
                    LogUtil.i("RUM", "Utils [isConnectedWifi] connected=" + info.isConnected() + ", type=" + info.getType());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w("RUM", "Utils [isConnectedWifi] Exception=" + e.toString());
        }
        return ret;
    }

    public static void copyZipFileToSD(File file) {
        // getExternalFilesDir is dereferenced directly, so this needs Rum.sContext to be set and
        // external storage to be available.
        String path = Rum.sContext.getExternalFilesDir(null).getAbsolutePath();
        String copyZipToSdTagFileName = "copy_zip_debug_log";
        String copyZipToSdTagFilePath = path + File.separator + "ntUniSDK" + File.separator + "base" + File.separator + copyZipToSdTagFileName;
        File copyZipToSdTagFile = new File(copyZipToSdTagFilePath);
        // Copying happens only when the copy_zip_debug_log marker file exists in ntUniSDK/base.
        // The source is kept, because deleteSource is false, and the default 6 MiB limit applies.
        if (copyZipToSdTagFile.exists()) {
            LogUtil.i("RUM", "FileRequest [copyZipFileToSD] copyZipToSdTagFile exist");
            String copyPath = file.getAbsolutePath();
            // The destination keeps the source's file name next to the marker file, so an earlier
            // copy with that name is overwritten.
            String newFilePath = path + File.separator + "ntUniSDK" + File.separator + "base" + File.separator + "/" + file.getName();
            boolean result = copy(copyPath, newFilePath, false);
            LogUtil.i("RUM", "FileRequest [copyZipFileToSD] result=" + result);
        }
    }

    /**
     * Loads switches for the native layer from the text file debug_config in ntUniSDK/base under
     * the app's external files directory, and passes each recognised key to NativeInterface.
     */
    public static void readDebugConfig() {
        try {
            Log.i("RUM", "FileRequest [readDebugConfig] start");
            // Proceeds when external storage is mounted or is built in and not removable.
            boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
            if (result) {
                if (Rum.sContext != null) {
                    String path = Rum.sContext.getExternalFilesDir(null).getAbsolutePath();
                    String fileDirPath = path + File.separator + "ntUniSDK" + File.separator + "base";
                    String fileName = "debug_config";
                    String info = file2Str(fileDirPath, fileName);
                    JSONObject jsonObject = null;
                    JSONObject infoJson = null;
                    // A missing or empty file falls back to defaults that enable every switch and
                    // set native_stack_catch_size to 512; lag_interval and sleep_time have no
                    // default and are sent only when the file names them.
                    if (TextUtils.isEmpty(info)) {
                        //默认开
                        jsonObject = new JSONObject();
                        jsonObject.put("rum_enable", true);
                        jsonObject.put("signal_handle_enable", true);
                        jsonObject.put("script_stack_handle_enable", true);
                        jsonObject.put("native_stack_handle_enable", true);
                        jsonObject.put("native_stack_catch_size", 512);
                        jsonObject.put("handle_lag_enable", true);
                        jsonObject.put("frame_time_to_file_enbale", true);
                        jsonObject.put("native_stack_handle_fill_stack_enbale", true);
                        jsonObject.put("native_stack_handle_storage_stack_enbale", true);
                        //默认
                        info = jsonObject.toString();
                    }
                    if (!TextUtils.isEmpty(info)) {
                        // The file must hold one JSON object, whose lines file2Str has already
                        // joined. A parse error, or a value that getBoolean or getInt cannot
                        // convert, aborts the method in the outer catch with the settings already
                        // sent left in place; for example a bad handle_lag_enable still lets
                        // rum_enable through but stops sleep_time.
                        infoJson = new JSONObject(info);
                        Log.i("RUM", "FileRequest [readDebugConfig] infoJson=" + infoJson.toString());
                        // Each key is checked with has, so a key missing from the file sends
                        // nothing for that setting.
                        if (infoJson.has("rum_enable")) {
                            boolean rum_enable = infoJson.getBoolean("rum_enable");
                            NativeInterface.getInstance().setInfoB("rum_enable", rum_enable);
                        }

                        if (infoJson.has("signal_handle_enable")) {
                            boolean signal_handle_enable = infoJson.getBoolean("signal_handle_enable");
                            NativeInterface.getInstance().setInfoB("signal_handle_enable", signal_handle_enable);
                        }
                        if (infoJson.has("lag_interval")) {
                            int lag_interval = infoJson.getInt("lag_interval");
                            // The file value is multiplied by 1000 before sending, so 3 becomes
                            // 3000.
                            NativeInterface.getInstance().setInfoL("lag_interval", lag_interval * 1000);
                        }
                        if (infoJson.has("script_stack_handle_enable")) {
                            boolean script_stack_handle_enable = infoJson.getBoolean("script_stack_handle_enable");
                            NativeInterface.getInstance().setInfoB("script_stack_handle_enable", script_stack_handle_enable);
                        }
                        if (infoJson.has("native_stack_handle_enable")) {
                            boolean native_stack_handle_enable = infoJson.getBoolean("native_stack_handle_enable");
                            NativeInterface.getInstance().setInfoB("native_stack_handle_enable", native_stack_handle_enable);
                        }
                        if (infoJson.has("native_stack_catch_size")) {
                            int native_stack_catch_size = infoJson.getInt("native_stack_catch_size");
                            // Passed unscaled, unlike lag_interval.
                            NativeInterface.getInstance().setInfoL("native_stack_catch_size", native_stack_catch_size);
                        }
                        if (infoJson.has("handle_lag_enable")) {
                            boolean handle_lag_enable = infoJson.getBoolean("handle_lag_enable");
                            NativeInterface.getInstance().setInfoB("handle_lag_enable", handle_lag_enable);
                        }
                        if (infoJson.has("sleep_time")) {
                            int sleep_time = infoJson.getInt("sleep_time");
                            // Passed unscaled through the int setter.
                            NativeInterface.getInstance().setInfoI("sleep_time", sleep_time);
                        }
                        if (infoJson.has("frame_time_to_file_enbale")) {
                            boolean frame_time_to_file_enbale = infoJson.getBoolean("frame_time_to_file_enbale");
                            NativeInterface.getInstance().setInfoB("frame_time_to_file_enbale", frame_time_to_file_enbale);
                        }
                        if (infoJson.has("native_stack_handle_fill_stack_enbale")) {
                            boolean native_stack_handle_fill_stack_enbale = infoJson.getBoolean("native_stack_handle_fill_stack_enbale");
                            NativeInterface.getInstance().setInfoB("native_stack_handle_fill_stack_enbale", native_stack_handle_fill_stack_enbale);
                        }
                        if (infoJson.has("native_stack_handle_storage_stack_enbale")) {
                            boolean native_stack_handle_storage_stack_enbale = infoJson.getBoolean("native_stack_handle_storage_stack_enbale");
                            NativeInterface.getInstance().setInfoB("native_stack_handle_storage_stack_enbale", native_stack_handle_storage_stack_enbale);
                        }
                    } else {
                        Log.i("RUM", "FileRequest [readDebugConfig] 文件不存在");
                    }
                }
            }
        } catch (Exception e) {
            Log.i("RUM", "FileRequest [readDebugConfig] Exception=" + e.toString());
            e.printStackTrace();
        }
    }
}
