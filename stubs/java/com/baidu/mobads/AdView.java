package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the Baidu ad SDK's banner view. It is an empty view that takes no room; once a
 * listener is set it is told on the main looper that no ad came.
 */
public class AdView extends View {
	private AdViewListener listener;

	public AdView(Context context, String adPlaceId) {
		super(context);
		setVisibility(View.GONE);
	}

	public void setListener(AdViewListener adViewListener) {
		this.listener = adViewListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdFailed("no ad");
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
