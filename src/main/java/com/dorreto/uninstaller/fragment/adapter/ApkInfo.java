package com.dorreto.uninstaller.fragment.adapter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * One row of a list: an installed package, or a backup archive when backpath is set.
 */
public class ApkInfo {
	public String appName;
	public String packageName;
	public String version;
	/** Path of the package's APK file, the source that backups copy. */
	public String dataDir;
	public long apkSize;
	public long modifiedTime;
	public String backpath;
	public boolean isChecked;

	public ApkInfo(PackageManager pm, PackageInfo pkinfo) {
		appName = pkinfo.applicationInfo.loadLabel(pm).toString();
		packageName = pkinfo.packageName;
		version = pkinfo.versionName;
		dataDir = pkinfo.applicationInfo.sourceDir;
		apkSize = dataDir == null ? 0 : new File(dataDir).length();
		modifiedTime = pkinfo.lastUpdateTime;
	}
}
