/*
 * Collects device and app facts from Android APIs and from files under /proc and /sys. init stores
 * the application context and reads the GL strings once. After that, most getters read live values
 * on each call. The exceptions are the GL strings and the smaps sums, which freshMeminfoBySmap
 * refreshes and the getSummary methods return. Failed reads give "", 0 or -1, not exceptions.
 */
package com.netease.rum.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Device and app facts for the base info and the periodic samples. Memory figures are in KB,
 * storage sizes in GB.
 */
public class Device {

    private static final Device sDevice = new Device();
    private Context mContext;
    /**
     * These stay "" until init; a failed GL probe leaves renderer and vendor at "".
     */
    private String mGlVersion = "", mGlRenderer = "", mGlVendor = "";
    /**
     * These hold the sums in KB from the last complete smaps pass, and are 0 before the first one.
     */
    private long mPss, mSwap, mNativeHeap, mJavaHeap, mVss;

    public static Device getInstance() {
        return sDevice;
    }

    public void init(Context context) {
        // The application context is kept, so no activity is held by this singleton.
        mContext = context.getApplicationContext();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The version from the configuration info is the fallback; the GL_VERSION string read
        // below replaces it when the probe works.
        mGlVersion = am.getDeviceConfigurationInfo().getGlEsVersion();
        // Renderer and vendor need a current GL context: a 1x1 off-screen one is made and dropped.
        try {
            EGLDisplay d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2];
            // eglInitialize writes the EGL major version into v[0] and the minor into v[1]. v is
            // then reused for the config count.
            EGL14.eglInitialize(d, v, 0, v, 1);
            EGLConfig[] cf = new EGLConfig[1];
            // This asks for at most one config that can render OpenGL ES 2.
            EGL14.eglChooseConfig(d, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, cf, 0, 1, v, 0);
            EGLContext c = EGL14.eglCreateContext(d, cf[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface s = EGL14.eglCreatePbufferSurface(d, cf[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(d, s, s, c);
            mGlRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
            mGlVendor = GLES20.glGetString(GLES20.GL_VENDOR);
            mGlVersion = GLES20.glGetString(GLES20.GL_VERSION);
            // The context is released before it is destroyed, so nothing stays current on this
            // thread.
            EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(d, s);
            EGL14.eglDestroyContext(d, c);
        } catch (Throwable t) {
            LogUtil.i("RUM", "Device [init] no GL: " + t);
        }
    }

    public String getBundleVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public String getBundleIdentifier() {
        return mContext.getPackageName();
    }

    private String meta(String key) {
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns number meta-data into text, such as 2 into "2". A missing key
            // or a missing meta-data bundle gives "".
            return ai.metaData == null || ai.metaData.get(key) == null ? "" : String.valueOf(ai.metaData.get(key));
        } catch (Exception e) {
            return "";
        }
    }

    public String getChannel() {
        return meta("channel");
    }

    public String getBaseVersion() {
        return meta("base_version");
    }

    public String getChannelVersion() {
        return meta("unisdk_version");
    }

    public int getNumberOfCPUCores() {
        // Only cpu0, cpu1 and so on are counted, not cpufreq or cpuidle, so cpu0 to cpu7 give 8,
        // whether online or not.
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        // availableProcessors is used only when the folder cannot be listed or has no cpuN
        // entries.
        return cpus == null || cpus.length == 0 ? Runtime.getRuntime().availableProcessors() : cpus.length;
    }

    public String getCPUType() {
        // The first supported ABI is the primary one, and CPU_ABI is read only if that list is
        // empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public long getCPUFreqKHz() {
        // The file holds kHz on one line, and it gives 0 when it cannot be read.
        return readLong("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    public String getPlatform() {
        return Build.HARDWARE;
    }

    /** The "Hardware" (Arm) or "vendor_id" (x86) line of /proc/cpuinfo. */
    public String getCpuHardware() {
        String v = procField("/proc/cpuinfo", "Hardware");
        return v.isEmpty() ? procField("/proc/cpuinfo", "vendor_id") : v;
    }

    public String getScreenResolution() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /** Total RAM in MB. */
    public long getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // totalMem is in bytes, so 4294967296 gives 4096 MB. The fallback line MemTotal is in KB,
        // hence one division less.
        return mi.totalMem > 0 ? mi.totalMem / 1024 / 1024 : readKb("/proc/meminfo", "MemTotal") / 1024;
    }

    public boolean isRooted() {
        for (String p : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"}) {
            // Any one of the listed su paths is enough.
            if (new File(p).exists()) return true;
        }
        // A build signed with test keys also counts.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public String getGlVersion() {
        return mGlVersion;
    }

    public String getGlRenderer() {
        return mGlRenderer;
    }

    public String getGlVendor() {
        return mGlVendor;
    }

    public double getTotalSize() {
        // MEDIA_MOUNTED is passed as the state, so the internal data volume is always measured.
        return getTotalSize(new StatFs(Environment.getDataDirectory().getPath()), Environment.MEDIA_MOUNTED, false);
    }

    public double getAvailableSize() {
        return getAvailableSize(new StatFs(Environment.getDataDirectory().getPath()), Environment.MEDIA_MOUNTED, false);
    }

    /** Size of the volume in GB (in MB when inMB), 0 when it is not mounted. */
    public double getTotalSize(StatFs stat, String state, boolean inMB) {
        // Any state other than MEDIA_MOUNTED gives 0 without reading the StatFs.
        return Environment.MEDIA_MOUNTED.equals(state) ? scale(stat.getTotalBytes(), inMB) : 0;
    }

    public double getAvailableSize(StatFs stat, String state, boolean inMB) {
        return Environment.MEDIA_MOUNTED.equals(state) ? scale(stat.getAvailableBytes(), inMB) : 0;
    }

    private static double scale(long bytes, boolean inMB) {
        // For example, 68719476736 bytes is 65536 MB, which is 64.0 GB.
        return bytes / 1024.0 / 1024.0 / (inMB ? 1 : 1024.0);
    }

    public boolean isContainSD() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** This process's CPU share since the previous reading (it also sets the first baseline). */
    public float getProcessCpuRate() {
        return CpuUtil.getCpuUsage();
    }

    /** Sums Size (VSS), Pss and Swap over this process's mappings in /proc/self/smaps. */
    public void freshMeminfoBySmap() {
        long pss = 0, swap = 0, nat = 0, java = 0, vss = 0;
        String name = "";
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/smaps"))) {
            for (String line; (line = br.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                // An address-range line starts each mapping. Its sixth field is the path or label,
                // and anonymous mappings without one reset the name to "".
                if (f[0].matches("[0-9a-f]+-[0-9a-f]+")) {
                    name = f.length > 5 ? f[5] : "";
                } else if (f[0].equals("Size:")) {
                    // Size, Swap and Pss lines give their value in kB in the second field, and
                    // each one is added to the current mapping's totals.
                    vss += Long.parseLong(f[1]);
                } else if (f[0].equals("Swap:")) {
                    swap += Long.parseLong(f[1]);
                } else if (f[0].equals("Pss:")) {
                    long kb = Long.parseLong(f[1]);
                    pss += kb;
                    // Pss of [heap] and of the libc_malloc or scudo anonymous mappings counts as
                    // native heap. Mappings named dalvik- count as Java heap.
                    if (name.equals("[heap]") || name.startsWith("[anon:libc_malloc") || name.startsWith("[anon:scudo")) nat += kb;
                    if (name.contains("dalvik-")) java += kb;
                }
            }
        } catch (Exception e) {
            LogUtil.w("RUM", "Device [freshMeminfoBySmap] " + e);
            // On any read or parse error the method returns before the assignments, so the
            // previous sums stay as they were.
            return;
        }
        mPss = pss;
        mSwap = swap;
        mNativeHeap = nat;
        mJavaHeap = java;
        mVss = vss;
    }

    public long getSummaryTotalPss() {
        return mPss;
    }

    public long getSummaryTotalSwap() {
        return mSwap;
    }

    public long getSummaryNativeHeap() {
        return mNativeHeap;
    }

    public long getSummaryJavaHeap() {
        return mJavaHeap;
    }

    public long getSummaryTotalVss() {
        return mVss;
    }

    /** CPU temperature in degrees C from the first thermal zone, else the battery's. */
    public double getTemperature() {
        long t = readLong("/sys/class/thermal/thermal_zone0/temp");
        // Thermal zones report millidegrees, so 45000 gives 45.0. 0 means the file could not be
        // read, and then the battery is used.
        if (t > 0) return t / 1000.0;
        Intent b = battery();
        // The battery extra is in tenths of a degree, so 312 gives 31.2. With no battery intent
        // the result is 0.
        return b == null ? 0 : b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
    }

    /** Battery charge as a fraction (0.8 = 80%), -1 when unknown. */
    public double getBatteryLevelInfo() {
        Intent b = battery();
        int level = b == null ? -1 : b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b == null ? -1 : b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 80 with scale 100 gives 0.8. A missing level or a scale of 0 or less
        // gives -1.
        return level < 0 || scale <= 0 ? -1 : (double) level / scale;
    }

    public boolean getBatteryIsCharge() {
        Intent b = battery();
        // Any non-zero plugged value counts as charging: AC, USB or wireless.
        return b != null && b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private Intent battery() {
        // Registering a null receiver only returns the last sticky battery intent. Nothing is left
        // registered.
        return mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public long getTxBytes() {
        // This is TrafficStats' byte counter for this app's uid, and UNSUPPORTED (-1) where the
        // device does not track it.
        return TrafficStats.getUidTxBytes(android.os.Process.myUid());
    }

    public long getRxBytes() {
        return TrafficStats.getUidRxBytes(android.os.Process.myUid());
    }

    public String getNetType() {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "none";
        // Wi-Fi gives "wifi"; any other type gives its lower-case name, such as "MOBILE" giving
        // "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : String.valueOf(info.getTypeName()).toLowerCase();
    }

    /** 64 when this process runs 64-bit code, else 32. */
    public int getArchType(Context context) {
        // The context argument is not used.
        return android.os.Process.is64Bit() ? 64 : 32;
    }

    private static long readLong(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            // Only the first line is parsed. A missing file, an empty file or text that is not a
            // number all give 0.
            return Long.parseLong(br.readLine().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String procField(String path, String key) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            for (String line; (line = br.readLine()) != null; ) {
                // The first line that begins with key wins, and the text after its colon is
                // trimmed, so "MemTotal:   3854420 kB" gives "3854420 kB".
                if (line.startsWith(key)) return line.substring(line.indexOf(':') + 1).trim();
            }
        } catch (Exception e) {
            LogUtil.w("RUM", "Device [procField] " + e);
        }
        return "";
    }

    private static long readKb(String path, String key) {
        String v = procField(path, key);
        // Only the leading number is kept, so "3854420 kB" gives 3854420. A missing field gives 0.
        return v.isEmpty() ? 0 : Long.parseLong(v.split("\\s+")[0]);
    }
}
