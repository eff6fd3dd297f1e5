package com.drabelix.reader.internal.util;

import android.content.Context;

import com.lanlemex.util.LogUtil;

/**
 * Page statistics: logs when each page starts and ends being shown (the stats service itself is
 * not part of the app).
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
		LogUtil.d("PageStats", "start " + page.getClass().getSimpleName());
	}

	public void onPageEnd(Context context, Object page) {
		LogUtil.d("PageStats", "end " + page.getClass().getSimpleName());
	}
}
