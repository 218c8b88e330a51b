/*
 * Loads app icons into ImageViews through a process-wide singleton, keyed by an md5 string.
 * getIcon first shows what loadHeader finds at once: the in-memory LruCache, then a JPEG file in
 * ICON_CACHE_PATH, else the default icon. On a full miss, one background thread pulls the icon
 * from the apk file or from the installed package, saves it in memory and as a JPEG, and posts it
 * back through a Handler. mImageViews maps each view to the key it last asked for, so a late
 * result is applied only if the view still wants that key.
 */
package com.dorreto.uninstaller.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.dorreto.uninstaller.fragment.adapter.ApkInfo;
import com.ypan.uninstaller.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IconCache 
{
	private static final String TAG = IconCache.class.getSimpleName();
	/**
	 * Guards creation of the singleton in getInstance.
	 */
	private static Object classLock = IconCache.class;
	private static IconCache sInstance = null;
	private static Context sCtx;
	/**
	 * With the default sizeOf, LruCache(100) counts entries, so it holds up to 100 bitmaps.
	 */
	private volatile static LruCache<String, Bitmap> mImageCache;
	private volatile static Map<ImageView, String> mImageViews;
	
	private volatile ExecutorService mPool = null;
	private long mGetCount = 0;
	private long mHitCount = 0;
	private Bitmap mDefaultIcon = null;
	private IconCache()
	{
		mImageCache = new LruCache<String, Bitmap>(100);
		// Weak keys let views that are garbage-collected drop out. The map is synchronized because
		// the worker thread reads it with containsValue.
		mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		PriorityThreadFactory threadFactory = new PriorityThreadFactory("uninstall-icon", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// A single thread, so icon extractions run one at a time, in the order submitted, at
		// background priority.
		mPool = Executors.newFixedThreadPool(1, threadFactory);
		BitmapDrawable drawable = (BitmapDrawable)sCtx.getResources().getDrawable(R.drawable.def_icon);
		mDefaultIcon = drawable.getBitmap();
	}

	public static IconCache getInstance(Context ctx)
	{
		synchronized(classLock)
		{
			if(sInstance == null)
			{
				// The constructor reads sCtx, so it is set first. The first caller's Context is
				// kept from then on, and later calls ignore their argument.
				sCtx = ctx;
				sInstance = new IconCache();
			}
			return sInstance;
		}
	}
	
	public synchronized void getIcon(final String md5, final ImageView imageView, final ApkInfo info)
	{
		// The view's key is recorded before loading, so both the callback and the worker see the
		// key this view currently wants.
		mImageViews.put(imageView, md5);
		Bitmap cacheBitmap = loadHeader(md5, new ImageCallback()
		{

			@Override
			public void onLoadImage(Bitmap bm, String md5, ApkInfo info) 
			{
				// only apply if the view has not been reused for another icon
				String oldMd5 = mImageViews.get(imageView);
				// Example: a view asks for A, then for B while A is still loading; A's callback
				// finds B mapped and leaves the view alone.
				if(!TextUtils.isEmpty(oldMd5) && oldMd5.equals(md5))
				{
					setImage(imageView, bm);
				}
			}
		}, info);
		
		// A null result shows the default icon until the callback delivers the real one.
		setImage(imageView, cacheBitmap);
		
	}
	
	private void setImage(final ImageView imageView, final Bitmap bm)
	{
		if(bm == null)
		{
			imageView.setImageBitmap(mDefaultIcon);
		}
		else
		{
			imageView.setImageBitmap(bm);
		}
	}
	
	private Bitmap loadHeader(final String md5, final ImageCallback imageCallback, final ApkInfo info)
	{	
		final Bitmap bitmap;
		mGetCount ++;
		bitmap = mImageCache.get(md5);
		if(bitmap != null)
		{
			mHitCount ++;
			return bitmap;
		}
		else
		{
			// A JPEG read from disk is returned without being put into mImageCache.
			Bitmap jpgbitmap = FileUtils.JpegToBitmap(Define.ICON_CACHE_PATH + md5);
			if(jpgbitmap != null)
			{
				return jpgbitmap;
			}
			else
			{
				
				if(imageCallback != null)
				{
					// Created on the thread that called getIcon, so handleMessage and the callback
					// run there; that thread needs a Looper.
					final Handler handler = new Handler()
					{		
						@Override
						public void handleMessage(Message message) {

							Bitmap headerBitmap = (Bitmap)message.obj;
							if(headerBitmap != null)
							{
								imageCallback.onLoadImage(headerBitmap, md5, info);
							}
							else
							{
								imageCallback.onLoadImage(null, md5, info);
							}
						}
					};
					
					mPool.execute(new Runnable() {
						
						@Override
						public void run() {
							
							// Extraction is skipped when no live view is still mapped to this key.
							// In that case no message is sent and the view keeps the default icon.
							if(mImageViews.containsValue(md5))
							{
								Bitmap bitmapbyone = getBitmap(info, md5);
								if(bitmapbyone != null)
								{
									// Null results are not cached, so a later request tries again.
									mImageCache.put(md5, bitmapbyone);
								}
								Message message = handler.obtainMessage(0, bitmapbyone);
								handler.sendMessage(message);
							}
						}
					});
				}	
			}
		}
		// Reached on a full miss, including when the load was queued; getIcon shows the default
		// icon meanwhile.
		return null;
	}
	
	private Bitmap getBitmap(ApkInfo info, String md5)
	{
		// Entries with a backpath are read from their archive; the others are looked up by
		// packageName among the installed packages.
		return (info.backpath != null) ? getBitmapByPkgPath(info.backpath, md5) : getBitmapByPkgname(info.packageName, md5);
	}
	/**
	 * 通过包名获取Bitmap
	 * 1 获取所有的包
	 * 2 根据包名找到对应的PackageInfo
	 * 3 根据PackageInfo找到对应的icon
	 * 4 返回Bitmap
	 * */
	private Bitmap getBitmapByPkgname(String pkgName, String md5)
	{
		Bitmap bitmap = null;
		Drawable drawable;

		PackageManager pkManager = sCtx.getPackageManager();
		List<PackageInfo> all = pkManager.getInstalledPackages(0);
		PackageInfo pkInfo = getPackageInfo(pkgName, all);
		
		if(pkInfo != null)
		{
			drawable  = pkManager.getApplicationIcon(pkInfo.applicationInfo);
			if(drawable instanceof BitmapDrawable)
			{
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			}
			else
			{
				// A drawable that is not a bitmap is drawn at its intrinsic size onto an ARGB_8888
				// bitmap.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
			if(bitmap != null)
			{
				// The JPEG copy lets JpegToBitmap serve this key after the memory cache evicts it.
				FileUtils.Bitmap2JPEG(bitmap, Define.ICON_CACHE_PATH + md5);
			}
		}
		return bitmap;
	}
	
	private PackageInfo getPackageInfo(String pkgName, List<PackageInfo> all)
	{
		if(pkgName == null || all == null)
		{
			return null;
		}
		
		// The first package with an equal name wins; if none matches, the method logs a warning
		// and returns null.
		PackageInfo pkinfo = null;
		for(PackageInfo info : all)
		{
			if(pkgName.equals(info.packageName))
			{
				pkinfo = info;
				break;
			}
		}
		if(pkinfo == null)
		{
			SLog.w(TAG, "can not find package = " + pkgName);
		}
		return pkinfo;
	}

	
	/***
	 * 通过路径来获取ICON
	 * 1 获取包信息
	 * 2 获取ApplicationInfo信息
	 * 3 通过ApplicationInfo获取ICON
	 * 4 通过ICON获取Bitmap
	 */
	private Bitmap getBitmapByPkgPath(String path, String md5)
	{
		Drawable d;
		Bitmap bm = null;
		
		PackageManager pm = sCtx.getPackageManager();
        // Parses the apk file without installing it.
        PackageInfo pkginfo = pm.getPackageArchiveInfo(path,PackageManager.GET_ACTIVITIES);
		if(pkginfo == null)
		{
			// A damaged or partly written archive gets the default icon.
			return null;
		}
        ApplicationInfo appinfo = pkginfo.applicationInfo;
        // Pointing publicSourceDir at the archive lets PackageManager resolve the icon resources
        // from the file, since the package isn't installed.
        appinfo.publicSourceDir = path;
        d = pm.getApplicationIcon(appinfo);
        if(d instanceof BitmapDrawable)
		{
			bm = ((BitmapDrawable)d).getBitmap();
		}
		else
		{
			bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
					d.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bm);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
		}
        if(bm != null)
		{
			FileUtils.Bitmap2JPEG(bm, Define.ICON_CACHE_PATH + md5);
		}
        return bm;
	}
}
