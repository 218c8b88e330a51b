package com.dorreto.uninstaller.fragment.backup;

import android.os.FileObserver;

import java.io.File;

/**
 * Watches the backup folder and hands each event code to the listener. The folder is made first,
 * since nothing is reported for one that doesn't exist.
 */
public class SDCardListener extends FileObserver 
{
	private final onFileChangedListener mListener;
	
	public SDCardListener(onFileChangedListener listener, String path)
	{
		super(path);
		new File(path).mkdirs();
		mListener = listener;
	}

	@Override
	public void onEvent(int event, String path) 
	{
		mListener.onChange(event & FileObserver.ALL_EVENTS);
	}
}
