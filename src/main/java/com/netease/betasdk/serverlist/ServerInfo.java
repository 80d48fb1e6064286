/*
 * Wraps one server entry of the server-list JSON and answers whether it applies to a given
 * platform, version and channel. An empty list of versions or channels matches everything. Any
 * other key of the entry can be read back as a config string.
 */
package com.netease.betasdk.serverlist;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the server-list JSON, keyed by its id:
 * {"name":..., "platform":0 all / 1 ios / 2 android, "versions":[...], "channels":[...],
 * "develop":true for a test server, and any config keys}. An empty or missing list is no limit.
 */
public class ServerInfo {
    public int serverId;
    private String name;
    public int platform;
    public boolean isDevelopMode;
    private List<String> versions;
    private List<String> channels;
    private JSONObject config;

    public ServerInfo(int serverId, JSONObject json) {
        this.serverId = serverId;
        this.config = json;
        // A server with no "name" shows as its id, so toShowString gives "7:7" for id 7.
        this.name = json.optString("name", "" + serverId);
        this.platform = json.optInt("platform", 0);
        this.isDevelopMode = json.optBoolean("develop", false);
        this.versions = stringList(json.optJSONArray("versions"));
        this.channels = stringList(json.optJSONArray("channels"));
    }

    static List<String> stringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A missing array (null) gives an empty list, and an empty list means no limit.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public boolean enablePlatform(int platformId) {
        // For example, a server with platform 2 matches platformId 2 but not 1, while platform 0
        // matches both.
        return platform == 0 || platform == platformId;
    }

    public boolean enableVersion(String version) {
        return isFullVersionEnabled() || versions.contains(version);
    }

    public boolean enableChannel(String channel) {
        return isFullChannelEnabled() || channels.contains(channel);
    }

    public boolean isFullVersionEnabled() {
        return versions.isEmpty();
    }

    public boolean isFullChannelEnabled() {
        return channels.isEmpty();
    }

    public String getServerConfig(String key, String defaultValue) {
        // has() is checked first, so a key that is present gives its value as text, even when that
        // value is a number or a boolean. Only an absent key gives defaultValue.
        return config.has(key) ? config.optString(key) : defaultValue;
    }

    public String toShowString() {
        return serverId + ":" + name;
    }

    @Override
    public String toString() {
        return "ServerInfo{id=" + serverId + ", name=" + name + ", platform=" + platform
                + ", develop=" + isDevelopMode + ", versions=" + versions + ", channels=" + channels + "}";
    }
}
