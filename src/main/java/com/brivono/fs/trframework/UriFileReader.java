package com.brivono.fs.trframework;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

abstract class UriFileReader {
    UriFileReader() {
    }

    static byte[] readUriBytes(Context context, Uri uri) {
        InputStream inputStream = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                inputStream = contentResolver.openInputStream(uri);
                if (inputStream != null) {
                    byte[] buffer = new byte[10240];
                    int bytesRead;
                    do {
                        bytesRead = inputStream.read(buffer, 0, buffer.length);
                        if (bytesRead > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                    } while (bytesRead > 0);
                    data = out.toByteArray();
                }
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(out);
        }
    }

    static String readDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        String fileName = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                Cursor cursor2 = contentResolver.query(uri, null, null, null, null);
                if (cursor2 != null) {
                    try {
                        int nameIndex = cursor2.getColumnIndex("_display_name");
                        if (nameIndex >= 0 && nameIndex < cursor2.getColumnCount() && cursor2.moveToFirst()) {
                            fileName = cursor2.getString(nameIndex);
                        }
                    } catch (Exception e) {
                        cursor = cursor2;
                    } catch (Throwable th) {
                        // The outer handler closes the cursor before rethrowing
                        cursor = cursor2;
                        throw th;
                    }
                }
                cursor = cursor2;
            }
            IoUtils.closeQuietly(cursor);
            return StringUtil.stringOrEmpty(fileName);
        } catch (Exception e2) {
            IoUtils.closeQuietly(cursor);
            return StringUtil.stringOrEmpty(fileName);
        } catch (Throwable th2) {
            IoUtils.closeQuietly(cursor);
            throw th2;
        }
    }
}
