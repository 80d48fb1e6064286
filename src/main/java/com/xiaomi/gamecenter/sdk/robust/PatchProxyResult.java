package com.xiaomi.gamecenter.sdk.robust;

/**
 * Whether a hot patch handled a proxied call, and the value it returned.
 */
public class PatchProxyResult {
    public boolean isSupported = false;
    public Object result;
}
