/*
 * Holds static helpers; here it draws a drawable into a square icon bitmap sized by the platform's
 * app icon dimension.
 */
package com.zennenix.xclauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class Utilities {
	/**
	 * Draws icon into a square bitmap of the system's app icon size.
	 */
	static Bitmap createIconBitmap(Drawable icon, Context context) {
		int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// setBounds changes the Drawable itself, so its earlier bounds are copied here and
		// restored after drawing, which leaves the caller's drawable as it was.
		Rect oldBounds = new Rect(icon.getBounds());
		icon.setBounds(0, 0, size, size);
		icon.draw(new Canvas(bitmap));
		icon.setBounds(oldBounds);
		return bitmap;
	}
}
