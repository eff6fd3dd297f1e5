package com.drabelix.reader.internal.download;

/**
 * One entry of the download/task registry (DownloadStore): its type ("type_download_book",
 * "type_download_file", "type_detect_chapter", "type_download_catalog"), a key that is unique
 * within the type, and whether it has finished. Records are saved as JSON, so per-run state
 * belongs in transient fields.
 */
public abstract class DownloadRecord {
	protected String type;
	protected boolean finished;

	protected DownloadRecord(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public boolean isFinished() {
		return finished;
	}

	public abstract String getKey();
}
