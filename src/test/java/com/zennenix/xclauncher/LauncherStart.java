package com.zennenix.xclauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the launcher as its host would: installs the apps named by -Dapps (package=title pairs,
 * comma separated), opens the home activity, prints the grid's titles and saves target/launcher.png.
 * Run with: mvn -q test -Dtest=LauncherStart -Dapps=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
	@Test
	public void start() throws Exception {
		String apps = System.getProperty("apps", "com.example.notes=Notes,com.example.clock=Clock");
		for (String pair : apps.split(",")) {
			String[] app = pair.split("=", 2);
			Host.install(app[0].trim(), app[1].trim(), 0, "1.0");
		}
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = activity.findViewById(R.id.imggrid);
		for (String title : Host.titles(grid)) {
			System.out.println(title);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/launcher.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/launcher.png");
	}
}
