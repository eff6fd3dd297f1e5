package com.lanlemex.util;

import android.app.Activity;

/**
 * Stand-in for the page statistics SDK wrapper (the SDK is not rebuilt): it logs each page resume
 * and pause through LogUtil.
 */
public class APMobStat {

	private static final String TAG = "APMobStat";

	public static void onPause(Activity activity) {
		LogUtil.d(TAG, "onPause " + activity.getClass().getSimpleName());
	}

	public static void onResume(Activity activity) {
		LogUtil.d(TAG, "onResume " + activity.getClass().getSimpleName());
	}
}
