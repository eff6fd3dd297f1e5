package com.drabelix.reader.internal.local.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * A node of the external storage tree: loadChildren reads the directory now, its directories
 * first, then its files, each by name, hidden entries left out.
 */
public class FileNode extends FileItem {

	public FileNode(FileNode parent, File file) {
		super(parent, file);
	}

	public void loadChildren() {
		File[] files = file.listFiles();
		if (files == null) {
			children = null;
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
			}
		});
		children = new ArrayList<FileItem>();
		for (File child : files) {
			if (!child.getName().startsWith(".")) {
				children.add(new FileNode(this, child));
			}
		}
	}
}
