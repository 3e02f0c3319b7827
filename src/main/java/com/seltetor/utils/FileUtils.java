package com.seltetor.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public interface VideoCacheCallback {
        /**
         * Called on a background thread with the local file of the video, or null when it could not be fetched.
         */
        void onVideoCached(Uri uri);
    }

    public static String readTextFile(File file) throws IOException {
        return new String(readTextFileBytes(file), StandardCharsets.UTF_8);
    }

    public static byte[] readTextFileBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    public static void writeTextFile(File file, String text) throws IOException {
        writeTextFile(file, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeTextFile(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Decodes a base64 data url ("data:[mime];base64,DATA", or the bare base64 data) into a file
     * in the downloads folder.
     *
     * @return the full path of the file (it does not exist when the data could not be written)
     */
    public static String createAndSaveFileFromBase64Url(Context context, String url) {
        String mimeType = null;
        String data = url;
        int comma = url.indexOf(',');
        if (url.startsWith("data:") && comma > 0) {
            String header = url.substring("data:".length(), comma);
            mimeType = header.split(";")[0];
            data = url.substring(comma + 1);
        }
        String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        String fileName = "download_" + System.currentTimeMillis() + (extension != null ? "." + extension : "");

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, fileName);
        try {
            writeTextFile(file, Base64.decode(data, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            file.delete();
        }
        return file.getAbsolutePath();
    }

    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Downloads the video once into the cache folder, on a background thread, and hands on its local uri.
     */
    public static void cacheVideoWithUri(Activity activity, String url, VideoCacheCallback callback) {
        final File file = new File(activity.getCacheDir(), "video_" + Integer.toHexString(url.hashCode()));
        new Thread(() -> {
            if (!file.exists()) {
                File partial = new File(file.getPath() + ".part");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    if (!partial.renameTo(file)) {
                        throw new IOException("cannot rename " + partial);
                    }
                } catch (IOException e) {
                    partial.delete();
                    callback.onVideoCached(null);
                    return;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            callback.onVideoCached(Uri.fromFile(file));
        }).start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
