/*
 * Holds one launchable activity for the grid. The constructor derives the component from the
 * ResolveInfo's package and class name, builds an explicit MAIN/LAUNCHER intent for it, and only
 * then asks IconCache for the title and icon.
 */
package com.zennenix.xclauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * One launchable activity in the grid: its title, icon and the intent that starts it.
 */
public class AppInfo {
	public CharSequence title;
	public ComponentName componentName;
	public Intent intent;
	public Bitmap iconBitmap;

	public AppInfo(PackageManager pm, ResolveInfo info, IconCache iconCache,
			HashMap<Object, CharSequence> labelCache) {
		componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The component set here makes the intent start exactly this activity, not whichever one
		// matches the action and category.
		intent.setComponent(componentName);
		// Must come after componentName is set, because getTitleAndIcon keys both the label cache
		// and the icon cache by it.
		iconCache.getTitleAndIcon(this, info, labelCache);
	}
}
