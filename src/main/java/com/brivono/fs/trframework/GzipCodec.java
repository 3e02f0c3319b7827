/*
 * Compresses and decompresses whole byte arrays with GZIP, entirely in memory. Both methods log
 * any failure and return null, and both close every stream in finally, where close errors only
 * produce a log line.
 */
package com.brivono.fs.trframework;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

abstract class GzipCodec
{
	static byte[] compress(byte[] ungzipped)
	{
		GZIPOutputStream gzipOut = null;
		
		ByteArrayOutputStream byteOut = null;
		
		byte[] gzipped = null;
		
		try
		{
			byteOut = new ByteArrayOutputStream();
			
			gzipOut = new GZIPOutputStream(new BufferedOutputStream(byteOut));
			
			gzipOut.write(ungzipped);
			
			// The gzip stream must be closed before reading byteOut, because closing flushes the
			// buffered bytes and writes the GZIP trailer. The second close in finally then has no
			// further effect.
			closeOutputStream(gzipOut);
			
			gzipped = byteOut.toByteArray();
		}
		catch (Exception e)
		{
			Logger2.log(GzipCodec.class, "compress", e);
		}
		finally
		{
			closeOutputStream(gzipOut);
			
			closeOutputStream(byteOut);
		}
		
		return gzipped;
	}
	
	static byte[] decompress(byte[] gzipped)
	{
		ByteArrayInputStream byteIn = null;
		
		GZIPInputStream gzipIn = null;
		
		ByteArrayOutputStream byteOut = null;
		
		byte[] ungzipped = null;
		
		try
		{
			byteOut = new ByteArrayOutputStream();
			
			byteIn = new ByteArrayInputStream(gzipped);
			
			gzipIn = new GZIPInputStream(new BufferedInputStream(byteIn));
			
			byte[] buffer = new byte[1024];
			
			int read = 0;
			
			do
			{
				// Loops until read returns -1 at end of stream; a read of 0 bytes writes nothing
				// and loops again.
				read = gzipIn.read(buffer, 0, buffer.length);
				
				if (read > 0)
					byteOut.write(buffer, 0, read);
			}
			while (read != -1);
			
			ungzipped = byteOut.toByteArray();
		}
		catch (Exception e)
		{
			// Non-GZIP, truncated or null input throws before or during reading and leaves the
			// result null.
			Logger2.log(GzipCodec.class, "decompress", e);
		}
		finally
		{
			closeInputStream(gzipIn);
			
			closeInputStream(byteIn);
			
			closeOutputStream(byteOut);
		}
		
		return ungzipped;
	}
	
	private static void closeOutputStream(OutputStream out)
	{
		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (Exception e)
			{
				Logger2.log(GzipCodec.class, "closeOutputStream", e);
			}
		}
	}
	
	private static void closeInputStream(InputStream in)
	{
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
				Logger2.log(GzipCodec.class, "closeInputStream", e);
			}
		}
	}
}
