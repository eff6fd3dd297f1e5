/*
 * Scales dp by display density and rounds: 10 dp at density 1.5 gives 15 px.
 */
package com.lanlemex.util;

import android.content.Context;

public class PixelUtil {

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
