package com.netease.betasdk.data;

/**
 * The game client's facts the server list matches on; the game sets them.
 */
public class NtGameData {
    private static NtGameData instance;

    public String platform = "android";
    public String channel = "";

    public static synchronized NtGameData Instance() {
        if (instance == null) {
            instance = new NtGameData();
        }
        return instance;
    }
}
