package com.netease.betasdk;

/**
 * The Beta SDK's entry class: the switch for the SDK's own logs (patch lists, downloader).
 */
public class NtBetaSdk {
    public static boolean ENABLE_LOG = false;
}
