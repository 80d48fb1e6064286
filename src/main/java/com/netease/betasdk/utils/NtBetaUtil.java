/*
 * Static helpers the Beta SDK shares: MD5 as lower-case hex of strings and files, file size,
 * delete, mkdir and move under the app's files folder, a connectivity check, SharedPreferences
 * under one fixed name, and the game's versionName. Calls that need a Context use the current
 * Unity activity, so that activity has to exist when they run.
 */
package com.netease.betasdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.betasdk.NtBetaSdk;
import com.netease.betasdk.serverlist.NtServerList;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * File, hash, network, prefs and log helpers. The context is the activity the game runs in
 * (UnityPlayer.currentActivity), as for the game's other Java parts.
 */
public class NtBetaUtil {
    static final String PREFS_NAME = "NtBetaSdk";

    static Context context() {
        return UnityPlayer.currentActivity;
    }

    public static String md5(String str) {
        if (str == null) {
            return null;
        }
        try {
            // The text is hashed as UTF-8, which always gives 32 hex characters.
            return hex(MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the file cannot be read.
     */
    public static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is read in 64 KB chunks, so a large file is never held in memory all at
            // once.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xff turns a signed byte into 0 to 255, and %02x pads it to two digits. So
            // byte -1 gives "ff" and byte 10 gives "0a", never "-1" or "a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String getWritablePath() {
        return context().getFilesDir().getAbsolutePath();
    }

    /**
     * 0 for a missing file.
     */
    public static long getFileSize(String path) {
        // File.length() also returns 0 for a path it cannot read.
        return new File(path).length();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        // A folder that is already there counts as a success, and mkdirs also creates any missing
        // parent folders.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Replaces whatever is at the target; creates its folder first.
     */
    public static boolean moveFile(String from, String to) {
        File target = new File(to);
        File parent = target.getParentFile();
        // The rename cannot create folders, so the target's folder is made first, and a failure
        // there stops the move.
        if (parent != null && !createDir(parent.getPath())) {
            return false;
        }
        // Any existing target is removed before the rename. If there is no target, delete just
        // returns false, and that result is ignored.
        target.delete();
        return new File(from).renameTo(target);
    }

    public static boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no network when the manager is missing or when no network is active.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void ShowLog(String tag, String msg) {
        if (NtBetaSdk.ENABLE_LOG) {
            // The message is printed through the server-list logger, and only when the SDK's log
            // switch is on.
            NtServerList.ShowLog(tag, msg);
        }
    }

    public static SharedPreferences GetSharedPreferences() {
        return context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor GetSharedPreferencesEditor() {
        return GetSharedPreferences().edit();
    }

    /**
     * The game's versionName; "" when unknown.
     */
    public static String getVersionName() {
        try {
            Context ctx = context();
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
