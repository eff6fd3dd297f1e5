package com.drabelix.reader.internal.reader.book;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.FileUtil;

public class BookHelper {
	/**
	 * 获取下载书籍保存的目录.
	 * @return {@code <external package dir>/book/book}
	 */
	public static String getBookDownloadDir(Context context) {
		return FileUtil.concatPath(FileUtil.getExternalPackageDir(context), "book/book");
	}
	
	/**
	 * 获取下载书籍保存的名称.
	 * @param bookId
	 * @return book_content_{bookId}.kt
	 */
	public static String getBookDownloadName(String bookId) {
		// For example, bookId "123" gives book_content_123.kt.
		return new StringBuilder("book_content_").append(bookId).append(".kt").toString();
	}
	/**
	 * With sourceId "s1" and bookId "123" the name is book_content_s1_123.kt. An empty or null
	 * sourceId falls back to the plain name.
	 */
	protected static String getBookDownloadName(String bookId, String sourceId) {
		return TextUtils.isEmpty(sourceId) ? getBookDownloadName(bookId)
				: (new StringBuilder("book_content_").append(sourceId).append("_").append(bookId).append(".kt").toString());
	}
	
	/**
	 * 通过目录名和文件名获取书籍的保存地址.
	 * @param context
	 * @param dirName 目录名称.
	 * @param fileName 文件名称.如果为空返回null.
	 * @return An available path
	 */
	public static String getFullPath(Context context, String dirName, String fileName) {
		// Returns null for an empty file name instead of a path that ends at the directory.
		if (TextUtils.isEmpty(fileName)) return null;
		return FileUtil.concatPath(FileUtil.concatPath(FileUtil.getExternalPackageDir(context), dirName), fileName);
	}
}
