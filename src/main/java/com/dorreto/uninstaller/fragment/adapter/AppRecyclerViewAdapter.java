/*
 * Shows rows of ApkInfo in a RecyclerView, for installed packages or, when isBackup is set, for
 * backup archives. The list is held by reference and each row's check state lives in the ApkInfo
 * itself. Toggles and select-all therefore change the shared objects that getCheckedList later
 * reads. Row, checkbox and long-press events do not change state here; ViewHolder passes them,
 * with the adapter position, to the BaseFragment. That page then decides whether to call checkPos.
 * Icons are loaded through IconCache under an MD5 hex key.
 */
package com.dorreto.uninstaller.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.utils.IconCache;
import com.ypan.uninstaller.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Rows of installed packages, or of backup archives; clicks go back to the fragment.
 */
public class AppRecyclerViewAdapter extends RecyclerView.Adapter<AppRecyclerViewAdapter.ViewHolder> {

	private final Context mContext;
	private final BaseFragment mFragment;
	/**
	 * Chooses the icon key in onBindViewHolder: the archive path for backups, the package name
	 * otherwise.
	 */
	private final boolean isBackup;
	/**
	 * Replaced whole by update and never copied, so the caller's list is the one that gets
	 * reordered or checked.
	 */
	private ArrayList<ApkInfo> mApkList;

	public AppRecyclerViewAdapter(Context ctx, ArrayList<ApkInfo> list, BaseFragment fragment) {
		// The form used for app pages, with isBackup false.
		this(ctx, list, fragment, false);
	}

	public AppRecyclerViewAdapter(Context ctx, ArrayList<ApkInfo> list, BaseFragment fragment,
			boolean isBackup) {
		mContext = ctx;
		mApkList = list;
		mFragment = fragment;
		this.isBackup = isBackup;
	}

	public void update(ArrayList<ApkInfo> list) {
		mApkList = list;
		// The new list may differ in size and order, so every row is rebound.
		notifyDataSetChanged();
	}

	/**
	 * Flips one row, for example unchecked to checked. Only that row is rebound, so its CheckBox
	 * shows the new state. The position must be between 0 and size-1, or get throws.
	 */
	public void checkPos(int postion) {
		ApkInfo info = mApkList.get(postion);
		info.isChecked = !info.isChecked;
		notifyItemChanged(postion);
	}

	public void checkAll() {
		setAllChecked(true);
	}

	public void uncheckAll() {
		setAllChecked(false);
	}

	private void setAllChecked(boolean checked) {
		// On an empty list nothing is set and only the redraw happens.
		for (ApkInfo info : mApkList) {
			info.isChecked = checked;
		}
		notifyDataSetChanged();
	}

	public ArrayList<ApkInfo> getCheckedList() {
		// A new list of the same ApkInfo objects, in display order; it is empty when nothing is
		// checked.
		ArrayList<ApkInfo> list = new ArrayList<ApkInfo>();
		for (ApkInfo info : mApkList) {
			if (info.isChecked) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<ApkInfo> getApkList() {
		// The live list, not a copy.
		return mApkList;
	}

	public ApkInfo getItem(int postion) {
		return mApkList.get(postion);
	}

	@Override
	public int getItemCount() {
		return mApkList.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false because RecyclerView attaches the row itself.
		return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.app_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ApkInfo info = mApkList.get(position);
		holder.name.setText(info.appName);
		holder.version.setText(info.version);
		// The formatter picks the unit from the byte count, for example kB for the 5000-byte test
		// archive.
		holder.size.setText(Formatter.formatFileSize(mContext, info.apkSize));
		// Holders are reused across rows, so the check state must be set on every bind or a
		// recycled box would keep the last row's state.
		holder.check.setChecked(info.isChecked);
		// A backup is told apart by its file, an installed app by its package.
		IconCache.getInstance(mContext).getIcon(md5(isBackup ? info.backpath : info.packageName),
				holder.icon, info);
	}

	/**
	 * Turns the text into a 32-character lowercase hex key. BigInteger(1, ...) reads the digest as
	 * positive, and %032x restores any leading zeros, so a digest starting with byte 0x0a still
	 * gives 32 digits. getBytes uses the platform's default charset.
	 */
	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An inner, non-static class so that its listeners can reach mFragment.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		final ImageView icon;
		final TextView name;
		final TextView version;
		final TextView size;
		final CheckBox check;

		ViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			name = (TextView) itemView.findViewById(R.id.name);
			version = (TextView) itemView.findViewById(R.id.version);
			size = (TextView) itemView.findViewById(R.id.size);
			check = (CheckBox) itemView.findViewById(R.id.check);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			// The CheckBox takes its own clicks, so they reach onClick with v == check rather than
			// as row clicks.
			check.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v == check) {
				// getAdapterPosition can be NO_POSITION (-1) while the layout is changing; it is
				// passed on as it is.
				mFragment.onCheckBoxClick(v, getAdapterPosition());
			} else {
				mFragment.onItemClick(v, getAdapterPosition());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			mFragment.onItemLongClick(v, getAdapterPosition());
			// Returning true consumes the long press, so no plain click follows it.
			return true;
		}
	}
}
