package com.drabelix.reader.internal.local.file;

import java.io.File;
import java.util.List;

/**
 * A file or directory shown by the local import browser: its file, its parent and, once loaded,
 * its children.
 */
public class FileItem {
	protected final FileItem parent;
	protected final File file;
	protected List<FileItem> children;

	public FileItem(FileItem parent, File file) {
		this.parent = parent;
		this.file = file;
	}

	public FileItem getParent() {
		return parent;
	}

	public String getName() {
		return file.getName();
	}

	public String getPath() {
		return file.getPath();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	/** Null until loaded, and for a file or an unreadable directory. */
	public List<FileItem> getChildren() {
		return children;
	}
}
