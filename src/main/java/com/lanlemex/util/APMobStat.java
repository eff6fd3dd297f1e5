package com.lanlemex.util;

import android.app.Activity;

/**
 * Stand-in for the page statistics SDK wrapper (the SDK is not rebuilt): it records nothing.
 */
public class APMobStat {

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}
}
