package com.drabelix.reader.internal.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Drawables, brightness, fonts and links used by the screens.
 */
public class DrawableUtil {

	/** A filled background with rounded corners (4 dp) in the given colour. */
	public static Drawable createBackground(Context context, int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
		return drawable;
	}
}
