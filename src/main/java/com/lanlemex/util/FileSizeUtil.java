package com.lanlemex.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes of files and directories as text.
 */
public class FileSizeUtil {

	/**
	 * The total size of a file, or of a directory with everything in it, such as "1.25MB".
	 */
	public static String getAutoFileOrFilesSize(String path) {
		long size = sizeOf(new File(path));
		DecimalFormat format = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return format.format(size / (1024.0 * 1024)) + "MB";
		}
		return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	private static long sizeOf(File file) {
		File[] children = file.listFiles();
		if (null == children) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += sizeOf(child);
		}
		return size;
	}
}
