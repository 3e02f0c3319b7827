/*
 * Stores text and byte payloads as files in the app's external files directory, each file named
 * after a cleaned-up form of a request URL or key. It also clears that directory and the internal
 * cache directory. Every read and write builds its file name through getCacheDecodeString, so a
 * given key always maps to the same file. Byte reads also apply a 30-minute age limit and delete
 * stale files, while text reads return whatever is stored. I/O errors are printed and end in a
 * null result or a skipped write.
 */
package com.seltetor.managers;

import android.content.Context;

import com.seltetor.utils.FileUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.io.File;
import java.io.IOException;

public class CacheManager {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes, measured from the file's last-modified time.
     */
    public static final int CACHE_EXPIRATION_IN_MILLISECONDS = 30 * 60 * 1000;

    /**
     * Returns null when the key is blank, when the file is absent or is a directory, or when
     * reading fails; no expiry check is made here.
     */
    public static String getUrlCache (Context context, String url) {
        if (StringUtils.isBlank(url))
            return null;

        File file = new File(context.getExternalFilesDir(null), getCacheDecodeString(url));

        if (file.exists() && file.isFile()) {
            try {
                return FileUtils.readTextFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static byte[] getUrlBytesCache (Context context, String url) {
        if (StringUtils.isEmpty(url))
            return null;

        try {
            String cacheFileName = context.getExternalFilesDir(null).toString() + "/" + getCacheDecodeString(url);
            // This runs before the existence check, so a matching path is recorded whenever it is
            // requested, even if nothing is cached yet.
            saveBottomSheetWidgetCacheKey(context, cacheFileName);
            File file = new File(cacheFileName);

            if (file.exists() && file.isFile()) {
                // A stale file is deleted and null is returned, as if nothing were cached.
                if (cacheIsExpired(file)) {
                    removeFile(file);
                    return null;
                } else {
                    return FileUtils.readTextFileBytes(file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * The url may contain characters that are not acceptable in a file name, such as "/".
     * They are stripped by getCacheDecodeString before the file is written.
     */
    public static void setUrlCache (Context context, String url, String text) {

        File file = new File(context.getExternalFilesDir(null), getCacheDecodeString(url));

        try {
            FileUtils.writeTextFile(file, text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setUrlBytesCache (Context context, String url, byte[] bytes) {

        File file = new File(context.getExternalFilesDir(null), getCacheDecodeString(url));

        try {
            // Byte entries age from this write, since expiry compares against the file's
            // last-modified time.
            FileUtils.writeTextFile(file, bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getCacheDecodeString(String url) {
        if (url != null) {
            url = StringUtils.removeQueryParameter(url, "DeviceId");
            url = StringUtils.removeQueryParameter(url, "DeviceToken");
            url = url.replaceAll("[.:/,%?&=+-]", "");

            // A name of 127 or more characters keeps its first 126, so long URLs that share that
            // prefix share one file.
            if (url.length() >= 127) {
                url = url.substring(0, 126);
            }

            return url;
        }
        return null;
    }

    /**
     * check current cache is expired.
     */
    private static boolean cacheIsExpired(File file) {
        // For a file modified at time T, this is true once the clock passes T + 1,800,000 ms.
        return (file.lastModified() + CACHE_EXPIRATION_IN_MILLISECONDS) < System.currentTimeMillis();
    }

    /**
     * Any exception from building or deleting the file is swallowed.
     */
    public static void removeFileByName(String fileName) {
        try {
            removeFile(new File(fileName));
        } catch (Exception e) {}
    }

    /**
     * remove assign file from file system.
     */
    private static void removeFile(File file) {
        file.delete();
    }

    /**
     * delete the cached files and clear the internal cache directory.
     */
    public static void clearCache (Context context) {
        // Only direct entries are removed here, and File.delete removes a directory only when it
        // is empty; the internal cache is then cleared recursively.
        File cacheDir = context.getExternalFilesDir(null);
        File[] files = cacheDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            removeFile(files[i]);
        }

        clearInternalCache(context);
    }

    private static void clearInternalCache(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDir(cacheDir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works depth-first, deleting children before their parent because File.delete fails on a
     * non-empty directory; a plain file skips the loop and is deleted directly.
     */
    private static void deleteDir(File dir) {
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    // An entry with this name, in any letter case, is kept, so the directory
                    // holding it stays non-empty and its own delete has no effect.
                    if (!child.equalsIgnoreCase("home_background_video.mp4")) {
                        File videoFile = new File(dir, child);
                        deleteDir(videoFile);
                    }
                }
            }
        }

        if (dir != null)
            dir.delete();
    }

    /**
     * When the path contains the bottom-sheet widget config marker, the full path is saved through
     * Utils.saveSharePersistent under a fixed key; failures are ignored.
     */
    private static void saveBottomSheetWidgetCacheKey(Context context, String cacheKey) {
        try {
            if (cacheKey.contains("widgetsmemberbottomsheetconfig")) {
                Utils.saveSharePersistent(context, "BOTTOM_SHEET_WIDGET_CACHE_KEY",cacheKey);
            }
        } catch (Exception e) {}
    }
}
