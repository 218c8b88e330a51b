package com.dorreto.uninstaller.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.dorreto.uninstaller.fragment.adapter.ApkInfo;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class PackageUtils 
{
	private static final String TAG = PackageUtils.class.getSimpleName();
	
	public static void startAPP(Context ctx, String packageName)
	{
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
		if(intent != null)
		{
			ctx.startActivity(intent);
		}
	}
	
	public static void showInstalledAppDetails(Context ctx, String packageName)
	{
		ctx.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null)));
	}
	
	/**
	 * Copies the APK at src into the backup folder as name + ".apk", on the calling thread.
	 */
	public static boolean backupApp(Context ctx, String src, String name)
	{
		String path = SharePreferences.getBackupPath(ctx);
		new File(path).mkdirs();
		return FileUtils.CopyFile(src, path + name + ".apk", null);
	}
	
	/**
	 * Reads an archive file; null when it is not a readable package.
	 */
	public static ApkInfo getApkInfo(Context ctx, String path)
	{
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pkinfo = pm.getPackageArchiveInfo(path, 0);
		if(pkinfo == null)
		{
			SLog.w(TAG, "not a package: " + path);
			return null;
		}
		// Lets the label and icon resolve from the archive itself.
		pkinfo.applicationInfo.sourceDir = path;
		pkinfo.applicationInfo.publicSourceDir = path;
		ApkInfo info = new ApkInfo(pm, pkinfo);
		info.backpath = path;
		return info;
	}
	
	public static void uninstall_root_app(Context ctx, ApkInfo info, int what, Handler handler)
	{
		handler.sendMessage(handler.obtainMessage(what, runRoot("pm uninstall " + info.packageName)));
	}
	
	/**
	 * A system app's APK must go first, from a /system mounted writable.
	 */
	public static void uninstall_root_sys(Context ctx, ApkInfo info, int what, Handler handler)
	{
		handler.sendMessage(handler.obtainMessage(what, runRoot("mount -o remount,rw /system",
				"rm \"" + info.dataDir + "\"", "pm uninstall " + info.packageName)));
	}
	
	public static void install_root(Context ctx, String path, int what, Handler handler)
	{
		handler.sendMessage(handler.obtainMessage(what, runRoot("pm install -r \"" + path + "\"")));
	}
	
	/**
	 * Writes each command to a su shell and returns its exit code, or -1 when su can't be run.
	 */
	private static int runRoot(String... commands)
	{
		try
		{
			Process process = Runtime.getRuntime().exec("su");
			Writer out = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
			for(String command : commands)
			{
				out.write(command + "\n");
			}
			out.write("exit\n");
			out.close();
			return process.waitFor();
		}
		catch(Exception e)
		{
			SLog.w(TAG, "su: " + e);
			return -1;
		}
	}
}
