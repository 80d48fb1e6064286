package com.netease.rum.plugin.memory.memory_advice;

/** A path that JsonUtils.getFromPath could not follow. */
public class MissingPathException extends Exception {
    public MissingPathException(String path) {
        super("Missing path: " + path);
    }
}
