package com.zennenix.xclauncher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Keeps each component's icon bitmap until remove. Titles are read from PackageManager on every
 * load, so a reload shows labels that changed since.
 */
public class IconCache {
	private final Context mContext;
	private final PackageManager mPackageManager;
	private final int mIconDpi;
	private final HashMap<ComponentName, Bitmap> mIcons = new HashMap<ComponentName, Bitmap>();

	public IconCache(Context context) {
		mContext = context;
		mPackageManager = context.getPackageManager();
		mIconDpi = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getLauncherLargeIconDensity();
	}

	public Drawable getFullResDefaultActivityIcon() {
		return Resources.getSystem().getDrawableForDensity(android.R.mipmap.sym_def_app_icon, mIconDpi);
	}

	public void remove(ComponentName componentName) {
		mIcons.remove(componentName);
	}

	/**
	 * Sets the title of application from labelCache, or PackageManager when labelCache is null or
	 * lacks it, and its icon from the cache, made and kept on the first request.
	 */
	public void getTitleAndIcon(AppInfo application, ResolveInfo info,
			HashMap<Object, CharSequence> labelCache) {
		ComponentName key = application.componentName;
		CharSequence title = labelCache == null ? null : labelCache.get(key);
		if (title == null) {
			title = info.loadLabel(mPackageManager).toString();
			if (labelCache != null) {
				labelCache.put(key, title);
			}
		}
		application.title = title;
		Bitmap icon = mIcons.get(key);
		if (icon == null) {
			icon = Utilities.createIconBitmap(info.activityInfo.loadIcon(mPackageManager), mContext);
			mIcons.put(key, icon);
		}
		application.iconBitmap = icon;
	}
}
