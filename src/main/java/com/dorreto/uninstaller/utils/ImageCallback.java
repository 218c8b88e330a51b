/*
 * Receives a loaded icon, or null, along with the key and ApkInfo it was requested for.
 */
package com.dorreto.uninstaller.utils;

import android.graphics.Bitmap;

import com.dorreto.uninstaller.fragment.adapter.ApkInfo;

public interface ImageCallback 
{
	public void onLoadImage(Bitmap bm, String path, ApkInfo info);
}
