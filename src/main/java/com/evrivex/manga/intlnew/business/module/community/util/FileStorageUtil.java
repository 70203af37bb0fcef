/*
 * Manages a "formats" folder under external storage and reads one bundled asset: it lists,
 * creates, deletes and sizes entries under formatsPath, and reads the "emoji" asset into a list of
 * lines. Every path-based method builds its File from the static formatsPath, so changing that
 * field redirects all of them. Sizing walks folders recursively through getDirBytes and
 * getFileBytes and returns the byte total as a double. Deletion also recurses, emptying each
 * folder before it removes it.
 */
package com.evrivex.manga.intlnew.business.module.community.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileStorageUtil {
    /**
     * Resolved once when the class loads; the trailing slash lets callers append a bare name, e.g.
     * getOrCreateDir("a") gives the external storage root followed by /formats/a.
     */
    public static String formatsPath = Environment.getExternalStorageDirectory() + "/formats/";

    /**
     * Reads the asset line by line as UTF-8, one list entry per line without line terminators. Any
     * IOException yields null rather than a partial or empty list, so callers must check for null.
     */
    public static List<String> loadEmojiList(Context context) {

        List<String> itemList = null;

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        try {
            itemList = new ArrayList<String>();
            inputStream = context.getResources().getAssets().open("emoji");
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                itemList.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            itemList = null;
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
        }
        return itemList;
    }

    /**
     * Returns the paths of the folder's direct entries, files and subfolders alike, without
     * recursing. If the folder is missing or unreadable, listFiles returns null and the list comes
     * back empty.
     */
    public static List<String> listFilePaths() {
        List<String> filePaths = new ArrayList<String>();
        try {
            File dirFile = new File(formatsPath);
            File[] files = dirFile.listFiles();
            if (files != null) {
                int size = files.length;
                if (size > 0) {
                    for (File file : files) {
                        filePaths.add(file.getPath());
                    }
                }
            }
        } catch (Exception e) {
        }
        return filePaths;
    }

    /**
     * mkdir creates only the last path segment, so the formats folder itself must already exist.
     * Its result is ignored, and the File is returned whether or not it exists on disk, including
     * when storage is not mounted.
     */
    public static File getOrCreateDir(String dirName) {
        File file = new File(formatsPath + dirName);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file.mkdir();
        }
        return file;
    }

    public static boolean fileExists(String fileName) {
        File file = new File(formatsPath + fileName);
        file.isFile();
        return file.exists();
    }

    public static void deleteFile(String dirPath) {
        File file = new File(dirPath);
        if (file.isFile()) {
            file.delete();
        }
        file.exists();
    }

    /**
     * Removes the whole formats folder, itself included. Files are deleted directly and subfolders
     * go through deleteDirectory first, because File.delete fails on a directory that still has
     * entries.
     */
    public static void clearFormatsDir() {
        File dirFile = new File(formatsPath);
        if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
            for (File file : dirFile.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDirectory(file);// 递规的方式删除文件夹
                }
            }
            dirFile.delete();// 删除目录本身
        }
    }

    /**
     * Depth-first: children go before their parent so that the final dir.delete() runs on an empty
     * folder. A null listing skips straight to that delete.
     */
    private static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * 获取文件或目录的大小（字节）
     *
     * @param filePath
     * @param sizeType currently not used
     * @return size in bytes as a double
     */
    public static double getSizeInUnit(String filePath, int sizeType) {
        // Any exception from the walk, such as a null listing inside getDirBytes, leaves blockSize
        // at 0, so 0 covers both an empty target and a failure.
        File file = new File(filePath);
        long blockSize = 0;
        try {
            if (file.isDirectory()) {
                blockSize = getDirBytes(file);
            } else {
                blockSize = getFileBytes(file);
            }
        } catch (Exception e) {
        }
        return toDoubleValue(blockSize, sizeType);
    }

    /**
     * 按字节长度计算文件大小; creates an empty file if it does not exist
     *
     * @param file
     * @return the file size in bytes
     */
    private static long getFileBytes(File file) throws IOException {
        long fileBytes = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                fileBytes = fis.available();
            } catch (Exception e) {
            } finally {
                if (fis != null)
                    fis.close();
            }
        } else {
            file.createNewFile();
        }


        return fileBytes;
    }

    /**
     * Adds up file sizes over the whole tree; e.g. a folder with a 10-byte file and a subfolder
     * holding a 5-byte file gives 10 + 5 = 15.
     */
    private static long getDirBytes(File file) throws IOException {
        long bytes = 0;
        File flist[] = file.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                bytes = bytes + getDirBytes(flist[i]);
            } else {
                bytes = bytes + getFileBytes(flist[i]);
            }
        }
        return bytes;
    }

    private static double toDoubleValue(long blockSize, int sizeType) {
        return (double) blockSize;
    }
}
