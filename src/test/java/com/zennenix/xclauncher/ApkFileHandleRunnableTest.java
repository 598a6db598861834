/*
 * Tests ApkFileHandleRunnable under Robolectric against real files on the device paths, written
 * and removed through Host. Every test starts with PKG installed at version 2.0, its APK at
 * /data/app/PKG-1.apk, and the build id that maps to SHARE. Most tests call run() directly, so its
 * effects can be checked at once. The broadcast test instead goes through PACKAGE_ADDED and must
 * wait for the thread it starts.
 */
package com.zennenix.xclauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Installs copied to the share folder through su, replacements and their version. */
@RunWith(RobolectricTestRunner.class)
public class ApkFileHandleRunnableTest {
	private static final String PKG = "com.example.game";
	/**
	 * The share folder for the build id set in setUp, as the last case of
	 * shareFolderFollowsTheBuildId shows.
	 */
	private static final String SHARE = "/mnt/shared/ShareFolder";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowSystemProperties.override("ro.build.id", "ALR1.240830.041");
		Host.install(PKG, "Game", 0, "2.0");
		// The APK the runnable is expected to copy; its content "apk 2.0" tells a fresh copy apart
		// from the older "apk 1.0" file that one test places.
		Host.write("/data/app/" + PKG + "-1.apk", "apk 2.0");
	}

	@After
	public void tearDown() throws Exception {
		// Threads are joined before cleanUp so that no thread is still writing into SHARE while
		// its files are deleted.
		Host.joinApkFileThreads();
		Host.cleanUp();
	}

	@Test
	public void newInstallIsCopiedToTheShareFolderAndAnnounced() throws Exception {
		// Makes SHARE exist and records its top folder for cleanUp. The expected copy is only
		// marked with made, because the code under test creates it.
		Host.write(SHARE + "/other.apk", "other");
		File copy = Host.made(SHARE + "/" + PKG + ".apk");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		// Delivers the broadcast on the main looper; the copy is made on the thread this starts,
		// hence the join before reading.
		shadowOf(Looper.getMainLooper()).idle();
		Host.joinApkFileThreads();
		assertEquals("apk 2.0", read(copy));
		List<Intent> sent = sent("com.zennenix.xcserver.action.ADD_APP_TO_BOX");
		assertEquals(1, sent.size());
		assertEquals(PKG + ".apk", sent.get(0).getStringExtra("apkFileName"));
	}

	@Test
	public void appAlreadyInTheShareFolderIsLeftAlone() throws Exception {
		// PKG's APK already inside SHARE/PKG/ counts as in the box, so the run must neither copy,
		// overwrite nor broadcast.
		Host.write(SHARE + "/" + PKG + "/" + PKG + ".apk", "apk 1.0");
		new ApkFileHandleRunnable(app, PKG, false).run();
		assertFalse(new File(SHARE + "/" + PKG + ".apk").exists());
		assertEquals("apk 1.0", read(new File(SHARE + "/" + PKG + "/" + PKG + ".apk")));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void bpkMakesAReplacementThatWritesTheVersionToTheIni() throws Exception {
		// A .bpk file in /data/app makes the run a replacement, and it is expected to be deleted
		// afterwards.
		File bpk = Host.write("/data/app/" + PKG + ".bpk", "bpk");
		File ini = Host.write(SHARE + "/" + PKG + "/" + PKG + ".ini",
				"[AppInfo]\r\nname=Game\r\ngame_version=1.0\r\n\r\n[Box]\r\ngame_version=keep\r\n");
		new ApkFileHandleRunnable(app, PKG, false).run();
		assertFalse(bpk.exists());
		assertEquals("apk 2.0", read(new File(SHARE + "/" + PKG + "/" + PKG + ".apk")));
		assertEquals("[AppInfo]\r\nname=Game\r\ngame_version=2.0\r\n\r\n[Box]\r\ngame_version=keep\r\n", read(ini));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void replacementOnKotBuildHandsTheVersionOverByBroadcast() throws Exception {
		// On this build id the share folder is /sdcard/windows/AppData. The ini is expected to
		// stay untouched, with the version handed over in one broadcast carrying iniPath and
		// versionName.
		ShadowSystemProperties.override("ro.build.id", "KOT49H");
		String share = "/sdcard/windows/AppData/" + PKG + "/";
		File ini = Host.write(share + PKG + ".ini", "[AppInfo]\ngame_version=1.0\n");
		new ApkFileHandleRunnable(app, PKG, true).run();
		assertEquals("apk 2.0", read(new File(share + PKG + ".apk")));
		assertEquals("[AppInfo]\ngame_version=1.0\n", read(ini));
		List<Intent> sent = sent("com.zennenix.xcserver.action.WRITE_APK_VERSION");
		assertEquals(1, sent.size());
		assertEquals(ini.getPath(), sent.get(0).getStringExtra("iniPath"));
		assertEquals("2.0", sent.get(0).getStringExtra("versionName"));
	}

	@Test
	public void unlistableDataAppHoldsNoBackup() throws Exception {
		// Removes setUp's files first, so /data/app can be recreated as a plain file; listFiles on
		// a file returns null.
		Host.cleanUp();
		// listFiles gives null here, as for a /data/app that the launcher may not read.
		Host.write("/data/app", "not a folder");
		// The null listing must give false rather than an exception.
		assertFalse(new ApkFileHandleRunnable(app, PKG, false).hasBpkFileAndHandleIt());
	}

	@Test
	public void shareFolderFollowsTheBuildId() throws Exception {
		// Each row pairs a build id with the share folder root expected for it.
		String[][] cases = { { "76", "/sdcard/bstfolder/AppData" }, { "KOT49H", "/sdcard/windows/AppData" },
				{ "ALR1.240830.041", SHARE } };
		for (String[] c : cases) {
			// Every folder gets PKG's APK before any check, so the negative check below is what
			// shows the lookup uses its own package's path.
			Host.write(c[1] + "/" + PKG + "/" + PKG + ".apk", "apk");
		}
		for (String[] c : cases) {
			ShadowSystemProperties.override("ro.build.id", c[0]);
			ApkFileHandleRunnable runnable = new ApkFileHandleRunnable(app, PKG, false);
			assertTrue(c[0], runnable.isExistsInBox(PKG));
			// What "ls" of another folder shows does not count.
			assertFalse(c[0], runnable.isExistsInBox("com.example.none"));
		}
	}

	/**
	 * Broadcasts sent so far with the given action, in send order.
	 */
	private List<Intent> sent(String action) {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
