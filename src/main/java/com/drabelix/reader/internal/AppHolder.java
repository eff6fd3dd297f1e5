package com.drabelix.reader.internal;

import android.content.Context;

import com.drabelix.reader.internal.download.DownloadStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state shared by the screens: the shelf-changed and tab-bar flags, an in-memory
 * cache that hands objects from one screen to the next, and the download/task registry.
 * release() drops it; the next getInstance creates a fresh one.
 */
public class AppHolder {
	private static AppHolder sInstance;

	private final Context context;
	private boolean shelfChanged;
	private boolean tabBottomHidden;
	private final Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());
	private DownloadStore taskManager;

	private AppHolder(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AppHolder getInstance(Context context) {
		if (sInstance == null || sInstance.context != context.getApplicationContext()) {
			sInstance = new AppHolder(context);
		}
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	public boolean isShelfChanged() {
		return shelfChanged;
	}

	public void setShelfChanged(boolean changed) {
		shelfChanged = changed;
	}

	public boolean isTabBottomHidden() {
		return tabBottomHidden;
	}

	public void setTabBottomHidden(boolean hidden) {
		tabBottomHidden = hidden;
	}

	public Map<String, Object> getCache() {
		return cache;
	}

	public synchronized DownloadStore getTaskManager() {
		if (taskManager == null) {
			taskManager = new DownloadStore(context);
		}
		return taskManager;
	}
}
