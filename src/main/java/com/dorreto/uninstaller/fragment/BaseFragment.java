/*
 * Base class for MainActivity's pages. It keeps the host activity while attached, lets the page
 * add options-menu items, and starts an unforced data load once the activity exists. It also owns
 * a single waiting dialog that subclasses open and close around their work. Subclasses supply the
 * load step and the bar and row callbacks.
 */
package com.dorreto.uninstaller.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ypan.uninstaller.R;

/**
 * A page of MainActivity: the bottom bar calls the four click callbacks, AppRecyclerViewAdapter
 * the three row callbacks.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach; showWaiting builds its dialog on it, so it is only
	 * valid between those two calls.
	 */
	protected Activity mActivity;
	private ProgressDialog mWaitingDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets subclasses contribute items, such as the sort entries the tests click, to the
		// activity's options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load passes false, which leaves the subclass free to reuse data it already
		// has.
		onLoadData(false);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	protected void showWaiting() {
		// The null check keeps at most one dialog open, however many times this is called before
		// hideWaiting.
		if (mWaitingDialog == null) {
			mWaitingDialog = ProgressDialog.show(mActivity, null, getString(R.string.scan), true);
		}
	}

	protected void hideWaiting() {
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
			// Cleared so that the next showWaiting opens a fresh dialog; calling hideWaiting with
			// no dialog does nothing.
			mWaitingDialog = null;
		}
	}

	public abstract void onUninstallClick();

	public abstract void onSelAllClick();

	public abstract void onUnSelAllClick();

	public abstract void onDeleteClick();

	public abstract void onLoadData(boolean bforceUpdate);

	public abstract void onItemClick(View item, int postion);

	public abstract void onItemLongClick(View item, int postion);

	public abstract void onCheckBoxClick(View checkBox, int postion);
}
