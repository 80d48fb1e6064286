package com.netease.betasdk.PatchSystem;

public class NtPatchSystemDefine {
    /**
     * Result of a patch-list check.
     */
    public enum NtPatchState {
        NtPatchNeedUpdate,
        NtPatchNoChange,
        NtPatchCheckFailed
    }
}
