package com.netease.betasdk.PatchSystem;

/**
 * One line of a patch list, "name,md5,size": a file, or in an index list a sub-list.
 */
public class NtPatchItem {
    public String fileName;
    public String md5;
    public long size;
    public boolean needUpdate;
    public NtPatchItem localItem;
    public NtPatchList patchList;

    /**
     * Null for a line that is not an item (empty, wrong field count, size not a number).
     */
    public static NtPatchItem create(String line) {
        String[] parts = line.trim().split(",");
        if (parts.length != 3 || parts[0].length() == 0 || parts[1].length() == 0) {
            return null;
        }
        NtPatchItem item = new NtPatchItem();
        item.fileName = parts[0];
        item.md5 = parts[1];
        try {
            item.size = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        return item;
    }

    /**
     * The md5 of the version held locally: the server's once up to date, else the local entry's.
     */
    public String getLocalMd5() {
        if (!needUpdate) {
            return md5;
        }
        return localItem == null ? null : localItem.md5;
    }

    /**
     * The line kept in the local list file: this item once up to date, else the version still held
     * locally; null when nothing is held.
     */
    public String formatLocalVersion() {
        if (!needUpdate) {
            return fileName + "," + md5 + "," + size;
        }
        return localItem == null ? null : localItem.formatLocalVersion();
    }
}
