/*
 * STAND-IN for the native library RUMPluginManager behind
 * com.netease.rum.nativeInterface.NativeInterface (the game's native lag / exit / memory module).
 * - setInfo*: kept in a key table (read back by the parts below).
 * - Lag monitor: a thread that, once started, checks every few ms how long ago the last frame
 *   came (frameCallback / frameCallbackLikeGame); past "lag_threshold" (microseconds) it calls
 *   NativeInterface.handleJankStackBackTrace(1, info) once per stall, at most "catch_limit" times.
 *   "lazy_interval" (s) delays the first check; sleep/wakeup and "cpu_high_lag_sleep" /
 *   "cpu_high_lag_stop" pause or stop it. With "ftime_enable", each frame time (ms) is appended
 *   to <period_data_dir_path>/ftime_android.txt (first item: the period's start, seconds).
 * - hookAppExit(folder): at a normal process exit (atexit) <folder>/app_exit.temp is written.
 * - Memory: this process's Pss/Swap from /proc/self/smaps_rollup (VmRSS/VmSwap from
 *   /proc/self/status when absent), the system's from /proc/meminfo, all in KB.
 * - testFunc(n): n rounds of busy work on the caller's thread between two frames (a made jank).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define NKEYS 64
static char keys[NKEYS][64], vals[NKEYS][512];
static int nkeys;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass nativeClass;
static jmethodID jankMethod;
static volatile int running, sleeping;
static volatile long long lastFrameUs, lastFtimeUs;
static pthread_t monitor;
static char exitPath[1024], ftimeDir[1024];

static long long nowUs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static void put(const char *k, const char *v) {
    pthread_mutex_lock(&mu);
    int i = 0;
    while (i < nkeys && strcmp(keys[i], k)) i++;
    if (i < NKEYS) {
        if (i == nkeys) nkeys++;
        snprintf(keys[i], sizeof keys[i], "%s", k);
        snprintf(vals[i], sizeof vals[i], "%s", v);
    }
    pthread_mutex_unlock(&mu);
}

static void get(const char *k, char *out, size_t n) {
    pthread_mutex_lock(&mu);
    out[0] = 0;
    for (int i = 0; i < nkeys; i++) if (!strcmp(keys[i], k)) snprintf(out, n, "%s", vals[i]);
    pthread_mutex_unlock(&mu);
}

static long long getL(const char *k, long long def) {
    char v[64];
    get(k, v, sizeof v);
    return v[0] ? atoll(v) : def;
}

static void putJ(JNIEnv *env, jstring k, const char *v) {
    const char *ck = (*env)->GetStringUTFChars(env, k, 0);
    put(ck, v);
    (*env)->ReleaseStringUTFChars(env, k, ck);
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_setInfo(JNIEnv *env, jobject o, jstring k, jstring v) {
    const char *cv = v ? (*env)->GetStringUTFChars(env, v, 0) : "";
    putJ(env, k, cv);
    if (v) (*env)->ReleaseStringUTFChars(env, v, cv);
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_setInfoL(JNIEnv *env, jobject o, jstring k, jint v) {
    char s[32];
    snprintf(s, sizeof s, "%d", v);
    putJ(env, k, s);
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_setInfoI(JNIEnv *env, jobject o, jstring k, jint v) {
    Java_com_netease_rum_nativeInterface_NativeInterface_setInfoL(env, o, k, v);
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_setInfoB(JNIEnv *env, jobject o, jstring k, jboolean v) {
    putJ(env, k, v ? "1" : "0");
    if (getL("cpu_high_lag_stop", 0)) running = 0;
    if (getL("cpu_high_lag_sleep", 0)) sleeping = 1;
}

static void frame(void) {
    long long now = nowUs(), last = lastFrameUs;
    lastFrameUs = now;
    if (!getL("ftime_enable", 0)) return;
    char dir[1024], path[1100];
    get("period_data_dir_path", dir, sizeof dir);
    if (!dir[0]) return;
    snprintf(path, sizeof path, "%s/ftime_android.txt", dir);
    FILE *f = fopen(path, "a");
    if (!f) return;
    if (strcmp(dir, ftimeDir) || ftell(f) == 0) {
        snprintf(ftimeDir, sizeof ftimeDir, "%s", dir);
        if (ftell(f) == 0) fprintf(f, "%ld", (long) time(NULL));
        last = 0;
    }
    if (last > 0) fprintf(f, ",%lld", (now - last) / 1000);
    fclose(f);
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_frameCallback(JNIEnv *env, jobject o) {
    frame();
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_frameCallbackLikeGame(JNIEnv *env, jobject o) {
    frame();
}

static int stalled(JNIEnv *env, int reported) {
    long long last = lastFrameUs, gap = nowUs() - last;
    if (last == 0 || gap <= getL("lag_threshold", 83000)) return 0;
    if (reported) return 1;
    char info[1024], scene[256], transid[128];
    get("scene", scene, sizeof scene);
    get("transid", transid, sizeof transid);
    snprintf(info, sizeof info, "{\"lag_ms\":%lld,\"scene\":\"%s\",\"transid\":\"%s\"}", gap / 1000, scene, transid);
    if (getL("open_log", 0)) fprintf(stderr, "RUMPluginManager jank %s\n", info);
    (*env)->CallStaticVoidMethod(env, nativeClass, jankMethod, 1, (*env)->NewStringUTF(env, info));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return 1;
}

static void *monitorLoop(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    usleep(getL("lazy_interval", 5) * 1000000LL);
    int inStall = 0, count = 0;
    while (running && count < getL("catch_limit", 20)) {
        if (!sleeping) {
            int s = stalled(env, inStall);
            if (s && !inStall) count++;
            inStall = s;
        }
        usleep(5000);
    }
    running = 0;
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_isJank(JNIEnv *env, jobject o) {
    stalled(env, 0);
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_startLagMonitor(JNIEnv *env, jobject o) {
    if (running) return;
    (*env)->GetJavaVM(env, &vm);
    if (!nativeClass) {
        nativeClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, o));
        jankMethod = (*env)->GetStaticMethodID(env, nativeClass, "handleJankStackBackTrace", "(ILjava/lang/String;)V");
    }
    put("cpu_high_lag_stop", "0");
    put("cpu_high_lag_sleep", "0");
    running = 1;
    sleeping = 0;
    pthread_create(&monitor, NULL, monitorLoop, NULL);
    pthread_detach(monitor);
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_stopLagMonitor(JNIEnv *env, jobject o) {
    running = 0;
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_sleepLagMonitor(JNIEnv *env, jobject o) {
    sleeping = 1;
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_wakeupLagMonitor(JNIEnv *env, jobject o) {
    put("cpu_high_lag_sleep", "0");
    sleeping = 0;
    lastFrameUs = nowUs();
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_testFunc(JNIEnv *env, jobject o, jlong n) {
    frame();
    volatile double x = 0;
    for (jlong i = 0; i < n; i++) for (int j = 0; j < 1000; j++) x += j * 0.5;
    frame();
}

static void onExit(void) {
    FILE *f = fopen(exitPath, "w");
    if (f) {
        fprintf(f, "%ld\n", (long) time(NULL));
        fclose(f);
    }
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_hookAppExit(JNIEnv *env, jclass c, jstring folder) {
    const char *p = (*env)->GetStringUTFChars(env, folder, 0);
    int first = !exitPath[0];
    snprintf(exitPath, sizeof exitPath, "%s/app_exit.temp", p);
    (*env)->ReleaseStringUTFChars(env, folder, p);
    if (first) atexit(onExit);
}

JNIEXPORT jboolean JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_tryAlloc(JNIEnv *env, jclass c, jint n) {
    char *p = n > 0 ? malloc(n) : NULL;
    if (!p) return JNI_FALSE;
    memset(p, 1, n);
    free(p);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_occupyMemory(JNIEnv *env, jclass c, jint mb) {
    char *p = mb > 0 ? malloc((size_t) mb << 20) : NULL;
    if (!p) return JNI_FALSE;
    memset(p, 1, (size_t) mb << 20); /* kept: the memory stays taken */
    return JNI_TRUE;
}

