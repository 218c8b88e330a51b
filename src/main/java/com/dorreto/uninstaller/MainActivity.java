/*
 * Shows three swipeable pages and forwards the four bottom-bar clicks to whichever page is in
 * view. An anonymous FragmentPagerAdapter builds the pages: position 0 is an UninstallFragment
 * made with false, position 1 one made with true, and any later position a BackupFragment. Each
 * time the pager settles a primary page, the adapter records that page in mCurrent and relabels
 * two of the buttons. onClick then picks the callback by button id, so the same button asks a
 * different page to act as the user swipes.
 */
package com.dorreto.uninstaller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.fragment.all.UninstallFragment;
import com.dorreto.uninstaller.fragment.backup.BackupFragment;
import com.ypan.uninstaller.R;

/**
 * Three pages (user apps, system apps, backups) above a bar of four buttons that act on the
 * page in view.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * The page last made primary by the pager; onClick calls into it without a null check.
	 */
	private BaseFragment mCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The length of this array sets the page count, and every position past 1 falls to the
		// default case, so a fourth title would add a second backup page.
		final String[] titles = getResources().getStringArray(R.array.pages);
		final Button uninstall = (Button) findViewById(R.id.uninstall);
		final Button delete = (Button) findViewById(R.id.delete);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return UninstallFragment.newInstance(false);
				case 1:
					return UninstallFragment.newInstance(true);
				default:
					return BackupFragment.newInstance();
				}
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				// The pager can call this again for the same page, and the assignments below give
				// the same result each time.
				super.setPrimaryItem(container, position, object);
				mCurrent = (BaseFragment) object;
				// On the backup page the first button reads Install and the last reads Delete; on
				// both app pages they read Uninstall and Settings. The ids stay the same, so the
				// page decides what onDeleteClick does.
				boolean isBackup = object instanceof BackupFragment;
				uninstall.setText(isBackup ? R.string.install : R.string.uninstall);
				delete.setText(isBackup ? R.string.delete : R.string.settings);
			}
		});
	}

	/** The bottom bar's buttons, set in the layout. */
	public void onClick(View button) {
		// select_all and unselect_all keep the same label on every page.
		switch (button.getId()) {
		case R.id.uninstall:
			mCurrent.onUninstallClick();
			break;
		case R.id.select_all:
			mCurrent.onSelAllClick();
			break;
		case R.id.unselect_all:
			mCurrent.onUnSelAllClick();
			break;
		case R.id.delete:
			mCurrent.onDeleteClick();
			break;
		}
	}
}
