package com.drabelix.reader.internal.reader.book;

import com.lanlemex.util.APUtil;

import java.io.File;

import zspace.plus.reader.book.Book;

/**
 * A local text file read as a book.
 */
public class NativeBook extends Book {

	public NativeBook(String key) {
		super(key);
	}

	/** The book id of a local file: the MD5 of its path, so one file is one shelf book. */
	public static String createKey(String path) {
		return APUtil.md5(path);
	}

	/** The title of a local file: its name without the extension. */
	public static String createTitle(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
