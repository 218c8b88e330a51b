/*
 * Robolectric tests of the main screen. They check the three pages and their titles, and the bar
 * labels before and after moving to the backup page. They check the app page's four checkable sort
 * items, with newest-first checked at start. They also check that the last bar button on an app
 * page opens SettingsActivity, and that unticking the backup option there is saved to the default
 * preferences.
 */
package com.dorreto.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.Button;

import com.dorreto.uninstaller.fragment.all.UninstallFragment;
import com.dorreto.uninstaller.fragment.backup.BackupFragment;
import com.ypan.uninstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithThreeSwitchablePagesAndFourButtons() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// One page per entry of the pages string array.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("User apps", pager.getAdapter().getPageTitle(0));
		assertTrue(Helper.page(activity, 0) instanceof UninstallFragment);
		assertEquals("Uninstall", ((Button) activity.findViewById(R.id.uninstall)).getText());
		assertEquals("Select all", ((Button) activity.findViewById(R.id.select_all)).getText());
		assertEquals("Unselect all", ((Button) activity.findViewById(R.id.unselect_all)).getText());
		// On an app page the last button reads Settings even though its id is delete.
		assertEquals("Settings", ((Button) activity.findViewById(R.id.delete)).getText());

		assertTrue(Helper.page(activity, 2) instanceof BackupFragment);
		// Helper.page has moved the pager to the backup page, which relabels the same two buttons.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Install", ((Button) activity.findViewById(R.id.uninstall)).getText());
		assertEquals("Delete", ((Button) activity.findViewById(R.id.delete)).getText());
	}

	@Test
	public void appPageMenuHasTheFourSortItems() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Newest-first is the order the app pages start with.
		assertTrue(menu.findItem(R.id.sortTimeDesc).isChecked());
		assertTrue(menu.findItem(R.id.sortTimeAsc).isCheckable());
		assertTrue(menu.findItem(R.id.sortNameDesc).isCheckable());
		assertTrue(menu.findItem(R.id.sortNameAsc).isCheckable());
	}

	@Test
	public void settingsButtonOpensSettingsWhereBackupStaysOff() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The delete-id button calls onDeleteClick on the app page, which starts the settings
		// screen.
		activity.findViewById(R.id.delete).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		// The settings screen is started with the captured intent, as the system would start it.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		CheckBoxPreference backup = (CheckBoxPreference) settings.get().findPreference("backup");
		// The backup option starts ticked.
		assertTrue(backup.isChecked());
		// Clicking list item 0 toggles the first preference, which is the backup checkbox.
		settings.get().getListView().performItemClick(null, 0, 0);
		settings.pause().stop().destroy();

		// A new instance must read the value back from storage.
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		assertFalse(((CheckBoxPreference) settings.get().findPreference("backup")).isChecked());
		// A stored false is the only way to get false here, since the default passed is true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("backup", true));
	}
}
