/*
 * Listens for package, external-storage, locale and configuration broadcasts and keeps an
 * AllAppList in step, reporting the changes to a single Callback. All work runs through one static
 * Handler. LoaderTask queries launcher activities and binds the full list, while
 * PackageUpdatedTask applies add, update or remove, then posts the collected added, modified and
 * removed lists. initialize must set the callback first, because startLoader posts nothing without
 * one. Package-added broadcasts also start an ApkFileHandleRunnable on a new thread. Locale
 * changes and mcc changes force a full reload.
 */
package com.zennenix.xclauncher;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LauncherReceiver extends BroadcastReceiver {


	/**
	 * Static, so every instance shares it; it is bound to the looper of the thread that loads this
	 * class, and posted tasks run in the order they were posted.
	 */
	private static final Handler handler = new Handler();
	private static final Collator sCollator = Collator.getInstance();

	/**
	 * Sorts by title with the locale collator; equal titles fall back to the component name, so
	 * two apps both labelled "Mail" still get a fixed order.
	 */
	public static final Comparator<AppInfo> APP_NAME_COMPARATOR = new Comparator<AppInfo>() {
		public final int compare(AppInfo a, AppInfo b) {
			int result = sCollator.compare(a.title.toString(),
					b.title.toString());
			if (result == 0) {
				result = a.componentName.compareTo(b.componentName);
			}
			return result;
		}
	};

	/**
	 * Last seen mobile country code; onReceive compares the current one against it to decide
	 * whether to reload.
	 */
	protected int mPreviousConfigMcc;
	private int mBatchSize; // 0 is all apps at once
	private int mAllAppsLoadDelay;

	private XcLauncherApplication mApp;
	private final boolean mAppsCanBeOnExternalStorage;
	/**
	 * Guards mCallback assignment, the loader start and the reset of mAllAppsLoaded.
	 */
	private final Object mLock = new Object();
	private AllAppList mAllAppsList;
	private IconCache mIconCache;
	private Bitmap mDefaultIcon;

	private LoaderTask mLoaderTask;
	private boolean mAllAppsLoaded;
	private Callback mCallback;

	@SuppressLint("NewApi")
	public LauncherReceiver(XcLauncherApplication context, IconCache iconCache) {
		mAppsCanBeOnExternalStorage = !Environment.isExternalStorageEmulated();
		mApp = context;
		mAllAppsList = new AllAppList(iconCache);
		mIconCache = iconCache;
		mDefaultIcon = Utilities.createIconBitmap(mIconCache
				.getFullResDefaultActivityIcon(), context);

		final Resources res = context.getResources();

		mAllAppsLoadDelay = 0;
		// With a batch size of 0, loadAllAppsByBatch adds and binds every app in one batch.
		mBatchSize = 0;

		final Configuration config = res.getConfiguration();
		mPreviousConfigMcc = config.mcc;
	}

	public void initialize(Callback callback) {
		synchronized (mLock) {
			mCallback = callback;
		}
	}

	public void startLoader(Context context, boolean isLaunching) {
		synchronized (mLock) {
			XcLog.d("LauncherReceiver", "startLoader isLaunching="
					+ isLaunching);
			// Without a callback nothing is posted, so a loader requested before initialize is
			// simply dropped.
			if (mCallback != null) {
				mLoaderTask = new LoaderTask(context, isLaunching);
				handler.post(mLoaderTask);
			}
		}
	}

	public void startLoaderFromBackground() {
		// Background loads use the application as context and report isLaunching as false.
		startLoader(mApp, false);
	}

	/**
	 * Marks all apps as not loaded and starts loading them again.
	 */
	private void forceReload() {
		synchronized (mLock) {
			mAllAppsLoaded = false;
		}

		startLoaderFromBackground();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (Intent.ACTION_PACKAGE_ADDED.equals(action)
				|| Intent.ACTION_PACKAGE_CHANGED.equals(action)
				|| Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

			// The data URI "package:com.example.app" yields "com.example.app".
			final String packageName = intent.getData()
					.getSchemeSpecificPart();

			boolean replacing = intent.getBooleanExtra(
					Intent.EXTRA_REPLACING, false);
			XcLog.d("LauncherReceiver", "pakcageName=" + packageName
					+ ",replacing=" + replacing);

			int op = PackageUpdatedTask.OP_NONE;

			// An empty name or the launcher's own package leaves op at OP_NONE, so nothing is
			// queued and no ApkFileHandleRunnable starts.
			if (packageName.length() == 0 || packageName == null) {
				// they sent us a bad intent
			} else if (packageName.equals("com.zennenix.xclauncher")) {
				// this is just launcher. we shouldn't act on ourselves.
			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				op = PackageUpdatedTask.OP_UPDATE;
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// A removal that is part of a replace is ignored here; the following PACKAGE_ADDED
				// with replacing set becomes OP_UPDATE.
				if (!replacing) {
					op = PackageUpdatedTask.OP_REMOVE;
				}
				// else, we are replacing the package, so a PACKAGE_ADDED will
				// be sent
				// later, we will update the package at this time
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				if (!replacing) {
					op = PackageUpdatedTask.OP_ADD;
				} else {
					op = PackageUpdatedTask.OP_UPDATE;
				}
				// The replacing flag becomes the runnable's bPlaced, so a replaced package takes
				// the overwrite-in-place path there.
				new Thread(new ApkFileHandleRunnable(context, packageName,
						replacing)).start();
			} 

			if (op != PackageUpdatedTask.OP_NONE) {
				enqueuePackageUpdated(new PackageUpdatedTask(op,
						new String[] { packageName }));
			}
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
			String packages[] = intent
					.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			// Newly available packages are queued as additions and a full reload is also started.
			enqueuePackageUpdated(new PackageUpdatedTask(
					PackageUpdatedTask.OP_ADD, packages));
			startLoaderFromBackground();
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE
				.equals(action)) {
			String packages[] = intent
					.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			// Unavailable packages are removed like uninstalls, but the task later reports them
			// with permanent set to false.
			enqueuePackageUpdated(new PackageUpdatedTask(
					PackageUpdatedTask.OP_UNAVAILABLE, packages));
		} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
			// If we have changed locale we need to clear out the labels in all
			// apps/workspace.
			forceReload();
		} else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			// Check if configuration change was an mcc/mnc change which would
			// affect app resources
			// and we would need to clear out the labels in all apps/workspace.
			// Same handling as above for ACTION_LOCALE_CHANGED
			Configuration currentConfig = context.getResources()
					.getConfiguration();
			// Only an mcc change forces a reload, and the stored mcc is updated on every
			// configuration change.
			if (mPreviousConfigMcc != currentConfig.mcc) {
				XcLog.d("LauncherReceiver",
						"Reload apps on config change. curr_mcc:"
								+ currentConfig.mcc + " prevmcc:"
								+ mPreviousConfigMcc);
				forceReload();
			}
			// Update previousConfig
			mPreviousConfigMcc = currentConfig.mcc;
		}
	}

	void enqueuePackageUpdated(PackageUpdatedTask task) {
		// Using the shared handler keeps package updates ordered with loader runs and binding
		// posts.
		handler.post(task);
	}

	/**
	 * Every method is called from a runnable posted to the shared handler.
	 */
	public static interface Callback {

		public void bindAllApplications(final ArrayList<AppInfo> apps);

		public void bindAppsAdded(ArrayList<AppInfo> apps);

		public void bindAppsUpdated(ArrayList<AppInfo> apps);

		public void bindAppsRemoved(ArrayList<AppInfo> apps, boolean permanent);
	}

	private class PackageUpdatedTask implements Runnable {
		int mOp;
		String[] mPackages;

		public static final int OP_NONE = 0;
		public static final int OP_ADD = 1;
		public static final int OP_UPDATE = 2;
		public static final int OP_REMOVE = 3; // uninstalled
		public static final int OP_UNAVAILABLE = 4; // external media unmounted

		public PackageUpdatedTask(int op, String[] packages) {
			mOp = op;
			mPackages = packages;
		}

		public void run() {
			final Context context = mApp;

			final String[] packages = mPackages;
			// Each of the given package names is applied in turn with the same operation.
			final int N = packages.length;
			switch (mOp) {
			case OP_ADD:
				for (int i = 0; i < N; i++) {
					XcLog.d("LauncherReceiver",
							"mAllAppsList.addPackage " + packages[i]
									+ "mAllAppsList="
									+ String.valueOf(mAllAppsList));
					mAllAppsList.addPackage(context, packages[i]);
				}
				break;
			case OP_UPDATE:
				for (int i = 0; i < N; i++) {
					XcLog.d("LauncherReceiver", "mAllAppsList.updatePackage "
							+ packages[i]);
					mAllAppsList.updatePackage(context, packages[i]);
				}
				break;
			case OP_REMOVE:
			case OP_UNAVAILABLE:
				for (int i = 0; i < N; i++) {
					XcLog.d("LauncherReceiver", "mAllAppsList.removePackage "
							+ packages[i]);
					mAllAppsList.removePackage(packages[i]);
				}
				break;
			}

			ArrayList<AppInfo> added = null;
			ArrayList<AppInfo> removed = null;
			ArrayList<AppInfo> modified = null;

			// Each non-empty change list is taken and replaced with a new empty one, so the next
			// task starts from nothing; removed apps also lose their cached icons.
			if (mAllAppsList.added.size() > 0) {
				added = mAllAppsList.added;
				XcLog.d("LauncherReceiver", "added in UpdatePackageTask");
				mAllAppsList.added = new ArrayList<AppInfo>();
			}
			if (mAllAppsList.removed.size() > 0) {
				XcLog.d("LauncherReceiver", "removed in UpdatePackageTask");
				removed = mAllAppsList.removed;
				mAllAppsList.removed = new ArrayList<AppInfo>();
				for (AppInfo applicationInfo : removed) {
					mIconCache.remove(applicationInfo.intent.getComponent());
				}
			}
			if (mAllAppsList.modified.size() > 0) {
				XcLog.d("LauncherReceiver", "modified in UpdatePackageTask");
				modified = mAllAppsList.modified;
				mAllAppsList.modified = new ArrayList<AppInfo>();
			}

			// The callback is read once here; each posted runnable binds only if mCallback is
			// still that same non-null object, so a replaced callback never gets this task's
			// lists.
			final Callback callbacks = mCallback;

			if (callbacks == null) {
				// who knows what happened while we were gone
				XcLog
						.w("LauncherReceiver",
								"Nobody to tell about the new app.  Launcher is probably loading.");
			} else {
				if (added != null) {
					final ArrayList<AppInfo> addedFinal = added;
					handler.post(new Runnable() {
						public void run() {
							Callback cb = mCallback;
							if (callbacks == cb && cb != null) {
								callbacks.bindAppsAdded(addedFinal);
							}
						}
					});
				}
				if (modified != null) {
					final ArrayList<AppInfo> modifiedFinal = modified;
					handler.post(new Runnable() {
						public void run() {
							Callback cb = mCallback;
							if (callbacks == cb && cb != null) {
								callbacks.bindAppsUpdated(modifiedFinal);
							}
						}
					});
				}
				if (removed != null) {
					// OP_REMOVE gives true; OP_UNAVAILABLE gives false, since the app may return
					// when media is mounted again.
					final boolean permanent = mOp != OP_UNAVAILABLE;
					final ArrayList<AppInfo> removedFinal = removed;
					handler.post(new Runnable() {
						public void run() {
							Callback cb = mCallback;
							if (callbacks == cb && cb != null) {
								callbacks.bindAppsRemoved(removedFinal,
										permanent);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Runnable that loads all apps and binds them to the callback.
	 */
	private class LoaderTask implements Runnable {
		private Context mContext;
		private boolean mIsLaunching;
		/**
		 * Shared by every AppInfo built during one load, so a label is looked up once per load.
		 */
		private HashMap<Object, CharSequence> mLabelCache;

		LoaderTask(Context context, boolean isLaunching) {
			mContext = context;
			mIsLaunching = isLaunching;
			mLabelCache = new HashMap<Object, CharSequence>();
		}

		public void run() {
			loadAndBindAllApps();
		}

		private void loadAndBindAllApps() {
			XcLog.d("LauncherReceiver", "loadAndBindAllApps mAllAppsLoaded="
					+ mAllAppsLoaded);
			// The first run loads everything, and later runs rebind from the list already held;
			// forceReload clears the flag so the next run loads again.
			if (!mAllAppsLoaded) {
				loadAllAppsByBatch();
				synchronized (LoaderTask.this) {
					mAllAppsLoaded = true;
				}
			} else {
				onlyBindAllApps();
			}
		}

		private void onlyBindAllApps() {
			XcLog.d("LauncherReceiver", "onlyBindAllApps");
			// A shallow copy, so the bound list is not changed by later additions to the data
			// list.
			final ArrayList<AppInfo> list = (ArrayList<AppInfo>) mAllAppsList.data
					.clone();
			Runnable r = new Runnable() {
				public void run() {
					final long t = SystemClock.uptimeMillis();
					final Callback callbacks = mCallback;
					if (callbacks != null) {
						callbacks.bindAllApplications(list);
					}
					XcLog.d("LauncherReceiver", "bound all " + list.size()
							+ " apps from cache in "
							+ (SystemClock.uptimeMillis() - t) + "ms");
				}
			};

			handler.post(r);
		}

		private void loadAllAppsByBatch() {
			XcLog.d("LauncherReceiver", "start load all Apps in loadAllAppsByBatch");
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			final PackageManager packageManager = mContext.getPackageManager();
			List<ResolveInfo> apps = null;

			// Starting N at MAX_VALUE lets the loop enter, and the first pass replaces it with the
			// real activity count.
			int N = Integer.MAX_VALUE;

			int i = 0;
			int batchSize = -1;
			while (i < N) {
				if (i == 0) {
					// A null or empty query returns with nothing bound, and loadAndBindAllApps
					// still marks the apps as loaded.
					mAllAppsList.clear();
					apps = packageManager.queryIntentActivities(mainIntent, 0);
					if (apps == null) {
						return;
					}
					N = apps.size();
					if (N == 0) {
						return;
					}
					if (mBatchSize == 0) {
						batchSize = N;
					} else {
						batchSize = mBatchSize;
					}

				}

				int j = 0;
				while (i < N && j < batchSize) {
					mAllAppsList.add(new AppInfo(packageManager, apps.get(i),
							mIconCache, mLabelCache));
					i++;
					j++;
				}

				// True only for the first batch: with 25 apps and a batch size of 10, batches end
				// at i=10, 20 and 25, so only the first uses bindAllApplications and the rest use
				// bindAppsAdded.
				final boolean first = i <= batchSize;
				final Callback callbacks = mCallback;
				final ArrayList<AppInfo> added = mAllAppsList.added;
				// The batch's added list is handed over and replaced with an empty one, so each
				// posted bind gets its own batch.
				mAllAppsList.added = new ArrayList<AppInfo>();

				handler.post(new Runnable() {
					public void run() {
						if (callbacks != null) {
							if (first) {
								callbacks.bindAllApplications(added);
							} else {
								callbacks.bindAppsAdded(added);
							}
						} else {
							XcLog.i("LauncherReceiver",
									"not binding apps: no Launcher activity");
						}
					}
				});
			}
		}
	}
}
