package com.netease.betasdk.serverlist;

/**
 * Given by the game; gets the chosen server id, then the match result (200, or the HTTP code and
 * error text of a failed list download, 0 and the error text of a list that does not parse, -1
 * when no server matches).
 */
public interface NtServerListDelegate {
    void ServerListMatchData(String serverId);

    void ServerListMatchResult(int code, String msg);
}
