/*
 * Helpers that turn byte arrays and streams into each other and read or write whole files. Each
 * method handles its own exceptions internally and reports failure only through a null result or a
 * false flag. The close helpers check for null first, and any exception from close is ignored. The
 * file writers delete an existing target first, unless appending, and create missing parent
 * directories before opening the file.
 */
package com.lanlemex.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {
	/**
	 * Chunk size for the copy loops. Copying 20000 bytes takes reads of 8192, 8192 and 3616 bytes.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Wraps the array without copying it. A null array gives a null stream.
	 */
	public static InputStream bytesToInputStream(byte[] bytes) {
		InputStream src = null;
		try {
			if (null != bytes) {
				src = new ByteArrayInputStream(bytes);
			}
		} catch (Exception e) {
			closeInputStream(src);
		}
		return src;
	}

	public static void closeInputStream(InputStream is) {
		try {
			if (null != is) {
				is.close();
			}
		} catch (Exception e) {
		}
	}

	public static void closeOutputStream(OutputStream os) {
		try {
			if (null != os) {
				os.close();
			}
		} catch (Exception e) {
		}
	}
	
	public static void closeQuietly(Closeable c) {
		try {
			if (null != c) {
				c.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the stream to its end and returns the bytes read. A null stream gives null, and so
	 * does a read error, because data is only set after the loop finishes. The input stream stays
	 * open, so the caller must close it.
	 */
	public static byte[] convertInputStreamToBytes(InputStream in) {
		ByteArrayOutputStream out = null;
		byte[] data = null;
		try {
			if (null != in) {
				int len;
				byte[] buf = new byte[BUFFER_SIZE];
				out = new ByteArrayOutputStream();
				// The loop stops when read returns -1 at end of stream, and also when it returns
				// 0.
				while ((len = in.read(buf, 0, buf.length)) > 0) {
					out.write(buf, 0, len);
				}
				data = out.toByteArray();
			}
		} catch (Exception e) {
		} finally {
			closeOutputStream(out);
		}
		return data;
	}

	/**
	 * Returns null when the path is missing or is a directory. A null file also gives null,
	 * because the exception is caught inside the try.
	 */
	public static byte[] readBytesFromFile(File f) {
		InputStream is = null;
		byte[] data = null;
		try {
			if (f.exists() && f.isFile()) {
				is = new FileInputStream(f);
				data = convertInputStreamToBytes(is);
			}
		} catch (Exception e) {
			return data;
		} finally {
			closeInputStream(is);
		}
		return data;
	}

	/**
	 * Replaces the file's contents with data. Any exception, including one from a file that has no
	 * parent path, is swallowed and leaves the method without writing.
	 */
	public static void writeBytesToFile(byte[] data, File f) {
		OutputStream os = null;
		try {
			if (f.exists()) {
				f.delete();
			}
			// mkdirs is called even when the directories already exist. In that case it returns
			// false and the code goes on.
			f.getParentFile().mkdirs();
			f.createNewFile();
			os = new BufferedOutputStream(new FileOutputStream(f));
			os.write(data);
			os.flush();
			os.close();
		} catch (Exception e) {
		} finally {
			closeOutputStream(os);
		}
	}

	/**
	 * Copies the stream into the file and returns true only when every byte has been written and
	 * the file closed. The input stream is not closed here.
	 */
	public static boolean writeStreamToFile(InputStream in, File file) {
		boolean success = false;
		OutputStream out = null;
		try {
			if (file.exists()) {
				file.delete();
			}
			file.getParentFile().mkdirs();
			file.createNewFile();
			out = new BufferedOutputStream(new FileOutputStream(file));

			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			success = true;
		} catch (Exception e) {
		} finally {
			closeOutputStream(out);
		}
		return success;
	}

	/**
	 * Writes content as UTF-8. With append set, the text is added to the end of an existing file.
	 * Otherwise any old file is removed first.
	 */
	public static void writeStringToFile(String content, File file,
			boolean append) {
		OutputStream os = null;
		try {
			if (file.exists() && !append) {
				file.delete();
			}
			// Directories are only created when the file is new, which after the delete above
			// means every call where append is false.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			os = new BufferedOutputStream(new FileOutputStream(file, append));
			byte[] bs = content.getBytes("UTF-8");
			os.write(bs, 0, bs.length);
			os.close();
			os.flush();
		} catch (Exception e) {
		} finally {
			closeOutputStream(os);
		}
	}
}
