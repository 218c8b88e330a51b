/*
 * Stores settings in one private SharedPreferences file through saveData and getData. These pick
 * the typed put or get call from the runtime type of the value or default. A getter must therefore
 * pass a default of the same type that was saved; getSortType passes an Integer, so getInt is
 * used. Each save commits synchronously.
 */
package com.dorreto.uninstaller.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferences {
	
	private static final String BACKUP_PATH = "backup_path";
	private static final String UNINSTALL_SHARED_PREFERENCES = "uninstall_share_preferences";
	private static final String SORT_TYPE = "sort_type";
	private static final String HAS_LOGIN_STATUS = "has_login_status";
	private static final String HAS_ROOT = "has_root";
	
	public static void setHasLoginedStatus(Context ctx, boolean status)
	{
		saveData(ctx, UNINSTALL_SHARED_PREFERENCES, HAS_LOGIN_STATUS, status);
	}
	
	public static boolean getHasLoginedStatus(Context ctx)
	{
		return (Boolean)getData(ctx, UNINSTALL_SHARED_PREFERENCES, HAS_LOGIN_STATUS, false);
	}
	
	
	public static void setSortType(Context ctx, int sortType)
	{
		saveData(ctx, UNINSTALL_SHARED_PREFERENCES, SORT_TYPE, sortType);
	}
	
	public static int getSortType(Context ctx)
	{
		return (Integer)getData(ctx, UNINSTALL_SHARED_PREFERENCES, SORT_TYPE, Define.SORT_BY_TIME_DESC);
	}
	
	public static void setBackupPath(Context ctx, String path)
	{
		saveData(ctx, UNINSTALL_SHARED_PREFERENCES, BACKUP_PATH, path);
	}
	
	public static String getBackupPath(Context ctx)
	{
		// Falls back to Define.BACKUP_APK_PATH when nothing has been saved.
		return (String)getData(ctx, UNINSTALL_SHARED_PREFERENCES, BACKUP_PATH, Define.BACKUP_APK_PATH);
	}
	//判断是否有root能力 不能判断当前版本有root能力
	public static void setHasRoot(Context ctx, boolean hasRoot)
	{
		saveData(ctx, UNINSTALL_SHARED_PREFERENCES, HAS_ROOT, hasRoot);
	}
	//判断是否有root能力 不能判断当前版本有root能力
	public static boolean getHasRoot(Context ctx)
	{
		// Reports true when nothing has ever been stored.
		return (Boolean)getData(ctx, UNINSTALL_SHARED_PREFERENCES, HAS_ROOT, true);
	}
	
	
	/**
	 * 保存各种数据
	 */
	private static void saveData(Context ctx, String fileName, String key, Object value)
	{
		SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		// Types other than Boolean, Integer, Long and Float are stored as their String.valueOf
		// text, and null is stored as an empty string.
		if(value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean)value);
		}
		else if(value instanceof Integer)
		{
			editor.putInt(key, (Integer)value);
		}
		else if(value instanceof Long)
		{
			editor.putLong(key, (Long)value);
		}
		else if(value instanceof Float)
		{
			editor.putFloat(key, (Float)value);
		}
		else if(value == null)
		{
			editor.putString(key, "");
		}
		else
		{
			editor.putString(key, String.valueOf(value));
		}
		// commit writes to disk synchronously and blocks the caller until it is done.
		editor.commit();
	}
	
	private static Object getData(Context ctx, String fileName, String key, Object defValue)
	{
		SharedPreferences sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// If a value of another type is stored under the same key, SharedPreferences throws
		// ClassCastException.
		if(defValue instanceof Boolean)
		{
			return sp.getBoolean(key, (Boolean)defValue);
		}
		else if(defValue instanceof Integer)
		{
			return sp.getInt(key, (Integer)defValue);
		}
		else if(defValue instanceof Long)
		{
			return sp.getLong(key, (Long)defValue);
		}
		else if(defValue instanceof Float)
		{
			return sp.getFloat(key, (Float)defValue);
		}
		else if(defValue == null)
		{
			return sp.getString(key, "");
		}
		else
		{
			return sp.getString(key, String.valueOf(defValue));
		}
	}
}
