/*
 * Lists the servers by "id:name" in a single-choice dialog that cannot be cancelled. Tapping an
 * entry closes the dialog and passes that server to NtServerList.onMatchServer, so the match can
 * only finish through a pick.
 */
package com.netease.betasdk.serverlist;

import android.app.Activity;
import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Develop-mode server picker on the game's activity. A pick ends the match through
 * NtServerList.onMatchServer; the dialog cannot be dismissed without one.
 */
public class ServerListDialog {
    public static void ShowServerListDialog(final List<ServerInfo> servers, final ServerInfo current) {
        final Activity activity = UnityPlayer.currentActivity;
        // The labels are built on the calling thread, before the UI work is posted.
        final String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = servers.get(i).toShowString();
        }
        // This is -1 when current is null or not in the list, and then no entry starts checked.
        final int checked = servers.indexOf(current);
        // The dialog is built and shown on the UI thread, because the caller may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("Server list")
                        .setCancelable(false)
                        .setSingleChoiceItems(names, checked, (dialog, which) -> {
                            dialog.dismiss();
                            // which is the row index, and rows follow the order of servers, so
                            // get(which) returns the server that was tapped.
                            NtServerList.getInstance().onMatchServer(servers.get(which));
                        })
                        .show();
            }
        });
    }
}
