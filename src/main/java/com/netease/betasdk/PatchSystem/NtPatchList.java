/*
 * Downloads a text patch list, parses each line into an NtPatchItem and compares each md5 with the
 * copy of the list saved on disk, to find the items that need downloading. An index list
 * (isIndexList) instead fans out into one sub-list per changed entry, fetched from the same URL
 * directory, and calls its listener once after all sub-lists answer or one fails. As downloads
 * finish, finishUpdateItem marks items done and rewrites the local list files. When a sub-list has
 * nothing left and its recomputed md5 matches the index entry, that entry is marked current too.
 * checkUpdate works on its own thread, so listener calls arrive off the caller's thread.
 */
package com.netease.betasdk.PatchSystem;

import android.util.Log;

import com.netease.betasdk.NtBetaSdk;
import com.netease.betasdk.PatchSystem.NtPatchSystemDefine.NtPatchState;
import com.netease.betasdk.dctool.DcToolForPatchSystem;
import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.betasdk.utils.NtStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance per list file: an index list holds entries naming other list files, and a plain
 * list holds downloadable items.
 */
public class NtPatchList {
    public String url;
    public String md5;
    public String serverMd5;
    public String localListDirPath;
    public String localFilePath;
    public long totalSize;
    public long totalUpdateSize;
    public String fileName;
    /**
     * _items keeps every parsed entry in server order; _updateItems is the subset whose md5
     * differs from the local record, shrinking as items finish.
     */
    public ArrayList<NtPatchItem> _items;
    public ArrayList<NtPatchItem> _updateItems;
    public ArrayList<NtPatchList> _subItemList;
    public boolean isIndexList = false;

    /**
     * On a plain list compPatchList fills this like _updateItems; on an index list
     * onCheckAllPatchList fills it and the dictionary from the sub-lists, so only an index list
     * can resolve names in finishUpdateItem.
     */
    public ArrayList<NtPatchItem> _totalNewItems;
    public HashMap<String, NtPatchItem> _totalNewItemDict;
    /**
     * Sub-lists still outstanding; changed only inside synchronized (this) in the sub-list
     * callbacks.
     */
    private int _checkingPatchListCount;
    /**
     * Items finished since the last save; saveLocalPatchList resets it to 0.
     */
    public int _finishDownloadCount;

    public float listDownloadSpeed = 0f;
    public int listDownloadTime = 0;

    public NtPatchList(String url, String localListDirPath, String fileName) {
        this.url = url;
        this.localListDirPath = localListDirPath;
        this.fileName = fileName;
        // For example, directory "dir" and name "a.txt" give "dir/a.txt".
        this.localFilePath = localListDirPath + '/' + fileName;
        this._items = new ArrayList<>();
        this._totalNewItems = new ArrayList<>();
        this._totalNewItemDict = new HashMap<>();
        this._updateItems = new ArrayList<>();
        this._subItemList = new ArrayList<>();
    }

    /**
     * Hashes the items' local md5 strings joined in list order with no separator, so local md5s
     * "aa" then "bb" hash the text "aabb"; onCheckAllPatchList compares this with the index
     * entry's md5.
     */
    public String countMainMd5() {
        ArrayList<String> items = new ArrayList<>(this._items.size());
        for (NtPatchItem item : this._items) {
            items.add(item.getLocalMd5());
        }
        return NtBetaUtil.md5(NtStringUtil.join(items, ""));
    }

    public int errorCode;
    public String errorMessage;

