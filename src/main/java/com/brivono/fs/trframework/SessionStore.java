package com.brivono.fs.trframework;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps the owner logos and photos downloaded at sync as files in the app's files folder.
 */
final class SessionStore
{
    private static File folder;

    private SessionStore()
    {
    }

    static void initialize(File filesDir)
    {
        folder = new File(filesDir, "trframework");
        folder.mkdirs();
    }

    static String resolveFilePath(String fileName)
    {
        if (fileName == null || folder == null)
        {
            return null;
        }
        return new File(folder, fileName).getAbsolutePath();
    }

    static boolean exists(String fileName)
    {
        String path = resolveFilePath(fileName);
        return path != null && new File(path).exists();
    }

    static void save(String fileName, byte[] data)
    {
        String path = resolveFilePath(fileName);
        if (path == null || data == null)
        {
            return;
        }
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(path);
            out.write(data);
        }
        catch (Exception ex)
        {
            Logger2.logException(SessionStore.class, "save", ex);
        }
        finally
        {
            IoUtils.closeQuietly(out);
        }
    }
}
