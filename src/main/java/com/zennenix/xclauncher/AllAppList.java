package com.zennenix.xclauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every launchable app (data), and what the last operations added, removed and modified, for
 * LauncherReceiver to bind and then clear.
 */
public class AllAppList {
	public ArrayList<AppInfo> data = new ArrayList<AppInfo>();
	public ArrayList<AppInfo> added = new ArrayList<AppInfo>();
	public ArrayList<AppInfo> removed = new ArrayList<AppInfo>();
	public ArrayList<AppInfo> modified = new ArrayList<AppInfo>();

	private IconCache mIconCache;

	public AllAppList(IconCache iconCache) {
		mIconCache = iconCache;
	}

	/**
	 * A component that data already holds is not added again.
	 */
	public void add(AppInfo info) {
		for (AppInfo app : data) {
			if (app.componentName.equals(info.componentName)) {
				return;
			}
		}
		data.add(info);
		added.add(info);
	}

	public void clear() {
		data.clear();
		added.clear();
		removed.clear();
		modified.clear();
	}

	public void addPackage(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		for (ResolveInfo info : findActivitiesForPackage(pm, packageName)) {
			add(new AppInfo(pm, info, mIconCache, null));
		}
	}

	public void removePackage(String packageName) {
		for (int i = data.size() - 1; i >= 0; i--) {
			if (packageName.equals(data.get(i).componentName.getPackageName())) {
				removed.add(data.remove(i));
			}
		}
	}

	/**
	 * Entries whose activity is gone go to removed, the others get their title and icon again and go
	 * to modified, and activities new to data are added.
	 */
	public void updatePackage(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		HashMap<ComponentName, ResolveInfo> matches = new HashMap<ComponentName, ResolveInfo>();
		for (ResolveInfo info : findActivitiesForPackage(pm, packageName)) {
			matches.put(new ComponentName(info.activityInfo.packageName, info.activityInfo.name), info);
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			AppInfo app = data.get(i);
			if (!packageName.equals(app.componentName.getPackageName())) {
				continue;
			}
			ResolveInfo info = matches.remove(app.componentName);
			if (info == null) {
				removed.add(data.remove(i));
			} else {
				mIconCache.remove(app.componentName);
				mIconCache.getTitleAndIcon(app, info, null);
				modified.add(app);
			}
		}
		for (ResolveInfo info : matches.values()) {
			add(new AppInfo(pm, info, mIconCache, null));
		}
	}

	private static List<ResolveInfo> findActivitiesForPackage(PackageManager pm, String packageName) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);
		return pm.queryIntentActivities(mainIntent, 0);
	}
}