    public int httpCode;
    /**
     * Returns at once; the result reaches handler from the new thread, once per call on every path
     * shown below.
     */
    public void checkUpdate(final NtPatchListListener handler) {
        final NtPatchList patchListObj = this;
        this._finishDownloadCount = 0;
        this._totalNewItems.clear();
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection httpConn = null;
                InputStream in = null;
                patchListObj.errorMessage = null;
                try {
                    URL urlObj = new URL(url);
                    httpConn = (HttpURLConnection) urlObj.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setUseCaches(false);
                    // Each 5-second limit applies separately to connecting and to each read.
                    httpConn.setConnectTimeout(5000);
                    httpConn.setReadTimeout(5000);

                    patchListObj.httpCode = httpConn.getResponseCode();
                    if (NtBetaSdk.ENABLE_LOG) {
                        Log.i("PatchList","checkUpdate-2:" + patchListObj.httpCode);
                    }
                    // Only 200 and 206 count as success; any other code sets errorMessage, which
                    // sends the failure callback after the finally block.
                    if (patchListObj.httpCode != HttpURLConnection.HTTP_OK && patchListObj.httpCode != HttpURLConnection.HTTP_PARTIAL) {
                        if (NtBetaSdk.ENABLE_LOG) {
                            Log.e("NtDownloader", "下载错误");
                        }
                        patchListObj.errorMessage = "download file error, url=" + urlObj + ", reponse code=" + patchListObj.httpCode;
                        checkFailed(NtPatchState.NtPatchCheckFailed, handler);
                    } else {
                        in = httpConn.getInputStream();

                        String listStr = NtStringUtil.convertStreamToString(in);
                        // The whole body is read into memory first, then matched against the local
                        // file.
                        compPatchList(listStr);
                        in.close();
                        in = null;
                        httpConn.disconnect();
                        httpConn = null;

                        // An index list defers its answer until the sub-lists report; a plain list
                        // answers right away.
                        if (isIndexList) {
                            if (NtBetaSdk.ENABLE_LOG) {
                                Log.i("PatchList", "checkUpdate-4");
                            }
                            checkSubItems(handler);
                        }else {
                            if (NtBetaSdk.ENABLE_LOG) {
                                Log.i("PatchList", "checkUpdate-5");
                            }
                            handler.onCheckPatchList(patchListObj, patchListObj.haveUpdate() ? NtPatchState.NtPatchNeedUpdate : NtPatchState.NtPatchNoChange);
                        }
                    }

                } catch (MalformedURLException e) {
                    // Exceptions only record a message; the single failure callback further down
                    // reports them.
                    patchListObj.errorMessage = e.getMessage();

                } catch (ProtocolException e) {
                    patchListObj.errorMessage = e.getMessage();

                } catch (IOException e) {
                    patchListObj.errorMessage = e.getMessage();

                } finally {
                    // Closes whatever an exception left open; the nulls set after the normal close
                    // keep this from closing twice.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (null != httpConn) {
                            httpConn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // errorMessage is non-null after a bad status code or any caught exception.
                if (null != patchListObj.errorMessage)
                    handler.onCheckPatchList(patchListObj, NtPatchState.NtPatchCheckFailed);

                // Runs after success and failure alike.
                DcToolForPatchSystem.PatchListDownloadFinish(patchListObj);
            }

        }.start();
    }

    /**
     * Sub-list URLs keep this URL up to its last '/', so "base/dir/index.txt" with entry "a.txt"
     * gives "base/dir/a.txt".
     */
    public void checkSubItems(final NtPatchListListener handler) {
        final NtPatchList currList = this;
        this._subItemList.clear();
        // Set before any sub-check starts, because sub-list threads can answer while the loop is
        // still running.
        this._checkingPatchListCount = this._updateItems.size();
        // With no changed entries no thread starts and NoChange is reported directly.
        if (this._checkingPatchListCount == 0) {
            handler.onCheckPatchList(this, NtPatchState.NtPatchNoChange);
            return;
        }

        for (NtPatchItem item : this._updateItems) {
            String subListUrl = this.url.substring(0, this.url.lastIndexOf('/') + 1) + item.fileName;
            // Sub-lists share the parent's local directory, so each keeps its record file beside
            // the index file.
            NtPatchList subItemList = new NtPatchList(subListUrl, this.localListDirPath, item.fileName);
            _subItemList.add(subItemList);

            //最终返回的状态是真正的状态, 包括无变化或NtPatchCheckFailed
            subItemList.checkUpdate(new NtPatchListListener() {
                @Override
                public void onCheckPatchList(NtPatchList list, NtPatchState state) {
                    synchronized (currList) {
                        // Already answered: every sub-list came back, or a failure was forwarded.
                        if (_checkingPatchListCount <= 0) {
                            return;
                        }
                        _checkingPatchListCount--;

                        // A failure is forwarded at once without waiting for the other sub-lists,
                        // whose answers then add nothing.
                        if (state == NtPatchState.NtPatchCheckFailed) {
                            _checkingPatchListCount = 0;
                            handler.onCheckPatchList(currList, state);
                            return;
                        }

                        // The last successful answer aggregates while still holding the lock, so
                        // aggregation happens once.
                        if (_checkingPatchListCount <= 0) {
                            onCheckAllPatchList(handler);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sums the sub-lists' update sizes and gathers their update items; a sub-list with no bytes to
     * fetch is checked against its index entry, and the entry is dropped from _updateItems when
     * the md5 of the local record matches.
     */
    public void onCheckAllPatchList(NtPatchListListener handler) {
        totalUpdateSize = 0;
        _totalNewItems.clear();
        _totalNewItemDict.clear();
        boolean haveLocalPatchList = false;
        for (NtPatchList subList : _subItemList) {
            if (subList.totalUpdateSize > 0) {
                totalUpdateSize += subList.totalUpdateSize;
                _totalNewItems.addAll(subList._updateItems);
            }
            else {
                haveLocalPatchList = true;

                // For example, if sub-list a.txt holds local md5s "aa" and "bb", the md5 of "aabb"
                // must equal the index entry md5 for a.txt.
                String localMd5 = subList.countMainMd5();
                NtPatchItem item = getItemByName(subList.fileName);
                if (item.md5.equalsIgnoreCase(localMd5)) {
                    item.needUpdate = false;
                    _updateItems.remove(item);
                }
            }
        }
        // Keyed by file name; if two sub-lists share a name, the later one wins.
        for (NtPatchItem newItem : _totalNewItems) {
            _totalNewItemDict.put(newItem.fileName, newItem);
        }
        if (haveLocalPatchList) {
            // Saves only when a sub-list was checked against local data, recording index entries
            // that were confirmed current.
            saveLocalPatchList();
        }

        // The state depends on the byte total, not on how many items changed.
        handler.onCheckPatchList(this, totalUpdateSize > 0 ? NtPatchState.NtPatchNeedUpdate : NtPatchState.NtPatchNoChange);
    }

    @Override
    public String toString() {
        return this.fileName;
    }


    /**
     * Stripping '\r' lets CRLF and LF files split the same way; lines that NtPatchItem.create
     * rejects with null are skipped.
     */
    public void compPatchList(String content){
        this._items.clear();
        this._updateItems.clear();
        this.totalUpdateSize = 0;

        content = content.replaceAll("\r", "");
        String[] lines = content.split("\n");

        HashMap<String, NtPatchItem> localAllVersions = loadLocalPatchList();
        for (String line : lines) {
            NtPatchItem item = NtPatchItem.create(line);
            if (item != null) {

                NtPatchItem localItemInfo = localAllVersions.get(item.fileName);
                item.localItem = localItemInfo;
                // An item needs updating when there is no local record, the record has no md5, or
                // the md5s differ ignoring case; server "AB12" against local "ab12" needs nothing.
                item.needUpdate = localItemInfo == null || localItemInfo.md5 == null || !localItemInfo.md5.equalsIgnoreCase(item.md5);
                item.patchList = this;

                this._items.add(item);
                if (item.needUpdate) {
                    this._updateItems.add(item);
                    this.totalUpdateSize += item.size;
                    // An index list takes its new items from the sub-lists instead.
                    if (!this.isIndexList) {
                        this._totalNewItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * A missing or empty local file gives an empty map, so every server item then needs updating;
     * for a repeated name the later line wins.
     */
    public HashMap<String, NtPatchItem> loadLocalPatchList() {
        HashMap<String, NtPatchItem> allItems = new HashMap<>();
        String localListContent = NtStringUtil.StringFromFile(this.localFilePath);
        if (localListContent == null || localListContent.length() == 0) {
            return allItems;
        }
        localListContent = localListContent.replaceAll("\r", "");
        String[] lines = localListContent.split("\n");
        for (String line : lines) {
            NtPatchItem localItem = NtPatchItem.create(line);
            if (localItem != null) {
                allItems.put(localItem.fileName, localItem);
            }
        }
        return allItems;
    }

    public long getUpdateSize() {
        return this.totalUpdateSize;
    }

    public ArrayList<NtPatchItem> getNewItems() {
        // An index list returns the items gathered from its sub-lists, a plain list its own
        // pending items.
        return this.isIndexList ? this._totalNewItems : this._updateItems;
    }

    /**
     * For an index list only the sub-lists count, asked recursively, not its own _updateItems.
     */
    public boolean haveUpdate() {
        if (this.isIndexList) {
            for (NtPatchList list : _subItemList) {
                if (list.haveUpdate()) {
                    return true;
                }
            }
            return false;
        }

        return this._updateItems.size() > 0;
    }

    /**
     * Formats the fields as "name,md5,size".
     */
    String getMainVerionLine() {
        return this.fileName + "," + this.md5 + "," + this.totalSize;
    }

    /**
     * Called on the index list with a finished file name and forwarded to that item's sub-list;
     * once the sub-list has nothing left, a returned md5 equal to the index entry's md5 marks that
     * entry current and saves the index file.
     */
    public void finishUpdateItem(String fileName) {
        NtPatchItem item = this._totalNewItemDict.get(fileName);
        if (item != null) {
            String itemMd5 = item.patchList.onFinishUpdateItem(item);
            this._finishDownloadCount++;
            if (!item.patchList.haveUpdate()) {
                if (NtBetaSdk.ENABLE_LOG) {
                    Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName + ", md5:" + itemMd5);
                }
                // itemMd5 is non-null only when the sub-list just saved with nothing left to
                // update.
                if (null != itemMd5) {
                    NtPatchItem mainItem = getItemByName(item.patchList.fileName);
                    if (mainItem != null) {
                        if (mainItem.md5.equalsIgnoreCase(itemMd5)) {
                            if (NtBetaSdk.ENABLE_LOG) {
                                Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName + "保存主list");
                            }
                            mainItem.needUpdate = false;
                            _updateItems.remove(mainItem);
                            saveLocalPatchList();
                        }
                        else {
                            if (NtBetaSdk.ENABLE_LOG) {
                                Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName + "，md5不一致");
                            }
                        }
                    } else {
                        if (NtBetaSdk.ENABLE_LOG) {
                            Log.i("NtPatchSystem", "下载完成，分类：" + item.patchList.fileName + "，找不到该分类");
                        }
                    }
                }
            }
        }
    }

    private NtPatchItem getItemByName(String name) {
        for (NtPatchItem item : this._items) {
            if (item.fileName.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Saves after more than 10 finishes since the last save (the 11th) or when the last pending
     * item finishes, returning the list md5 only in the case that nothing is left.
     */
    public String onFinishUpdateItem(NtPatchItem item) {
        item.needUpdate = false;
        this._updateItems.remove(item);
        this._finishDownloadCount++;
        if (this._finishDownloadCount > 10 || this._updateItems.size() == 0) {
            return saveLocalPatchList();
        }
        return null;
    }

    /**
     * Writes one line per item whose formatLocalVersion is non-null; with no such lines nothing is
     * written and null is returned.
     */
    private String saveLocalPatchList() {
        this._finishDownloadCount = 0;
        ArrayList<String> lines = new ArrayList<>();
        // Decided before writing: the md5 is computed only when nothing is pending, and for an
        // index list that means no sub-list is pending.
        boolean needCountMd5 = !haveUpdate();
        ArrayList<String> allInfo = needCountMd5 ? new ArrayList<String>() : null;

        for (NtPatchItem item : this._items) {
            if (needCountMd5) {
                allInfo.add(item.md5);
            }
            String line = item.formatLocalVersion();
            if (line != null)
                lines.add(line);
        }

        String localFileContent = NtStringUtil.join(lines, "\n");

        if (lines.size() > 0 && NtStringUtil.writeToFile(localFileContent, this.localFilePath)) {
            if (needCountMd5) {
                // Hashes the server md5s of all _items, in order with no separator, matching how
                // countMainMd5 builds its text.
                return NtBetaUtil.md5(NtStringUtil.join(allInfo,""));
            }
        }
        return null;
    }

    private void checkFailed(NtPatchState failedType, Object handler){}

    /**
     * Writes each sub-list's own file; the index list's file is not written here.
     */
    public void forceSaveLocalPatchList() {
        if (_subItemList == null) return;

        for (NtPatchList subList : _subItemList) {
            subList.saveLocalPatchList();
        }
    }
}
