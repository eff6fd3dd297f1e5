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

	public AppInitializer(Activity activity) {
		Context context = activity.getApplicationContext();
		try {
			Picasso.setSingletonInstance(new Picasso.Builder(context).memoryCache(new DiskCache(context)).build());
		} catch (IllegalStateException e) {
			// already set up by an earlier start in this process
			LogUtil.d("AppInitializer", "picasso already set up");
		}
	}
}
