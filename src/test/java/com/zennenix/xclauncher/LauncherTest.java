/*
 * Tests the launcher's start under Robolectric: which apps the home grid shows and in what order,
 * and which broadcasts the application registers for. It also covers the window background, the
 * delayed launch on a click, and key handling. Apps are installed and share-folder files written
 * through Host, and tearDown deletes those files.
 */
package com.zennenix.xclauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Start, home grid, background, launch, keys. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@After
	public void tearDown() {
		Host.cleanUp();
	}

	@Test
	public void homeGridShowsLaunchableAppsSortedAndFiltered() throws Exception {
		// The property zennenix.app_config names this ini under AndroidShare/config. Its
		// [SHOW_APP] section marks system packages true (shown) or false (hidden).
		Host.write("/mnt/shared/ShareFolder/AndroidShare/config/apps.ini", "[SHOW_APP]\ncom.sys.shown=true\ncom.sys.hidden=false\n");
		ShadowSystemProperties.override("zennenix.app_config", "apps.ini");
		Host.install("com.example.zeta", "Zeta", 0, "1");
		Host.install("com.example.alpha", "Alpha", 0, "1");
		Host.install("com.bluestacks.home", "Bluestacks", 0, "1");
		Host.install("com.zennenix.tool", "Tool", 0, "1");
		Host.install("com.sys.shown", "Shown", ApplicationInfo.FLAG_SYSTEM, "1");
		Host.install("com.sys.hidden", "Hidden", ApplicationInfo.FLAG_SYSTEM, "1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = controller.get().findViewById(R.id.imggrid);
		// Sorted by title: the system app marked false is dropped, and the home and tool packages
		// are left out too, although neither is a system app.
		assertEquals(Arrays.asList("Alpha", "Shown", "Zeta"), Host.titles(grid));

		// Later resumes rebind the loaded list without asking PackageManager again.
		Host.install("com.example.beta", "Beta", 0, "1");
		// Beta, installed after the first load, must not appear, since a resume only rebinds what
		// was loaded.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Alpha", "Shown", "Zeta"), Host.titles(grid));
	}

	@Test
	public void startRegistersTheReceiverAndTerminateUnregistersIt() {
		XcLauncherApplication app = (XcLauncherApplication) RuntimeEnvironment.getApplication();
		// Without the zennenix.debug property, debug is off after the normal start.
		assertFalse(Constant.USE_DEBUG);
		// Exactly these nine actions, no more, are expected on app.receiver.
		assertEquals(new HashSet<String>(Arrays.asList(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
				Intent.ACTION_PACKAGE_CHANGED, Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE,
				Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE, Intent.ACTION_LOCALE_CHANGED,
				Intent.ACTION_CONFIGURATION_CHANGED, SearchManager.INTENT_GLOBAL_SEARCH_ACTIVITY_CHANGED,
				SearchManager.INTENT_ACTION_SEARCHABLES_CHANGED)), registeredActions(app));
		// Terminating must undo every registration of app.receiver, leaving none.
		app.onTerminate();
		assertTrue(registeredActions(app).isEmpty());

		// Started again (Robolectric's teardown terminates this one) with the debug property set.
		ShadowSystemProperties.override("zennenix.debug", "true");
		// onCreate reads the property again, turning debug on and registering the receiver once
		// more.
		app.onCreate();
		assertTrue(Constant.USE_DEBUG);
		assertTrue(registeredActions(app).contains(Intent.ACTION_PACKAGE_ADDED));
	}

	/** The actions that app.receiver is registered for; package actions must carry their scheme. */
	private static Set<String> registeredActions(XcLauncherApplication app) {
		// Collects actions from each registration whose receiver is app.receiver. The filter
		// holding PACKAGE_ADDED must also carry the "package" scheme, because package broadcasts
		// carry a package: data URI that a filter without the scheme would not match.
		Set<String> actions = new HashSet<String>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() == app.receiver) {
				wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
				if (wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)) {
					assertTrue(wrapper.getIntentFilter().hasDataScheme("package"));
				}
			}
		}
		return actions;
	}

	@Test
	public void backgroundIsTheBgImgFileOrTheDefault() throws Exception {
		// With no zennenix.bgImg property, the image view stays visible and the window background
		// comes from R.drawable.bg_bg.
		MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, plain.findViewById(R.id.image).getVisibility());
		assertEquals(R.drawable.bg_bg, shadowOf(shadowOf(plain.getWindow()).getBackgroundDrawable()).getCreatedFromResId());

		// Naming a file in AndroidShare/img through zennenix.bgImg hides the image view, and the
		// background must be a bitmap created from that file's path.
		File image = Host.write("/mnt/shared/ShareFolder/AndroidShare/img/bg.png", "image");
		ShadowSystemProperties.override("zennenix.bgImg", "bg.png");
		MainActivity custom = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, custom.findViewById(R.id.image).getVisibility());
		BitmapDrawable background = (BitmapDrawable) shadowOf(custom.getWindow()).getBackgroundDrawable();
		assertEquals(image.getPath(), shadowOf(background.getBitmap()).getCreatedFromPath());
	}

	@Test
	public void clickOnAnIconStartsThatAppInANewTask() {
		Host.install("com.example.mail", "Mail", 0, "1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = activity.findViewById(R.id.imggrid);
		// getView builds the first item; its icon width and title size are checked against the
		// expected 54 and 13.5.
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals(54, item.findViewById(R.id.appIcon).getLayoutParams().width);
		assertEquals(13.5f, ((TextView) item.findViewById(R.id.apptitle)).getTextSize(), 0.01f);

		// The click must not start anything at once: the start is posted, and appears only after
		// up to one second of looper time.
		item.findViewById(R.id.bg_layout).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), started.getComponent());
		// The started intent is explicit for the app's Main activity and carries
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// A single click gives a single start.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void everyKeyIsSwallowed() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// onKeyDown returns true for back, home and an ordinary letter key alike.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_A }) {
			assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		}
		// A full back press through dispatchKeyEvent must not finish the home activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}
}
