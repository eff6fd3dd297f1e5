package com.drabelix.reader.internal.util;

import android.content.Context;

/**
 * Stand-in for the page statistics service (not part of the app): it records nothing.
 */
public class PageStats {
	private static PageStats sInstance;

	public static synchronized PageStats getInstance() {
		if (sInstance == null) {
			sInstance = new PageStats();
		}
		return sInstance;
	}

	public void onPageStart(Context context, Object page) {
	}

	public void onPageEnd(Context context, Object page) {
	}
}
