/*
 * Holds sort codes and storage paths under the external storage root: a hidden app folder with
 * log, crash and icon-cache subfolders, and the default backup folder.
 */
package com.dorreto.uninstaller.utils;

import android.os.Environment;

public class Define 
{
	/**
	 * Sort codes saved by SharePreferences.setSortType; SORT_BY_TIME_DESC is the default when none
	 * is saved.
	 */
	public static final int SORT_BY_TIME_DESC = 1;
	public static final int SORT_BY_TIME_ASC = 2;
	public static final int SORT_BY_NAME_DESC = 3;
	public static final int SORT_BY_NAME_ASC = 4;
	
	public static final String UNINSTALL = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.uninstall/";
	public static final String NORMAL_LOG_PATH = UNINSTALL + "log/";
	public static final String CRASH_LOG_PATH = UNINSTALL + "crash/";
	
	public static final String ICON_CACHE_PATH = UNINSTALL + "cache/";
	
	/**
	 * Returned by SharePreferences.getBackupPath while no path has been saved.
	 */
	public static final String BACKUP_APK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/backup/"; 
}