static long readKb(const char *path, const char *key) {
    FILE *f = fopen(path, "r");
    char line[256];
    long v = -1;
    size_t n = strlen(key);
    while (f && fgets(line, sizeof line, f)) {
        if (!strncmp(line, key, n) && line[n] == ':') { v = atol(line + n + 1); break; }
    }
    if (f) fclose(f);
    return v;
}

static long pss(void) {
    long v = readKb("/proc/self/smaps_rollup", "Pss");
    return v >= 0 ? v : readKb("/proc/self/status", "VmRSS");
}

JNIEXPORT void JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_getFullMemoryStatus(JNIEnv *env, jclass c, jintArray a) {
    long swap = readKb("/proc/self/smaps_rollup", "Swap");
    jint v[4] = {(jint) pss(), (jint) (swap >= 0 ? swap : readKb("/proc/self/status", "VmSwap")),
                 (jint) readKb("/proc/meminfo", "MemTotal"), (jint) readKb("/proc/meminfo", "MemAvailable")};
    jsize n = (*env)->GetArrayLength(env, a);
    (*env)->SetIntArrayRegion(env, a, 0, n < 4 ? n : 4, v);
}

JNIEXPORT jlong JNICALL Java_com_netease_rum_nativeInterface_NativeInterface_getPssMemory(JNIEnv *env, jclass c) {
    return pss();
}
