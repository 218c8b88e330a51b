/*
 * Steps shared by the tests and Boot. It installs fake packages into Robolectric's package
 * manager, builds real archives with aapt, and finds a page, its list and its adapter through the
 * pager's fragment tags. It can also pump the main looper until a condition holds and read the su
 * log file.
 */
package com.dorreto.uninstaller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.fragment.adapter.AppRecyclerViewAdapter;
import com.ypan.uninstaller.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the tests and Boot: packages, archives, pages, waiting, the su log. */
class Helper {

	/**
	 * The file suLog reads; the SU_LOG environment variable overrides the default path.
	 */
	static final File SU_LOG = new File(System.getenv().getOrDefault("SU_LOG", "/tmp/su.log"));

	/** Runs the main looper until the condition holds, while worker threads go on. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds with 10 ms sleeps, so about five seconds plus the idling time. The
		// sleeps give worker threads time to post their results.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		// One last check after the final round; it fails with "timed out" if the condition is
		// still false.
		assertTrue("timed out", condition.call());
	}

	/**
	 * The label comes from nonLocalizedLabel, so no resources are needed. lastUpdateTime feeds the
	 * time sorts, sourceDir is the file whose length ApkInfo reads, and FLAG_SYSTEM decides which
	 * app page lists the package.
	 */
	static PackageInfo install(String pkg, String label, String version, long time, boolean system,
			File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.lastUpdateTime = time;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info;
	}

	/** A real archive made by aapt from a manifest alone. */
	static File makeApk(File dir, String name, String pkg, String label) throws Exception {
		// Each manifest goes in its own temporary directory, so the same name can be built more
		// than once.
		File manifest = new File(Files.createTempDirectory(name).toFile(), "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionName=\"2.0\"><application android:label=\""
				+ label + "\"/></manifest>").getBytes());
		File apk = new File(dir, name + ".apk");
		// Needs aapt on the PATH and a framework-res.apk at the fixed path; -f overwrites an
		// archive that already exists.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		// A non-zero exit from aapt fails the calling test.
		assertTrue(aapt.waitFor() == 0);
		manifest.delete();
		return apk;
	}

	static BaseFragment page(MainActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The jump is made without animation, and idling lets the pager create and attach the page
		// before it is looked up.
		pager.setCurrentItem(position, false);
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags its fragments as "android:switcher:" + pager id + ":" + item
		// id. The item id defaults to the position.
		return (BaseFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static AppRecyclerViewAdapter adapter(BaseFragment page) {
		return (AppRecyclerViewAdapter) list(page).getAdapter();
	}

	static RecyclerView list(BaseFragment page) {
		return (RecyclerView) page.getView().findViewById(R.id.recycler_view);
	}

	static List<String> names(AppRecyclerViewAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			names.add(adapter.getItem(i).appName);
		}
		return names;
	}

	static List<String> suLog() throws Exception {
		// A missing log file reads as an empty list.
		return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : Collections.<String>emptyList();
	}
}
