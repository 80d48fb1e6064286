package com.xiaomi.gamecenter.sdk.robust;

/**
 * Entry of the hot-patch hook: each proxied method asks here first and runs its own body only
 * when the answer is not supported.
 */
public class PatchProxy {
    private PatchProxy() {
    }

    public static PatchProxyResult proxy(Object[] args, Object thiz, ChangeQuickRedirect changeQuickRedirect,
            boolean isStatic, int methodId, Class[] paramTypes, Class returnType) {
        PatchProxyResult proxyResult = new PatchProxyResult();
        // No patch installed for the class: the method's body runs.
        if (changeQuickRedirect == null) {
            return proxyResult;
        }
        proxyResult.isSupported = true;
        proxyResult.result = changeQuickRedirect.accessDispatch(isStatic ? null : thiz, methodId, args);
        return proxyResult;
    }
}
