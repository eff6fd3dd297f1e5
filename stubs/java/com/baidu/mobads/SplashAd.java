package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the Baidu ad SDK's splash ad. No ad service is reached: the listener is told on
 * the main looper that no ad came, so the splash screen goes on.
 */
public class SplashAd {
	public SplashAd(Context context, ViewGroup container, final SplashAdListener listener, String adPlaceId,
			boolean canClick) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailed("no ad");
			}
		});
	}
}
