/*
 * Static file helpers: reading and writing bitmaps as JPEG, and a streaming copy that reports its
 * progress. Write and copy problems are logged through SLog and returned as false, not thrown.
 */
package com.dorreto.uninstaller.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorreto.uninstaller.fragment.all.ProcessCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils 
{
	/**
	 * Returns null when the file is missing or can't be decoded.
	 */
	public static Bitmap JpegToBitmap(String path)
	{
		return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
	}
	
	public static boolean Bitmap2JPEG(Bitmap bitmap, String path)
	{
		// Creates any missing parent folders; if that fails, opening the stream throws and the
		// method returns false.
		new File(path).getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(path))
		{
			// Quality 100 is the highest; the result of compress is returned as it is.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		catch(IOException e)
		{
			SLog.w("FileUtils", "Bitmap2JPEG " + path + ": " + e);
			return false;
		}
	}
	
	/**
	 * Copies src to dst, telling callback (when given) the KiB copied so far after each block.
	 */
	public static boolean CopyFile(String src, String dst, ProcessCallback callback)
	{
		try(InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
		{
			// The file is copied in 64 KiB blocks. After 100,000 bytes the callback gets 100000 >>
			// 10 = 97 whole KiB.
			byte[] buffer = new byte[64 * 1024];
			long total = 0;
			int n;
			// read gives -1 at the end of the stream, which ends the loop.
			while((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
				total += n;
				if(callback != null)
				{
					callback.onProcess((int)(total >> 10));
				}
			}
			// try-with-resources closes both streams on success and on failure; an existing dst is
			// overwritten from the start.
			return true;
		}
		catch(IOException e)
		{
			SLog.w("FileUtils", "CopyFile " + src + " -> " + dst + ": " + e);
			return false;
		}
	}
}
