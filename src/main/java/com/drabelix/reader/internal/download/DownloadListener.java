package com.drabelix.reader.internal.download;

/**
 * Hears the task registry (AppHolder.getTaskManager): one method per event. Both are called on
 * the task's own thread, not the main thread.
 */
public interface DownloadListener {
	/** The record has finished (successfully or not). */
	void onDownloadChanged(DownloadRecord record);

	/** The record made progress; extra is its percent (an Integer). */
	void onDownloadProgress(DownloadRecord record, Object extra);
}
