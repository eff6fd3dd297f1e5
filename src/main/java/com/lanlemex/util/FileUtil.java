package com.lanlemex.util;

import android.content.Context;

import java.io.File;

/**
 * Paths and files on external storage.
 */
public class FileUtil {

	public static String concatPath(String startPath, String endPath) {
		return APUtil.concatPath(startPath, endPath);
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (null != children) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * The app's own directory on external storage (the internal files directory when no external
	 * storage is mounted).
	 */
	public static String getExternalPackageDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (null == dir) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	public static boolean isSdcardMounted() {
		return APUtil.isSDCardMounted();
	}
}
