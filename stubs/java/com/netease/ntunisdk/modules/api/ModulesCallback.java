/*
 * STAND-IN for the modules framework's callback type (outside code): a module reports its
 * events to the caller through this.
 */
package com.netease.ntunisdk.modules.api;

public interface ModulesCallback {
    void extendFuncCallback(String platform, String funcKey, String msg);
}
