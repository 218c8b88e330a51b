/*
 * Shows the .apk files in the backup folder from SharePreferences.getBackupPath as a checkable
 * list, and lets the user install or delete the checked ones. An SDCardListener created in
 * onCreate reports file writes and deletions through onChange. onChange schedules a debounced
 * MSG_REFRESH_DATA on mHandler. That message, and onLoadData, start a BackupTask that lists the
 * folder in the background and hands the paths to updateDisplay. updateDisplay turns each path
 * into an ApkInfo and fills the list that the adapter built in initView shares. Install and delete
 * run on plain threads that bracket their work with start (obj 0) and finish (obj 1) messages to
 * mHandler.
 */
package com.dorreto.uninstaller.fragment.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.fragment.adapter.ApkInfo;
import com.dorreto.uninstaller.fragment.adapter.AppRecyclerViewAdapter;
import com.dorreto.uninstaller.utils.PackageUtils;
import com.dorreto.uninstaller.utils.SLog;
import com.dorreto.uninstaller.utils.SharePreferences;
import com.ypan.uninstaller.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class BackupFragment extends BaseFragment implements onFileChangedListener{
	private static final String TAG =BackupFragment.class.getSimpleName();
	/**
	 * Message codes for mHandler; MSG_INSTALL_APK is also handed to PackageUtils.install_root
	 * together with mHandler, and MSG_DELETE_APK is sent by onDeleteClick.
	 */
	public static final int MSG_REFRESH_DATA = 0x1000;
	public static final int MSG_INSTALL_APK = 0x1001;
	public static final int MSG_DELETE_APK = 0x1002;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * each BackupTask started from handleMessage is executed from that thread.
	 */
	private final Handler mHandler = new Handler(){
	
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case MSG_REFRESH_DATA:
				{
					// A fresh BackupTask is made every time because an AsyncTask instance can run
					// only once.
					new BackupTask().execute(mActivity);
				}
				break;
				case MSG_INSTALL_APK:
				{
					// 0 = start, 1 = finish
					((Integer)msg.obj).intValue();
				}
				break;
			}
		}
		
	};
	

	
	private static final String INSTALL_DLG = "install_dlg";
	private static final String DELETE_DLG = "delete_dlg";
    /**
     * Watches the backup folder; it is created and started in onCreate, and stopped and cleared in
     * onDestroy.
     */
    private SDCardListener   mListener = null;
    /**
     * The last result of getFileList; it stays null until the first BackupTask finishes, and that
     * null is how onLoadData and BackupTask recognise the first load.
     */
    private ArrayList<String> mFilelist;
    /**
     * The adapter is constructed with this same list object, so updateDisplay clears and refills
     * it in place rather than replacing it.
     */
    private final ArrayList<ApkInfo> mApkInfoList = new ArrayList<ApkInfo>();
   
    private View mEmptyView;
    private TextView mEmptyText;
    
    private RecyclerView       mRecyclerView;

	private AppRecyclerViewAdapter mRecyclerAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    
    public static BackupFragment newInstance() {
		return new BackupFragment();
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	// The folder path is read once here, so the listener watches that folder for the
    	// fragment's whole lifetime.
    	mListener = new SDCardListener(this, SharePreferences.getBackupPath(mActivity));
    	mListener.startWatching();
	}
    
    @Override
    public void onDestroy() {
    	if(mListener != null)
    	{
    		mListener.stopWatching();
    		mListener = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    }

    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return initView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.menu_backup, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}
	
	private void showAlertDialog(int dialogID)
	{	
	}
	
	@Override
	public void onChange(int msg) {
		// A finished write and a deletion both lead to the same refresh. Removing any pending
		// MSG_REFRESH_DATA first collapses a burst of events into one reload 100 ms after the last
		// one; for example, three files copied in quick succession produce a single BackupTask.
		switch(msg)
		{
			case FileObserver.CLOSE_WRITE://8
			{
				mHandler.removeMessages(MSG_REFRESH_DATA);
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DATA, 100);
				break;
			}
			
			case FileObserver.DELETE://512
			{
				mHandler.removeMessages(MSG_REFRESH_DATA);
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DATA, 100);
				break;
			}
		}
	}

	private void updateDisplay(ArrayList<String> fileList)
	{
		mFilelist = fileList;
		// noData is true for a null or empty list, and it switches the empty view and the recycler
		// in opposite directions.
		boolean noData = fileList == null || fileList.size() == 0;
		mEmptyView.setVisibility(noData ? View.VISIBLE  : View.GONE);
    	mRecyclerView.setVisibility(!noData ? View.VISIBLE : View.GONE);
    	
    	// The empty text tells the two cases apart: storage that is not mounted versus a folder
    	// without apk files.
    	if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			mEmptyText.setText(R.string.backup_list_unmount_sdcard);
		}
		else
		{
			mEmptyText.setText(R.string.backup_list_noapk);
		}
		
		// Each path is parsed into an ApkInfo here.
		mApkInfoList.clear();
		for(String path : fileList)
		{
			// An unreadable archive gives null and is left out.
			ApkInfo info = PackageUtils.getApkInfo(mActivity, path);
			if(info != null)
			{
				mApkInfoList.add(info);
			}
		}
		
		// The adapter exists only after initView has run; before that the list is filled but no
		// view is told.
		if(mRecyclerAdapter != null)
		{
			mRecyclerAdapter.update(mApkInfoList);
		}
	}
	
	/**
	 * Runs on the BackupTask worker thread. It returns the absolute paths of files whose names end
	 * in ".apk"; the match is case-sensitive, so "a.APK" is skipped. The result is empty when
	 * listFiles gives null, which happens for a missing or unreadable folder.
	 */
	private ArrayList<String> getFileList()
	{
        File       file     = null;
        File[]     list     = null; 
        ArrayList<String> filelist = new ArrayList<String>();
        
        file = new File(SharePreferences.getBackupPath(mActivity));		

		if(file != null)
		{
			SLog.d(TAG, "file = " + file);
			
			FilenameFilter filter = new FilenameFilter() 
			{
				
				@Override
				public boolean accept(File dir, String filename) 
				{
					return filename.endsWith(".apk");
				}
			};
			
			list = file.listFiles(filter);
        
			if(list != null)
			{
				SLog.d(TAG, "list size = " + list.length);
				for(File f : list)
				{
					filelist.add(f.getAbsolutePath());
				}
			}
		
			SLog.d(TAG, "filelist size " + filelist.size());
		}
		return filelist;
	}
	
	private View initView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) 
	{
		
		View root = inflater.inflate(R.layout.backup, container, false);
    	mEmptyView = root.findViewById(R.id.backup_list_noapk);
    	mEmptyText = (TextView)root.findViewById(R.id.backup_list_noapk_text);
    	
    	mRecyclerView = (RecyclerView)root.findViewById(R.id.recycler_view);
    	mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
    	mRecyclerView.setLayoutManager(mLinearLayoutManager);
    	// The fragment itself is the adapter's callback target for item, checkbox and button
    	// events, and the adapter reads mApkInfoList.
    	mRecyclerAdapter = new AppRecyclerViewAdapter(mActivity, mApkInfoList, this, true);

    	mRecyclerView.setAdapter(mRecyclerAdapter);

    	
    	return root;
	}

	@Override
	public void onUninstallClick() 
	{
		// Installs the file behind each checked entry with PackageUtils.install_root on a worker
		// thread. When nothing is checked, no message at all is sent.
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				if(mRecyclerAdapter != null)
				{
					ArrayList<ApkInfo> list = mRecyclerAdapter.getCheckedList();
					
					if(list.size() != 0)
					{	
						Message msgstart = new Message();
						msgstart.what = MSG_INSTALL_APK;
						msgstart .obj = 0;
						mHandler.sendMessage(msgstart);
						
						for(ApkInfo info : list)
						{
							if(info != null)
							{
								PackageUtils.install_root(mActivity, info.backpath, MSG_INSTALL_APK, mHandler);
							}
						}
					
						Message msgend = new Message();
						msgend.what = MSG_INSTALL_APK;
						msgend .obj = 1;
						mHandler.sendMessage(msgend);
					}
				}
			}
		}).start();
	}

	@Override
	public void onSelAllClick() {
		if(mRecyclerAdapter != null)
		{
			mRecyclerAdapter.checkAll();
		}
	}

	@Override
	public void onUnSelAllClick() {
		if(mRecyclerAdapter != null)
		{
			mRecyclerAdapter.uncheckAll();
		}
	}

	@Override
	public void onDeleteClick() {
		// Deletes the backup file of every checked entry on a worker thread. The list is not
		// reloaded here; refreshes arrive through onChange.
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				ArrayList<ApkInfo> list = mRecyclerAdapter.getApkList();
				
				Message msgstart = new Message();
				msgstart.what = MSG_DELETE_APK;
				msgstart .obj = 0;
				mHandler.sendMessage(msgstart);
				
				for(ApkInfo info : list)
				{
					if(info != null && info.isChecked)
					{
						new File(info.backpath).delete();
					}
				}
				
				Message msgend = new Message();
				msgend.what = MSG_DELETE_APK;
				msgend .obj = 1;
				mHandler.sendMessage(msgend);
			}
		}).start();
		
	}

	@Override
	public void onLoadData(boolean bforceUpdate) 
	{
		// Loads only while attached to an activity, and only when nothing has been loaded yet or a
		// forced update is asked for. A call with false after the first load has finished does
		// nothing.
		if(mActivity != null && (mFilelist == null || bforceUpdate))
		{
			new BackupTask().execute(mActivity);
		}
	}

	@Override
	public void onItemClick(View item, int postion) {
		if(mRecyclerAdapter != null)
		{
			// Item taps and checkbox taps both go to checkPos for the same position.
			mRecyclerAdapter.checkPos(postion);
		}
	}

	@Override
	public void onItemLongClick(View item, int postion) {
		Log.e("test", "长按操作 pos = " + postion);
		
	}

	@Override
	public void onCheckBoxClick(View checkBox, int postion) {
		if(mRecyclerAdapter != null)
		{
			mRecyclerAdapter.checkPos(postion);
		}
	}
	
	/**
	 * Lists the folder with getFileList in doInBackground and passes the result to updateDisplay
	 * in onPostExecute.
	 */
	class BackupTask extends AsyncTask<Context, Integer, ArrayList<String>>
	{

		@Override
		protected ArrayList<String> doInBackground(Context... params) {
			return getFileList();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			SLog.d(TAG, "onCancelled.................");
			super.onCancelled();
		}
		@Override
		protected void onPreExecute() {
			SLog.d(TAG, "onPreExecute..............");
			// The waiting indicator appears only on the first load (mFilelist still null), so
			// later background refreshes don't flash it.
			if(mFilelist == null && mActivity != null)
			{
				showWaiting();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			SLog.d(TAG, "onPostExecute.................");	
			// This is checked before updateDisplay sets mFilelist, so it matches the showWaiting
			// call made in onPreExecute of the first load.
			if(mFilelist == null && mActivity != null)
			{
				hideWaiting();
			}
			updateDisplay(result);
		}
	}
}
