/*
 * Tests that a running launcher's grid follows package and configuration broadcasts. setUp
 * installs Alpha and Gamma and starts the launcher. Each test then changes Robolectric's
 * PackageManager the way a real change would, sends the matching broadcast through sendPackage or
 * sendBroadcast, runs the main looper, and checks the grid's titles. tearDown joins the threads
 * that PACKAGE_ADDED starts before deleting files.
 */
package com.zennenix.xclauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Package and configuration broadcasts keep the running launcher's grid in step. */
@RunWith(RobolectricTestRunner.class)
public class PackageBroadcastTest {
	private Application app;
	private ActivityController<MainActivity> launcher;
	private GridView grid;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.install("com.example.alpha", "Alpha", 0, "1");
		Host.install("com.example.gamma", "Gamma", 0, "1");
		launcher = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the posted load so that the grid is filled before it is read.
		idle();
		grid = launcher.get().findViewById(R.id.imggrid);
	}

	@After
	public void tearDown() throws Exception {
		Host.joinApkFileThreads();
		Host.cleanUp();
	}

	@Test
	public void installedAppAppearsAtItsSortedPlace() throws Exception {
		// Installing alone changes nothing; the broadcast adds Beta at its sorted place between
		// Alpha and Gamma.
		Host.install("com.example.beta", "Beta", 0, "1");
		sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.beta", false);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), Host.titles(grid));
	}

	@Test
	public void changedOrReplacedAppIsUpdatedNotDoubled() throws Exception {
		// Same package and component with a new title. AllAppList.updatePackage refreshes the
		// entry instead of adding one, and the re-sort moves it: Alpha renamed Zulu gives Gamma,
		// Zulu.
		Host.install("com.example.alpha", "Zulu", 0, "2");
		sendPackage(Intent.ACTION_PACKAGE_CHANGED, "com.example.alpha", false);
		assertEquals(Arrays.asList("Gamma", "Zulu"), Host.titles(grid));

		Host.install("com.example.alpha", "Able", 0, "3");
		// A replacing PACKAGE_ADDED for a component already in the list must still leave one
		// entry, now titled Able and sorted first.
		sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.alpha", true);
		assertEquals(Arrays.asList("Able", "Gamma"), Host.titles(grid));
	}

	@Test
	public void changedSystemAppShownByTheIniKeepsItsSortedPlace() throws Exception {
		Host.write("/mnt/shared/ShareFolder/AndroidShare/config/apps.ini", "[SHOW_APP]\ncom.example.beta=true\n");
		ShadowSystemProperties.override("zennenix.app_config", "apps.ini");
		Host.install("com.example.beta", "Beta", ApplicationInfo.FLAG_SYSTEM, "1");
		// A second launcher is started after the ini and the system app exist, and grid now points
		// at its view.
		grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.imggrid);
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		idle();
		// A system app shown by the ini must stay between Alpha and Gamma after a change, rather
		// than being dropped or moved to the end.
		sendPackage(Intent.ACTION_PACKAGE_CHANGED, "com.example.beta", false);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), Host.titles(grid));
	}

	@Test
	public void removedAppLeavesUnlessItIsBeingReplaced() throws Exception {
		shadowOf(app.getPackageManager()).removePackage("com.example.alpha");
		// A removal flagged as replacing keeps the app, because a new install follows; only the
		// non-replacing removal takes Alpha out.
		sendPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.alpha", true);
		assertEquals(Arrays.asList("Alpha", "Gamma"), Host.titles(grid));
		sendPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.alpha", false);
		assertEquals(Arrays.asList("Gamma"), Host.titles(grid));
	}

	@Test
	public void unavailableAppsLeaveForNowAndComeBackWhenAvailable() throws Exception {
		String[] packages = { "com.example.alpha" };
		// EXTRA_CHANGED_PACKAGE_LIST names the packages; unavailable removes Alpha from the grid,
		// and available brings it back in sorted place.
		app.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
				.putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, packages));
		idle();
		assertEquals(Arrays.asList("Gamma"), Host.titles(grid));
		app.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
				.putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, packages));
		idle();
		assertEquals(Arrays.asList("Alpha", "Gamma"), Host.titles(grid));

		// Removals reach the launcher as permanent only when the package was uninstalled.
		final List<Boolean> permanence = new ArrayList<Boolean>();
		((XcLauncherApplication) app).receiver.initialize(new LauncherReceiver.Callback() {
			public void bindAllApplications(ArrayList<AppInfo> apps) {}
			public void bindAppsAdded(ArrayList<AppInfo> apps) {}
			public void bindAppsUpdated(ArrayList<AppInfo> apps) {}
			public void bindAppsRemoved(ArrayList<AppInfo> apps, boolean permanent) {
				permanence.add(permanent);
			}
		});
		app.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
				.putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, packages));
		idle();
		sendPackage(Intent.ACTION_PACKAGE_REMOVED, "com.example.gamma", false);
		// Unavailability is reported as not permanent and uninstalling as permanent, in that
		// order.
		assertEquals(Arrays.asList(false, true), permanence);
	}

	@Test
	public void localeOrMccChangeReloadsFromPackageManager() {
		// The relabel is seen only when a reload happens. A configuration change that alters
		// neither locale nor mcc keeps Gamma; after the mcc change the reload shows Gamma Old, and
		// a locale change then shows Gamma Neu.
		Host.install("com.example.gamma", "Gamma Old", 0, "1");
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		idle();
		assertEquals(Arrays.asList("Alpha", "Gamma"), Host.titles(grid));
		RuntimeEnvironment.setQualifiers("mcc310");
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		idle();
		assertEquals(Arrays.asList("Alpha", "Gamma Old"), Host.titles(grid));

		Host.install("com.example.gamma", "Gamma Neu", 0, "1");
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		idle();
		assertEquals(Arrays.asList("Alpha", "Gamma Neu"), Host.titles(grid));
	}

	@Test
	public void destroyedLauncherGetsNoMoreChanges() throws Exception {
		// After destroy, a package broadcast must no longer reach the old grid.
		launcher.pause().stop().destroy();
		Host.install("com.example.beta", "Beta", 0, "1");
		sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.example.beta", false);
		assertEquals(Arrays.asList("Alpha", "Gamma"), Host.titles(grid));
	}

	/**
	 * For PACKAGE_ADDED, writes the APK that the started thread looks for and marks the share copy
	 * it will make for cleanUp. It then sends the broadcast with EXTRA_REPLACING and runs the main
	 * looper.
	 */
	private void sendPackage(String action, String pkg, boolean replacing) throws Exception {
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// Lets the thread that PACKAGE_ADDED starts find the APK at once.
			Host.write("/data/app/" + pkg + "-1.apk", "apk");
			Host.made("/mnt/shared/ShareFolder/" + pkg + ".apk");
		}
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
