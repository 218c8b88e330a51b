/*
 * Robolectric tests drive MainActivity through its uninstall, install and delete buttons, then
 * check the root commands recorded in Helper's su log and the files left in a temporary backup
 * folder. setUp clears that log, points the backup path at a fresh folder, reports external
 * storage as mounted, makes AsyncTask work run inline and registers three packages. Pages are
 * reached by index: 0 lists the user apps, 1 the system app and 2 the backups. Background results
 * are awaited by polling with Helper.waitFor, and posted main-thread work is run by idling the
 * main looper.
 */
package com.dorreto.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.fragment.adapter.ApkInfo;
import com.dorreto.uninstaller.fragment.adapter.AppRecyclerViewAdapter;
import com.dorreto.uninstaller.utils.Define;
import com.dorreto.uninstaller.utils.IconCache;
import com.dorreto.uninstaller.utils.PackageUtils;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RootAndBackupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File backups;
	private File alphaApk;
	private File gammaApk;

	@Before
	public void setUp() throws Exception {
		// Clearing the log first lets each test's size checks count only its own commands.
		Helper.SU_LOG.delete();
		backups = tmp.newFolder("backups");
		SharePreferences.setBackupPath(RuntimeEnvironment.getApplication(), backups.getPath() + "/");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Running AsyncTask work on the calling thread takes one thread out of the timing in these
		// tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		alphaApk = tmp.newFile("alpha.apk");
		// Only alpha gets content, so the first test can match its backup byte for byte against
		// "alpha".
		Files.write(alphaApk.toPath(), "alpha".getBytes());
		gammaApk = tmp.newFile("gamma.apk");
		Helper.install("com.example.alpha", "Alpha", "1.0", 200, false, alphaApk);
		Helper.install("com.example.beta", "Beta", "2.1", 100, false, tmp.newFile("beta.apk"));
		// Gamma is the only package with the true flag, and the system-page test expects it alone
		// there.
		Helper.install("com.example.gamma", "Gamma", "3", 300, true, gammaApk);
	}

	@Test
	public void uninstallSendsPmUninstallForCheckedAppsAfterTheirBackups() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AppRecyclerViewAdapter adapter = Helper.adapter(Helper.page(activity, 0));
		activity.findViewById(R.id.uninstall).performClick();
		// Clicking with nothing checked and then waiting shows that an empty selection sends no
		// command at all.
		Thread.sleep(300);
		assertTrue(Helper.suLog().isEmpty());

		adapter.checkPos(0);
		adapter.checkPos(1);
		activity.findViewById(R.id.uninstall).performClick();
		// Two checked rows must give exactly two commands, in row order, each made after its
		// backup was written.
		Helper.waitFor(() -> Helper.suLog().size() == 2);
		assertEquals(Arrays.asList("pm uninstall com.example.alpha", "pm uninstall com.example.beta"), Helper.suLog());
		assertEquals("alpha", new String(Files.readAllBytes(new File(backups, "Alpha.apk").toPath())));
		assertTrue(new File(backups, "Beta.apk").exists());
		assertTrue("rescanned, so no row is checked", adapter.getCheckedList().isEmpty());

		// With the backup preference off and the old Alpha.apk removed, a third uninstall must
		// leave no new copy behind.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("backup", false).commit();
		new File(backups, "Alpha.apk").delete();
		adapter.checkPos(0);
		activity.findViewById(R.id.uninstall).performClick();
		Helper.waitFor(() -> Helper.suLog().size() == 3);
		assertFalse(new File(backups, "Alpha.apk").exists());
	}

	@Test
	public void uninstallOnTheSystemPageRemovesTheApkFromAWritableSystem() throws Exception {
		// The preference is written before the activity is built, so the page reads it from the
		// start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("backup", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Helper.adapter(Helper.page(activity, 1)).checkAll();
		activity.findViewById(R.id.uninstall).performClick();
		Helper.waitFor(() -> Helper.suLog().size() == 3);
		// The order matters: /system is remounted writable, the quoted APK path is removed, and
		// only then is the package uninstalled.
		assertEquals(Arrays.asList("mount -o remount,rw /system", "rm \"" + gammaApk.getPath() + "\"",
				"pm uninstall com.example.gamma"), Helper.suLog());
	}

	@Test
	public void backupsPageListsReadableArchivesOrSaysThereAreNone() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BaseFragment page = Helper.page(activity, 2);
		// An empty backup folder shows the no-APK view and its text.
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.backup_list_noapk).getVisibility());
		assertEquals(activity.getString(R.string.backup_list_noapk),
				((TextView) page.getView().findViewById(R.id.backup_list_noapk_text)).getText());

		Helper.makeApk(backups, "one", "com.example.one", "One");
		Helper.makeApk(backups, "two", "com.example.two", "Two");
		// broken.apk is not a zip archive, so the expected list of just One and Two shows that
		// unreadable files are skipped.
		Files.write(new File(backups, "broken.apk").toPath(), "not an archive".getBytes());
		page.onLoadData(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("One", "Two"), Helper.names(Helper.adapter(page)).stream().sorted().toList());
		assertEquals(View.GONE, page.getView().findViewById(R.id.backup_list_noapk).getVisibility());

		// A listed archive that is then only partly written must not crash the icon loader.
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Swapping in a handler that records uncaught exceptions catches a crash on a background
		// thread; the finally block restores the old handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ApkInfo one = PackageUtils.getApkInfo(activity, new File(backups, "one.apk").getPath());
			// Cutting one.apk down to the two bytes "PK" leaves a file that is listed but damaged.
			Files.write(new File(one.backpath).toPath(), "PK".getBytes());
			ImageView damaged = new ImageView(activity);
			ImageView next = new ImageView(activity);
			// A key built from nanoTime cannot match an icon file cached by an earlier run.
			String key = "partly-" + System.nanoTime();
			IconCache.getInstance(activity).getIcon(key, damaged, one);
			IconCache.getInstance(activity).getIcon(key + "-two", next,
					PackageUtils.getApkInfo(activity, new File(backups, "two.apk").getPath()));
			// The second icon file appearing under ICON_CACHE_PATH shows that the loader went on
			// past the damaged archive.
			Helper.waitFor(() -> new File(Define.ICON_CACHE_PATH + key + "-two").exists());
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void installSendsPmInstallForTheCheckedBackup() throws Exception {
		File apk = Helper.makeApk(backups, "one", "com.example.one", "One");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Helper.adapter(Helper.page(activity, 2)).checkPos(0);
		activity.findViewById(R.id.uninstall).performClick();
		Helper.waitFor(() -> Helper.suLog().size() == 1);
		assertEquals(Arrays.asList("pm install -r \"" + apk.getPath() + "\""), Helper.suLog());
		// The pause and the idle let results posted after the install command run within this
		// test.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteRemovesTheCheckedBackupAndTheListFollows() throws Exception {
		File one = Helper.makeApk(backups, "one", "com.example.one", "One");
		Helper.makeApk(backups, "two", "com.example.two", "Two");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AppRecyclerViewAdapter adapter = Helper.adapter(Helper.page(activity, 2));
		// The listing order of the two backups is not fixed, so the row is found by its backpath.
		int position = adapter.getItem(0).backpath.equals(one.getPath()) ? 0 : 1;
		adapter.checkPos(position);
		activity.findViewById(R.id.delete).performClick();
		Helper.waitFor(() -> {
			// Idling inside the poll lets the main-thread list refresh run between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return adapter.getItemCount() == 1;
		});
		assertFalse(one.exists());
		assertEquals("Two", adapter.getItem(0).appName);
	}
}
