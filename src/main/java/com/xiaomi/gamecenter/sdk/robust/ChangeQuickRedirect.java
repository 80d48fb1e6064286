package com.xiaomi.gamecenter.sdk.robust;

/**
 * A hot patch installed for one class (in its static changeQuickRedirect field). While installed,
 * it answers every proxied method of that class in place of the method's body.
 */
public interface ChangeQuickRedirect {
    /**
     * Runs the patched method and returns its result (null for a void method).
     */
    Object accessDispatch(Object thiz, int methodId, Object[] args);
}
