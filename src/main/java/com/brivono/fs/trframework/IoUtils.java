package com.brivono.fs.trframework;

/**
 * Closes streams and cursors, ignoring failures.
 */
final class IoUtils
{
    private IoUtils()
    {
    }

    static void closeQuietly(AutoCloseable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
