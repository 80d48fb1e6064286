package com.netease.betasdk.PatchSystem;

import com.netease.betasdk.PatchSystem.NtPatchSystemDefine.NtPatchState;

/**
 * Given by the game to NtPatchList.checkUpdate; called once per check from a worker thread.
 */
public interface NtPatchListListener {
    void onCheckPatchList(NtPatchList list, NtPatchState state);
}
