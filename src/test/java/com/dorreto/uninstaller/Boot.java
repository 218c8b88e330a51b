/*
 * Prints the app's pages instead of asserting on them. main runs this class's single test through
 * JUnitCore, prints the trace of any failure, and exits with 0 or 1. The test selects each page in
 * turn so that the bar buttons carry that page's labels. It then prints the page title, the four
 * button texts, and every row's name, version and package.
 */
package com.dorreto.uninstaller;

import com.dorreto.uninstaller.fragment.BaseFragment;
import com.dorreto.uninstaller.fragment.adapter.AppRecyclerViewAdapter;
import com.ypan.uninstaller.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.support.v4.view.ViewPager;
import android.widget.Button;

/**
 * Starts the app in a Robolectric sandbox and prints each page and what it lists:
 * mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Boot {

	public static void main(String[] args) {
		// Running through JUnitCore lets RobolectricTestRunner set up the Android sandbox that a
		// plain main method would not have.
		Result result = JUnitCore.runClasses(Boot.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code tells a script whether the run failed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Scans run as soon as they start, so each page is filled once the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The loop runs over the adapter's count, so it follows however many titles the resources
		// hold.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Helper.page makes this page current before printing, so the labels read below belong
			// to it.
			BaseFragment page = Helper.page(activity, i);
			AppRecyclerViewAdapter adapter = Helper.adapter(page);
			System.out.println("== " + pager.getAdapter().getPageTitle(i) + " | buttons: "
					+ text(activity, R.id.uninstall) + ", " + text(activity, R.id.select_all) + ", "
					+ text(activity, R.id.unselect_all) + ", " + text(activity, R.id.delete));
			for (int n = 0; n < adapter.getItemCount(); n++) {
				System.out.println("  " + adapter.getItem(n).appName + " " + adapter.getItem(n).version
						+ " (" + adapter.getItem(n).packageName + ")");
			}
		}
	}

	private static CharSequence text(MainActivity activity, int id) {
		return ((Button) activity.findViewById(id)).getText();
	}
}
