package com.netease.rum.plugin;

/**
 * App lifecycle events, as the modules framework's applicationLifecycle module reports them.
 */
public interface AppLifeCallback {
    void onActivityCreate();

    void onActivityStart();

    void onActivityStop();

    void onActivityDestroy();

    void isAppForeground(boolean foreground);
}
