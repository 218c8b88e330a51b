/*
 * Robolectric tests of the two app pages, run against fake installed packages: Alpha and beta as
 * user apps, Gamma as a system app. A temporary folder serves as the backup path. The AsyncTask
 * executor is set to run scans inline unless a test replaces it. The tests cover listing and
 * waiting dialogs, the sort menu and its persistence across recreation, the search filter, check
 * toggling with the bar buttons, and the long-press menu actions.
 */
package com.dorreto.uninstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.fragment.adapter.AppRecyclerViewAdapter;
import com.dorreto.uninstaller.utils.SharePreferences;
import com.ypan.uninstaller.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File alphaApk;
	private File backups;

	@Before
	public void installApps() throws Exception {
		// 5000 zero bytes give Alpha a real size and give the backup copy something to compare.
		alphaApk = tmp.newFile("alpha.apk");
		Files.write(alphaApk.toPath(), new byte[5000]);
		backups = tmp.newFolder("backups");
		// The trailing slash is needed because backupApp joins the path and the file name without
		// a separator.
		SharePreferences.setBackupPath(RuntimeEnvironment.getApplication(), backups.getPath() + "/");
		// The update times 200, 100 and 300 fix the time sort orders; only Gamma carries
		// FLAG_SYSTEM.
		Helper.install("com.example.alpha", "Alpha", "1.0", 200, false, alphaApk);
		Helper.install("com.example.beta", "beta", "2.1", 100, false, tmp.newFile("beta.apk"));
		Helper.install("com.example.gamma", "Gamma", "3", 300, true, tmp.newFile("gamma.apk"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void pagesListUserOrSystemAppsWhileWaitingShowsOnce() {
		List<Runnable> scans = new ArrayList<Runnable>();
		// Queues the scans instead of running them, so the waiting dialogs stay visible for the
		// first checks.
		ShadowPausedAsyncTask.overrideExecutor(scans::add);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<Dialog> waiting = ShadowDialog.getShownDialogs();
		// The pager creates the current page and its neighbour, so two pages each show one dialog.
		assertEquals(2, waiting.size());
		assertTrue(waiting.get(0).isShowing());
		// A copy is run so that tasks queued while running do not disturb the iteration.
		new ArrayList<Runnable>(scans).forEach(Runnable::run);
		// Idling lets the scan results reach the main thread, where the dialogs are closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(waiting.get(0).isShowing() || waiting.get(1).isShowing());

		BaseFragment user = Helper.page(activity, 0);
		// The app under test is itself an installed user app. In the default newest-first order it
		// comes after Alpha (200) and beta (100).
		assertEquals(Arrays.asList("Alpha", "beta", "Uninstaller"), Helper.names(Helper.adapter(user)));
		View row = Helper.list(user).findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Alpha", ((TextView) row.findViewById(R.id.name)).getText());
		assertEquals("1.0", ((TextView) row.findViewById(R.id.version)).getText());
		// The header is hidden on the user page but shown on the system page.
		assertEquals(View.GONE, user.getView().findViewById(R.id.header).getVisibility());

		BaseFragment system = Helper.page(activity, 1);
		assertEquals(Arrays.asList("Gamma"), Helper.names(Helper.adapter(system)));
		assertEquals(View.VISIBLE, system.getView().findViewById(R.id.header).getVisibility());
	}

	@Test
	public void sortItemsReorderAndStayCheckedWhenThePageIsMadeAgain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppRecyclerViewAdapter adapter = Helper.adapter(Helper.page(controller.get(), 0));
		int[] items = { R.id.sortTimeAsc, R.id.sortNameAsc, R.id.sortNameDesc, R.id.sortTimeDesc };
		// Uninstaller's update time is below 100, so it leads the oldest-first order. The name
		// sort is case-sensitive: uppercase "Uninstaller" sorts before lowercase "beta".
		String[][] orders = { { "Uninstaller", "beta", "Alpha" }, { "Alpha", "Uninstaller", "beta" },
				{ "beta", "Uninstaller", "Alpha" }, { "Alpha", "beta", "Uninstaller" } };
		for (int i = 0; i < items.length; i++) {
			shadowOf(controller.get()).clickMenuItem(items[i]);
			assertArrayEquals(orders[i], Helper.names(adapter).toArray());
		}
		shadowOf(controller.get()).clickMenuItem(R.id.sortNameDesc);
		// Recreating checks that the chosen sort is kept, both as the checked menu item and in the
		// order the rebuilt page lists.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.sortNameDesc).isChecked());
		assertArrayEquals(orders[2], Helper.names(Helper.adapter(Helper.page(controller.get(), 0))).toArray());
	}

	@Test
	public void filterKeepsNamesContainingTheTextInAnyCase() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppRecyclerViewAdapter adapter = Helper.adapter(Helper.page(activity, 0));
		Menu menu = shadowOf(activity).getOptionsMenu();
		SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
		// "eTA" matches only "beta", which shows the filter ignores case.
		search.setQuery("eTA", false);
		assertEquals(Arrays.asList("beta"), Helper.names(adapter));
		search.setQuery("", false);
		// An empty query brings back all three rows.
		assertEquals(3, adapter.getItemCount());
	}

	@Test
	public void rowAndCheckboxClicksToggleAndTheBarSelectsAll() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BaseFragment user = Helper.page(activity, 0);
		AppRecyclerViewAdapter adapter = Helper.adapter(user);
		RecyclerView list = Helper.list(user);
		// A plain click on row 0 checks it just as a checkbox click does on row 1; a second
		// checkbox click then unchecks row 1.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
		assertEquals(2, adapter.getCheckedList().size());
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
		assertEquals(Arrays.asList(adapter.getItem(0)), adapter.getCheckedList());

		activity.findViewById(R.id.select_all).performClick();
		assertEquals(3, adapter.getCheckedList().size());
		activity.findViewById(R.id.unselect_all).performClick();
		assertEquals(0, adapter.getCheckedList().size());
	}

	@Test
	public void longPressOpensShowsDetailsAndBacksUp() throws Exception {
		// Registers a launcher activity for Alpha so that the "open" option finds an intent to
		// start.
		ComponentName main = new ComponentName("com.example.alpha", "com.example.alpha.Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = Helper.list(Helper.page(activity, 0));

		choose(list, 0);
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		choose(list, 1);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.alpha", details.getDataString());

		choose(list, 2);
		// The copy is named by label and version: "Alpha" + "1.0" + ".apk".
		File copy = new File(backups, "Alpha1.0.apk");
		// The backup runs off the main thread under a ProgressDialog, so the test waits until that
		// dialog has closed.
		Helper.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
		// The copy must match the installed APK byte for byte.
		assertArrayEquals(Files.readAllBytes(alphaApk.toPath()), Files.readAllBytes(copy.toPath()));
	}

	/** Long-presses the first row and picks an option. */
	private static void choose(RecyclerView list, int option) {
		// Idling after the long press lets the option dialog appear; idling after the pick lets
		// its action run.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		dialog.getRecyclerView().findViewHolderForAdapterPosition(option).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
