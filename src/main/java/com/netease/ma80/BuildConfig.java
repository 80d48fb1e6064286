package com.netease.ma80;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.netease.ma80";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.7.0";
    public static final int VERSION_CODE = 304070001;
}
