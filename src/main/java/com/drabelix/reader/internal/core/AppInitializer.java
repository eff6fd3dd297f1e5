package com.drabelix.reader.internal.core;

import android.app.Activity;
import android.content.Context;

import com.lanlemex.util.LogUtil;
import com.squareup.picasso.DiskCache;
import com.squareup.picasso.Picasso;

/**
 * One-time set-up at start: Picasso with the image cache on external storage (DiskCache).
 */
public class AppInitializer {
	/* a later start in this process builds no second Picasso (with its threads) only to have it refused */
	private static boolean picassoSetUp;

	public AppInitializer(Activity activity) {
		if (picassoSetUp) {
			return;
		}
		picassoSetUp = true;
		Context context = activity.getApplicationContext();
		try {
			Picasso.setSingletonInstance(new Picasso.Builder(context).memoryCache(new DiskCache(context)).build());
		} catch (IllegalStateException e) {
			// Picasso was already used, and so set up with its defaults, before this start
			LogUtil.d("AppInitializer", "picasso already set up");
		}
	}
}
