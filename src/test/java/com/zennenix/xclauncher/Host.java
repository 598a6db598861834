package com.zennenix.xclauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for tests and the start: apps in Robolectric's PackageManager, and files on this
 * machine's device paths that are removed again.
 */
class Host {
	private static final List<File> made = new ArrayList<File>();

	/** Installs (or updates) pkg with one launchable activity, pkg.Main, titled title. */
	static void install(String pkg, String title, int flags, String versionName) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		pm.installPackage(info);
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = component.getClassName();
		activity.nonLocalizedLabel = title;
		activity.applicationInfo = info.applicationInfo;
		pm.addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(component, filter);
	}

	static List<String> titles(GridView grid) {
		ListAdapter adapter = grid.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((AppInfo) adapter.getItem(i)).title.toString());
		}
		return titles;
	}

	/** Writes path, making its missing folders; cleanUp removes the file or the top folder made. */
	static File write(String path, String content) throws IOException {
		File file = new File(path);
		File top = file;
		for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			top = dir;
		}
		if (!top.exists()) {
			made.add(top);
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/** Marks a file that the code under test makes, for cleanUp. */
	static File made(String path) {
		File file = new File(path);
		made.add(file);
		return file;
	}

	static void cleanUp() {
		for (File file : made) {
			delete(file);
		}
		made.clear();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Waits for the threads that PACKAGE_ADDED starts (ApkFileHandleRunnable's, left unnamed). */
	static void joinApkFileThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Thread-") && thread != Thread.currentThread()) {
				thread.join(30000);
			}
		}
	}
}
