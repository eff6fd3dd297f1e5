package com.drabelix.reader.internal.core;

import android.app.Activity;
import android.content.Context;

import com.lanlemex.util.LogUtil;
import com.squareup.picasso.DiskCache;
import com.squareup.picasso.Picasso;
import com.drabelix.reader.internal.AppHelper;

/**
 * One-time set-up at start: Picasso with the image cache on external storage (DiskCache), and
 * the first-run flags of a fresh install.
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
		if (context.getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("is_first_install", 1) == 1) {
			// the reader shows its guide on the first book read after installing
			AppHelper.edit(context).putInt("is_first_read", 1).commit();
		}
	}
}
