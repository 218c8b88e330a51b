/*
 * Lists installed packages in a RecyclerView, either those with the system flag or those without
 * it, and lets the user filter, sort, uninstall and back them up. getApkinfoList scans the
 * PackageManager and sorts the result by the stored sort type. UpdataDisplay then filters that
 * list by the current search text, keeps it in mApkInfoList and hands it to the adapter. DBTask
 * runs the scan off the main thread for the first and forced loads, while search, sort changes and
 * UNINSTALL_PKG messages rescan on the thread that handles them. Uninstall and single-app backup
 * run on new threads and report back through the two Handlers, which own the list refresh and the
 * progress dialog.
 */
package com.dorreto.uninstaller.fragment.all;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorreto.uninstaller.SettingsActivity;
import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.fragment.adapter.ApkInfo;
import com.dorreto.uninstaller.fragment.adapter.AppRecyclerViewAdapter;
import com.dorreto.uninstaller.utils.FileUtils;
import com.dorreto.uninstaller.utils.PackageUtils;
import com.dorreto.uninstaller.utils.SLog;
import com.dorreto.uninstaller.utils.SharePreferences;
import com.ypan.uninstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UninstallFragment extends BaseFragment {

	/**
	 * The flag is stored in the arguments bundle and read back in onCreate. It chooses system apps
	 * (true) or apps without the system flag (false) for the whole life of the fragment.
	 */
	public static UninstallFragment newInstance(boolean isSystemApp) {
		UninstallFragment fragment = new UninstallFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY, isSystemApp);
		fragment.setArguments(args);
		return fragment;
	}

	
	
	private final static String TAG = UninstallFragment.class.getSimpleName();
	
	/**
	 * Both this and UNINSTALL_PKG go to mHandler: UNINSTALL_PKG rescans and redraws, while
	 * MSG_REFRESH_DATA starts a DBTask.
	 */
	private static final int MSG_REFRESH_DATA = 6;

	private static final String KEY = "isSystemApp";
	private static final String WAITDLG = "waitingDlg";

	private static final int HANDLER_MESSAGE_BASE = 0;
	private static final int UNINSTALL_PKG = HANDLER_MESSAGE_BASE + 5;
	private static final int SHOW_BACKUP_BEGIN = HANDLER_MESSAGE_BASE + 3;
	private static final int SHOW_BACKUP_END = HANDLER_MESSAGE_BASE + 4;

	/**
	 * These values are saved through SharePreferences.setSortType and read back by changeSort and
	 * onCreateOptionsMenu. Any other stored value leaves the list in scan order with no menu item
	 * checked.
	 */
	public static final int SORT_BY_TIME_DESC = 1; //时间倒序
	public static final int SORT_BY_TIME_ASC = 2;  //时间升序
	public static final int SORT_BY_NAME_DESC = 3; //字母倒序
	public static final int SORT_BY_NAME_ASC = 4;  //字母升序
	
	/**
	 * These are the what codes for mHandleProgressDialog; arg1 carries the maximum and arg2 the
	 * current progress.
	 */
	private static final int PROGRESS_DIALOG_CREATE_SCAN = 0;
	private static final int PROGRESS_DIALOG_CREATE_BACKUP = 1;
	private static final int PROGRESS_DIALOG_UPDETE = 2;
	private static final int PROGRESS_DIALOG_FINISH = 3;
	private static final int PROGRESS_DIALOG_CANCEL = 4;

	/**
	 * Holds the last list shown and stays null until the first UpdataDisplay. DBTask relies on
	 * that null to show and hide the waiting view only on the first load.
	 */
	private ArrayList<ApkInfo> mApkInfoList = null;
	private boolean isSystemApp = false;
	private LinearLayoutManager mLinearLayoutManager;
	private RecyclerView mRecyclerView;
	private AppRecyclerViewAdapter mRecyclerAdapter;
	private SharedPreferences prefs = null;
	/**
	 * Search text from the SearchView; a null or empty value shows every app.
	 */
	private String mCurFilter;

	/**
	 * Handler() binds to the looper of the thread that creates the fragment, so the rescan and the
	 * DBTask start run there whichever thread sends the message.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UNINSTALL_PKG: {
				UpdataDisplay(getApkinfoList());
				break;
			}
			case MSG_REFRESH_DATA: {
				new DBTask().execute(mActivity);
				break;
			}
			}
		}
	};

	private ProgressDialog mProgressDialog = null;
	private final Handler mHandleProgressDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int MaxProgress = msg.arg1;
			final int CurProgress = msg.arg2;
			switch (msg.what) {
			case PROGRESS_DIALOG_CREATE_SCAN:
				showProgress(R.string.scan, MaxProgress, CurProgress);
				break;
			case PROGRESS_DIALOG_CREATE_BACKUP:
				showProgress(R.string.backup, MaxProgress, CurProgress);
				break;
			// Only an open dialog is updated; updates that arrive after FINISH has closed it are
			// dropped.
			case PROGRESS_DIALOG_UPDETE:
				if (mProgressDialog != null) {
					mProgressDialog.setMax(MaxProgress);
					mProgressDialog.setProgress(CurProgress);
				}
				break;
			case PROGRESS_DIALOG_FINISH:
			case PROGRESS_DIALOG_CANCEL:
				closeProgress();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must have been set by newInstance, otherwise this call throws a
		// NullPointerException.
		this.isSystemApp = getArguments().getBoolean(KEY);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initView(inflater, container, savedInstanceState);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_uninstaller, menu);
		super.onCreateOptionsMenu(menu, inflater);
		SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				mCurFilter = newText;
				UpdataDisplay(getApkinfoList());
				return true;
			}
		});
		// Checks the menu item matching the stored sort type, so the menu shows the order in
		// effect.
		if (mActivity != null) {
			int sortType = SharePreferences.getSortType(mActivity);
			switch(sortType){
			case SORT_BY_TIME_DESC:
				menu.findItem(R.id.sortTimeDesc).setChecked(true);
				break;
			case SORT_BY_TIME_ASC:
				menu.findItem(R.id.sortTimeAsc).setChecked(true);
				break;
			case SORT_BY_NAME_DESC:
				menu.findItem(R.id.sortNameDesc).setChecked(true);
				break;
			case SORT_BY_NAME_ASC:
				menu.findItem(R.id.sortNameAsc).setChecked(true);
				break;
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mActivity != null) {
			// Each case stores the new type before calling UpdataDisplay, because getApkinfoList
			// sorts by reading the stored type back. The rescan runs on the calling thread.
			switch(item.getItemId()){
			case R.id.sortTimeDesc:
				SharePreferences.setSortType(mActivity, SORT_BY_TIME_DESC);
				UpdataDisplay(getApkinfoList());
				item.setChecked(true);
				break;
			case R.id.sortTimeAsc:
				SharePreferences.setSortType(mActivity, SORT_BY_TIME_ASC);
				UpdataDisplay(getApkinfoList());
				item.setChecked(true);
				break;
			case R.id.sortNameDesc:
				SharePreferences.setSortType(mActivity, SORT_BY_NAME_DESC);
				UpdataDisplay(getApkinfoList());
				item.setChecked(true);
				break;
			case R.id.sortNameAsc:
				SharePreferences.setSortType(mActivity, SORT_BY_NAME_ASC);
				UpdataDisplay(getApkinfoList());
				item.setChecked(true);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onUninstallClick() {
		// The backup preference defaults to true when it is missing or prefs is null. It is copied
		// to a final local so the worker thread can read it.
		boolean temp = true;
		if (prefs != null) {
			temp = prefs.getBoolean("backup", true);
		}
		final boolean isBackup = temp;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mRecyclerAdapter != null) {
					ArrayList<ApkInfo> list = mRecyclerAdapter.getCheckedList();
					if (list.size() != 0) {
						// One refresh message is posted before the loop and another one second
						// after it, so the list is rescanned both when the work starts and after
						// it ends.
						Message msgstart = new Message();
						msgstart.what = UNINSTALL_PKG;
						msgstart.obj = 0;
						mHandler.sendMessage(msgstart);
						for (ApkInfo info : list) {
							// For each checked app, the backup (when enabled) runs before the
							// uninstall call.
							if (isBackup) {
								PackageUtils.backupApp(mActivity,
										info.dataDir, info.appName);
							}
							if (isSystemApp) {
								PackageUtils.uninstall_root_sys(mActivity, info,
										UNINSTALL_PKG, mHandler);
							} else {
								PackageUtils.uninstall_root_app(mActivity, info,
										UNINSTALL_PKG, mHandler);
							}
						}
						Message msgend = new Message();
						msgend.what = UNINSTALL_PKG;
						msgend.obj = 1;
						mHandler.sendMessageDelayed(msgend, 1000);
					}
				}
			}
		}).start();
	}

	@Override
	public void onSelAllClick() {
		if (mRecyclerAdapter != null) {
			mRecyclerAdapter.checkAll();
		}
	}

	@Override
	public void onUnSelAllClick() {
		if (mRecyclerAdapter != null) {
			mRecyclerAdapter.uncheckAll();
		}
	}

	@Override
	public void onDeleteClick() {
		if (mActivity != null) {
			Intent intent = new Intent(mActivity, SettingsActivity.class);
			// Any exception from starting the settings screen is ignored.
			try {
				mActivity.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onLoadData(boolean bforceUpdate) {
		if (mActivity != null) {
			// A scan starts only when nothing has been loaded yet or a reload is forced.
			if (mApkInfoList == null || bforceUpdate) {
				new DBTask().execute();
			}
		}
	}
	
	private View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.uninstall, container, false);
		final TextView headerview = (TextView) root.findViewById(R.id.header);
		if (isSystemApp) {
			headerview.setVisibility(View.VISIBLE);
		} else {
			headerview.setVisibility(View.GONE);
		}
		mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
		mLinearLayoutManager = new LinearLayoutManager(
				mRecyclerView.getContext());
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		// The adapter starts with an empty list and receives data later through update in
		// UpdataDisplay.
		mRecyclerAdapter = new AppRecyclerViewAdapter(mActivity,
				new ArrayList<ApkInfo>(), UninstallFragment.this);
		mRecyclerView.setAdapter(mRecyclerAdapter);
		return root;
	}

	private ArrayList<ApkInfo> getApkinfoList() {
		ArrayList<ApkInfo> userAppList = new ArrayList<ApkInfo>();
		if (mActivity != null) {
			// currentThreadTimeMillis counts the CPU time of the calling thread, so the logged
			// figure leaves out time the thread spent waiting.
			long startTime = SystemClock.currentThreadTimeMillis();
			PackageManager pkManager = mActivity.getPackageManager();
			//获取当前手机的app集合
			List<PackageInfo> allAppList = pkManager.getInstalledPackages(0);
			//遍历集合
			for (PackageInfo pkinfo : allAppList) {
				if (isSystemApp) {
					//判断app是否是系统应用
					if ((pkinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
						userAppList.add(new ApkInfo(pkManager, pkinfo));
					}
				} else {
					if ((pkinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
						userAppList.add(new ApkInfo(pkManager, pkinfo));
					} 
				}
			}
			
			//排序
			changeSort(userAppList);

			long endTime = SystemClock.currentThreadTimeMillis();
			SLog.d("Time-Consume", "getApkinfoList = " + (endTime - startTime)
					+ " ms");
		}

		return userAppList;
	}

	private void UpdataDisplay(ArrayList<ApkInfo> list) {
		// PickByString removes items from the list it is given, so the list passed in is changed
		// and then kept as mApkInfoList.
		mApkInfoList = PickByString(list, mCurFilter);
		if (mApkInfoList != null && mRecyclerAdapter != null) {
			mRecyclerAdapter.update(mApkInfoList);
		}
	}

	private ArrayList<ApkInfo> PickByString(ArrayList<ApkInfo> ApkInfoList,
			String filter) {
		if (!TextUtils.isEmpty(filter)) {
			// After a removal the next item shifts into index i, so i is decremented to test that
			// item on the next pass; without this, the item right after a removed one would skip
			// the test. Matching ignores case, so filter "MAP" keeps "Maps".
			for (int i = 0; i < ApkInfoList.size(); i++) {
				if (!ApkInfoList.get(i).appName.toLowerCase().contains(
						filter.toLowerCase())) {
					ApkInfoList.remove(i);
					i--;
				}
			}
		}
		return ApkInfoList;
	}
	
	private void changeSort(ArrayList<ApkInfo> list) {
		// Sorts the list in place by the stored type; other values leave it unsorted.
		final int type = SharePreferences.getSortType(mActivity);
		switch (type) {
		case SORT_BY_TIME_DESC:
			Collections.sort(list, new Comparator<ApkInfo>() {
				@Override
				public int compare(ApkInfo lhs, ApkInfo rhs) {
					// Descending order: for modifiedTime 200 against 100 this returns -1, so 200
					// comes first.
					return lhs.modifiedTime > rhs.modifiedTime ? -1 :
						lhs.modifiedTime < rhs.modifiedTime ? 1 : 0;
				}
			});
			break;
		case SORT_BY_TIME_ASC:
			Collections.sort(list, new Comparator<ApkInfo>() {
				@Override
				public int compare(ApkInfo lhs, ApkInfo rhs) {
					return lhs.modifiedTime > rhs.modifiedTime ? 1 :
						lhs.modifiedTime < rhs.modifiedTime ? -1 : 0;
				}
			});
			break;
		case SORT_BY_NAME_DESC:
			Collections.sort(list, new Comparator<ApkInfo>() {
				@Override
				public int compare(ApkInfo lhs, ApkInfo rhs) {
					// String.compareTo compares char codes, so the order is case-sensitive. In
					// ascending order "Zoo" comes before "apple" because uppercase letters have
					// lower codes; this descending case swaps the arguments.
					return rhs.appName.compareTo(lhs.appName);
				}
			});
			break;
		case SORT_BY_NAME_ASC:
			Collections.sort(list, new Comparator<ApkInfo>() {
				@Override
				public int compare(ApkInfo lhs, ApkInfo rhs) {
					return lhs.appName.compareTo(rhs.appName);
				}
			});
			break;
		}
	}

	@Override
	public void onItemClick(View item, int postion) {
		if (mRecyclerAdapter != null) {
			mRecyclerAdapter.checkPos(postion);
		}
	}

	@Override
	public void onItemLongClick(View item, final int postion) {
		new MaterialDialog.Builder(mActivity)
			.items(R.array.options)
	      	.itemsCallback(
        		new MaterialDialog.ListCallback() {
                @Override 
        		public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        			// Positions follow R.array.options: 0 launches the app, 1 opens its system
        			// details screen, and 2 backs up its file under appName plus version.
        			ApkInfo info = mRecyclerAdapter.getItem(postion);
        			switch (which) {
        			case 0:
        				PackageUtils.startAPP(mActivity, info.packageName);
        				break;
        			case 1:
        				PackageUtils.showInstalledAppDetails(mActivity, info.packageName);
        				break;
        			case 2:
        				backup(info.dataDir, info.appName + info.version, info.apkSize);
        				break;
        			}
                }
        	})
        	.show();
	}

	@Override
	public void onCheckBoxClick(View checkBox, int postion) {
		if (mRecyclerAdapter != null) {
			mRecyclerAdapter.checkPos(postion);
		}
	}
	
	private void showProgress(int resid, int MaxProgress,
			int CurProgress) {
		// A dialog is built only when none is open, so a second create message while one is
		// showing is ignored. The user cannot dismiss it; it stays until closeProgress.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setTitle(getResources().getString(resid));
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MaxProgress);
			mProgressDialog.setProgress(CurProgress);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	private void closeProgress() {
		// Nulling the field lets the next create message build a new dialog.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}

	}

	/**
	 * Copies the file on a new thread and drives the progress dialog through
	 * mHandleProgressDialog, so the dialog calls run on that handler's thread.
	 */
	final BackupListener listener = new BackupListener() {

		@Override
		public void onBackup(final String file, final String name,
				final long size) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(SHOW_BACKUP_BEGIN);
					// size >> 10 divides by 1024 to fit the int dialog maximum; for example,
					// 5,242,880 >> 10 = 5120.
					Message msg = Message.obtain(mHandleProgressDialog,
							PROGRESS_DIALOG_CREATE_BACKUP,
							(int) (size >> 10), 0);
					mHandleProgressDialog.sendMessage(msg);
					String path = SharePreferences.getBackupPath(mActivity);
					File f = new File(path);
					f.mkdirs();
					// The name is appended to the stored path with no separator added, so the
					// backup path must end with one for the copy to land inside that directory.
					FileUtils.CopyFile(file, (path + name + ".apk"),
							new ProcessCallback() {
								@Override
								public void onProcess(int cursize) {
									// Each callback reports cursize as the current progress
									// against the same maximum.
									Message msg = Message.obtain(
											mHandleProgressDialog,
											PROGRESS_DIALOG_UPDETE,
											(int) (size >> 10), cursize);
									mHandleProgressDialog.sendMessage(msg);
								}
							});
					// The finish message sets progress to the maximum and closes the dialog.
					msg = Message.obtain(mHandleProgressDialog,
							PROGRESS_DIALOG_FINISH, (int) (size >> 10),
							(int) (size >> 10));
					mHandleProgressDialog.sendMessage(msg);
					mHandler.sendEmptyMessage(SHOW_BACKUP_END);
				}
			}).start();
		}
	};
	
	private void backup(String file, String name, long size) {
		// Nothing is started when the source path is null.
		if (file != null) {
			listener.onBackup(file, name, size);
		}
	}

	public interface BackupListener {
		void onBackup(final String file, final String name, final long size);
	}

	/**
	 * Runs getApkinfoList off the main thread and applies the result on the main thread through
	 * UpdataDisplay; the Context argument is not read.
	 */
	class DBTask extends AsyncTask<Context, Integer, ArrayList<ApkInfo>> {

		@Override
		protected ArrayList<ApkInfo> doInBackground(Context... params) {
			return getApkinfoList();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			// mApkInfoList is still null only before the first display, so the waiting view
			// appears only on the first load.
			if (mApkInfoList == null) {
				showWaiting();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ArrayList<ApkInfo> result) {
			// This check must run before UpdataDisplay, which assigns mApkInfoList; checked
			// afterwards, the waiting view would never be hidden.
			if (mApkInfoList == null) {
				hideWaiting();
			}

			UpdataDisplay(result);
		}
	}
}
