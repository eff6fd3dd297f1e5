package com.lanlemex.widget;

import android.graphics.drawable.ColorDrawable;

/**
 * Fills its bounds with one colour.
 */
public class APColorDrawable extends ColorDrawable {

	public APColorDrawable(int color) {
		super(color);
	}
}
