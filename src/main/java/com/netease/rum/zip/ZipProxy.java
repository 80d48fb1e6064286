/*
 * Packs log files from an upload directory into zip archives and deletes the source files once an
 * archive is written. The singleton must first get that directory through init. zipCommonFiles
 * then zips the matching text files found in it, and zipContextFiles zips every entry of another
 * directory and stores the archive in the upload directory. Both go through fileFilter, which
 * selects names and deletes entries older than the configured expiry in days, and then through
 * zipFromFilePath, which writes the archive and recurses through compress for subdirectories. The
 * two wrapper methods return only the generated archive name, not whether an archive was made.
 */
package com.netease.rum.zip;

import android.text.TextUtils;

import com.netease.rum.config.ConfigProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipProxy {

    private static ZipProxy sRumZipProxy;

    public static final int INIT = 1;
    /**
     * Result codes of the zip methods: SUCCESS once every listed entry was written, FAIL when
     * writing threw, and UNKNOWN when an argument was empty or no entry qualified.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int UNKNOWN = -2;
    private static final String CAP_FILE = ".lag";
    private static final String TXT_FILE = ".txt";

    /**
     * Stays null until init receives a non-empty path. It is both the directory scanned for common
     * files and the destination of both kinds of archive.
     */
    private String mUploadFilePath = null;

    private ZipProxy() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ZipProxy getInstance() {
        if (sRumZipProxy == null) {
            sRumZipProxy = new ZipProxy();
        }
        return sRumZipProxy;
    }

    public void init(String uploadFilePath) {
        LogUtil.i("RUM", "RumZipProxy [init] start");
        LogUtil.i("RUM", "RumZipProxy [init] mUploadFilePath=" + uploadFilePath);
        // An empty argument returns early and keeps the previous value. If no valid path was ever
        // set, zipCommonFiles passes a null directory and gets UNKNOWN internally without zipping
        // anything.
        if (TextUtils.isEmpty(uploadFilePath)) {
            return;
        }
        mUploadFilePath = uploadFilePath;
    }

    public String zipCommonFiles() {
        LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");
        String zipName = Util.createRandom(6) + "_common_android.zip";
        // The zip is written into the same directory that is scanned. Its name ends in ".zip", not
        // TXT_FILE, so it never matches the filter. The name is returned even when nothing matched
        // or zipping failed, and no zip is left.
        zipFilesFromFilter(mUploadFilePath, "common", mUploadFilePath + File.separator + zipName,
                TXT_FILE);
        return zipName;
    }

    public String zipContextFiles(String dir) {
        LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");
        // The archive goes into the upload directory rather than into dir, so deleting dir after
        // success never removes it. If nothing in dir qualified, the returned name refers to no
        // file.
        String zipName = Util.createRandom(6) + "_context_android.zip";
        zipFromDir(dir, mUploadFilePath + File.separator + zipName);
        return zipName;
    }

    /**
     * Collects the absolute paths of the entries of dirPath that should be zipped. dir.list is
     * used only for its filter callback: the array it returns is ignored, and fileList is filled
     * inside accept. A missing or unreadable directory makes list return null without calling the
     * filter, which gives an empty result, and an empty dirPath does the same.
     */
    private ArrayList<String> fileFilter(String dirPath, final boolean isAllFiles,
            final String fileNameContainTag, final String fileStyle) {
        LogUtil.i("RUM", "ZipBase [fileFilter] dirPath=" + dirPath + ", fileNameContainTag="
                + fileNameContainTag);
        final ArrayList<String> fileList = new ArrayList<String>();
        if (TextUtils.isEmpty(dirPath)) {
            LogUtil.i("RUM", "ZipBase [fileFilter] param error");
            return fileList;
        }
        File dir = new File(dirPath);
        dir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                LogUtil.i("RUM", "ZipBase [fileFilter] fileName = " + filename);
                try {
                    File file = new File(dir.getAbsolutePath() + File.separator + filename);
                    LogUtil.i("RUM", "ZipBase [fileFilter] file = " + file.getAbsolutePath()
                            + ", fileStyle=" + fileStyle + ", fileNameContainTag=" + fileNameContainTag);
                    // With isAllFiles every entry qualifies, directories included, and the tag and
                    // style are never read, which is why zipFromDir can pass null for both.
                    if (isAllFiles) {
                        LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
                        long lastModified = file.lastModified();
                        long currentTimeMillis = System.currentTimeMillis();
                        // Age is counted in whole days, truncated. A file modified 50 hours ago
                        // gives 180000000 / 1000 / 60 / 60 / 24 = 2, so with an expiry of 2 it is
                        // kept, while 72 hours gives 3 and it is deleted. A file whose
                        // lastModified reports 0 counts as thousands of days old.
                        long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;
                        LogUtil.i("RUM", "ZipBase [fileFilter] lastModified = " + lastModified
                                + ", currentTimeMillis=" + currentTimeMillis + ", day=" + day);
                        // Expired entries are deleted here as a side effect of filtering and are
                        // never zipped. For a directory, the delete only succeeds if it is empty.
                        if (day > ConfigProxy.sConfigData.getExpire()) {
                            LogUtil.i("RUM", "ZipBase [fileFilter] file too old, file delete");
                            file.delete();
                            return false;
                        }
                        fileList.add(file.getAbsolutePath());
                        return true;
                    }
                    // Both tests look at the bare name. With tag "common" and style ".txt",
                    // "x_common.txt" matches, but "common.log" and "x.txt" do not. A null style or
                    // tag makes these calls throw, and the catch below turns that into a
                    // rejection.
                    if (filename.endsWith(fileStyle) && filename.contains(fileNameContainTag)) {
                        LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
                        long lastModified = file.lastModified();
                        long currentTimeMillis = System.currentTimeMillis();
                        long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;
                        LogUtil.i("RUM", "ZipBase [fileFilter] lastModified = " + lastModified
                                + ", currentTimeMillis=" + currentTimeMillis + ", day=" + day);
                        if (day > ConfigProxy.sConfigData.getExpire()) {
                            LogUtil.i("RUM", "ZipBase [fileFilter] file too old, file delete");
                            file.delete();
                            return false;
                        }
                        fileList.add(file.getAbsolutePath());
                        return true;
                    }
                    LogUtil.i("RUM", "ZipBase [fileFilter] 不需要压缩");
                    return false;
                } catch (Exception e) {
                    LogUtil.i("RUM", "ZipBase [fileFilter] Exception =" + e.toString());
                    e.printStackTrace();
                    return false;
                }
            }
        });
        LogUtil.i("RUM", "ZipBase [filter] 需要压缩 , fileList=" + fileList.toString());
        return fileList;
    }

    /**
     * Zips the files in dirPath whose names contain fileNameContainTag and end with fileStyle.
     * 
     * @param dirPath directory to search
     * @param fileNameContainTag text the file name must contain
     * @param zipName path of the zip file to create
     * @param fileStyle required file name ending
     * @return 0 on success; the zipped files are then deleted
     */
    public int zipFilesFromFilter(String dirPath, String fileNameContainTag, String zipName, String fileStyle) {
        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] start");
        if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileNameContainTag) || TextUtils.isEmpty(zipName)) {
            LogUtil.w("RUM", "ZipBase [zipFilesFromFilter] param error");
            return UNKNOWN;
        }
        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] dirPath=" + dirPath + ", fileNameContainTag="
                + fileNameContainTag + ", zipName=" + zipName + ", fileStyle=" + fileStyle);
        int result = UNKNOWN;
        // An empty list leaves result at UNKNOWN, so no archive file is created in that case, not
        // even an empty one.
        ArrayList<String> fileList = fileFilter(dirPath, false, fileNameContainTag, fileStyle);
        if (fileList != null && fileList.size() > 0) {
            LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] fileList=" + fileList.toString());
            result = zipFromFilePath(fileList, zipName);
            LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result11=" + result);
        }
        LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result=" + result + ", zipName=" + zipName);
        return result;
    }

    /**
     * Writes every listed path into one archive at zipName, each under its last path segment. It
     * deletes the sources only when the whole write loop finished; on failure it deletes the
     * archive instead and leaves the sources in place.
     */
    private int zipFromFilePath(ArrayList<String> fileList, String zipName) {
        LogUtil.i("RUM", "ZipBase [zipFromFilePath] start");
        if (fileList == null || fileList.size() < 0 || TextUtils.isEmpty(zipName)) {
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] param error");
            return UNKNOWN;
        }
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        int result = FAIL;
        try {
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath=" + zipName);
            File zipFile = new File(zipName);
            // Parent directories are created first so FileOutputStream can open the path. An
            // existing file at zipName is truncated and overwritten, not appended to.
            if (!zipFile.getParentFile().exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] 创建父目录=" + zipName);
                zipFile.getParentFile().mkdirs();
            }
            if (!zipFile.exists()) {
                LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath=" + zipName);
                zipFile.createNewFile();
            }
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            byte data[] = new byte[1024];

            for (int i = 0; i < fileList.size(); i++) {
                File file = new File(fileList.get(i));
                // A path deleted since filtering is skipped rather than failing the whole archive.
                if (!file.exists()) {
                    LogUtil.i("RUM",
                            "ZipBase [zipFromFilePath] file name:" + fileList.get(i) + " is not exist");
                    continue;
                }

                // 是不是文件夹或者空文件夹
                if (!file.isFile()) { // 文件夹
                    LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:" + file.getAbsolutePath()
                            + " is a directory");
                    // A directory becomes entries prefixed with its own name, through compress
                    // with the structure kept. A folder "a" holding "b.txt" therefore yields the
                    // entry "a/b.txt", since the separator on Android is "/".
                    compress(file, out, fileList.get(i).substring(fileList.get(i).lastIndexOf(File.separator) + 1), true);
                } else { // 文件
                    LogUtil.i("RUM",
                            "ZipBase [zipFromFilePath] file name:" + file.getAbsolutePath() + "  size:"
                                    + file.length() + ", file contents="
                                    + Util.file2Str(file.getParentFile().getAbsolutePath(), file.getName()));
                    FileInputStream fi = new FileInputStream(new File(fileList.get(i)));
                    origin = new BufferedInputStream(fi, 1024);
                    ZipEntry entry = new ZipEntry(fileList.get(i).substring(
                            fileList.get(i).lastIndexOf(File.separator) + 1));

                    // putNextEntry closes the previous entry, so plain-file entries need no
                    // explicit closeEntry. The 1024-byte buffer is reused across files.
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 1024)) != -1) {
                        out.write(data, 0, count);
                    }
                    // Closing here releases each file before the next one opens. origin still
                    // refers to the last stream, which the finally block closes again.
                    origin.close();
                }
            }
            // SUCCESS is set before the streams close, so an IOException on close is only logged
            // and the result still counts as success.
            result = SUCCESS;
        } catch (Exception e) {
            LogUtil.i("RUM", "ZipBase [zipFromFilePath] Exception=" + e);
            e.printStackTrace();
        } finally {
            try {
                if (origin != null) {
                    origin.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogUtil.w("RUM", "ZipBase [zipFromFilePath] IOException=" + e);
                e.printStackTrace();
            }
        }
        if (result == SUCCESS) {
            // After success every listed path is deleted. A listed directory disappears only if it
            // is already empty, because File.delete does not remove directories with content.
            for (int i = 0; i < fileList.size(); i++) {
                File file = new File(fileList.get(i));
                if (file.exists()) {
                    LogUtil.i("RUM", "ZipBase [zipFromFilePath] file =" + file.getAbsolutePath()
                            + ", 压缩成功，删除该文件");
                    file.delete();
                }
            }
        } else {
            // A failed archive is removed so that no partial zip is uploaded.
            new File(zipName).delete();
        }
        LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipName =" + zipName + ", result = " + result);
        return result;
    }

    /**
     * 将dirPath文件夹下所有文件压缩至zipName.
     * 
     * @param dirPath 文件夹路径
     * @param zipName 压缩文件名称
     * @return 0 如果文件夹下全部文件全部压缩成功，该文件将会直接删除，包括本文件夹。
     */
    public int zipFromDir(String dirPath, String zipName) {
        LogUtil.i("RUM", "ZipBase [zipFromDir] start");
        if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(zipName)) {
            LogUtil.w("RUM", "ZipBase [zipFromDir] param error");
            return UNKNOWN;
        }
        LogUtil.i("RUM", "ZipBase [zipFromDir] dirPath=" + dirPath + ", zipName=" + zipName);
        int result = UNKNOWN;
        // Passing true takes every entry of dirPath, minus expired ones, with no name test.
        ArrayList<String> fileList = fileFilter(dirPath, true, null, null);
        if (fileList != null && fileList.size() > 0) {
            LogUtil.i("RUM", "ZipBase [zipFromDir] fileList=" + fileList.toString());
            result = zipFromFilePath(fileList, zipName);
            LogUtil.i("RUM", "ZipBase [zipFromDir] result11=" + result);
        }

        // The folder is removed only after success. File.delete removes only an empty directory,
        // so this works only when every entry was zipped and deleted and nothing new has appeared
        // in the meantime.
        if (result == SUCCESS) {
            File dir = new File(dirPath);
            if (dir.exists()) {
                boolean delete = dir.delete();
                LogUtil.i("RUM", "ZipBase [zipFromDir] 文件夹内文件压缩成功，删除文件夹=" + delete);
            }
        }
        LogUtil.i("RUM", "ZipBase [zipFromDir] result=" + result + ", zipName=" + zipName);
        return result;
    }

    /**
     * zip compress.
     */
    private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean KeepDirStructure)
            throws Exception {
        LogUtil.i("RUM", "ZipBase [compress] start");
        byte[] buf = new byte[2048];
        // A plain file becomes one entry with the given name. The try-with-resources closes the
        // input even if writing fails. The exception propagates to zipFromFilePath, which then
        // marks the whole archive as FAIL.
        if (sourceFile.isFile()) {
            // 压缩单个文件
            zos.putNextEntry(new ZipEntry(name));
            // copy文件到zip输出流中
            int len;
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            }
        } else {
            // listFiles returns null on an I/O error, and that case is handled like an empty
            // folder. With the structure kept, an entry ending in the separator records the empty
            // folder; otherwise the folder leaves no trace in the archive.
            File[] listFiles = sourceFile.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                // 需要保留原来的文件结构时,需要对空文件夹进行处理
                if (KeepDirStructure) {
                    // 空文件夹的处理
                    zos.putNextEntry(new ZipEntry(name + File.separator));
                    // 没有文件，不需要文件的copy
                    zos.closeEntry();
                }

            } else {
                // Each child is handled by a recursive call. With the structure kept, its entry
                // name extends the parent path, for example "a/sub/c.txt"; otherwise every entry
                // sits at the archive root under its bare name.
                for (File file : listFiles) {
                    // 判断是否需要保留原来的文件结构
                    if (KeepDirStructure) {
                        // 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
                        // 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下去了
                        compress(file, zos, name + File.separator + file.getName(), KeepDirStructure);
                    } else {
                        compress(file, zos, file.getName(), KeepDirStructure);
                    }
                }
            }
        }
    }
}
