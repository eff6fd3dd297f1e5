/*
 * Debug-only logging that writes each message to the Android console and to a per-day text file on
 * external storage. The tag-based shortcuts all funnel into log. log returns at once unless
 * APConfig.DEBUG is set. Otherwise it sends the message to logConsole in pieces and passes the
 * whole message once to logFile. The two date formats are created lazily and kept as shared static
 * state, used from the synchronized logFile.
 */
package com.lanlemex.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtil {
	/**
	 * Gives the log file name, for example 2048 messages written on one day all go to a single
	 * "yyyy-MM-dd.txt".
	 */
	private static SimpleDateFormat sDateFormat;
	private static SimpleDateFormat sTimeFormat;

	/**
	 * Shortcuts for each priority all go through log, so they honour the same DEBUG gate.
	 */
	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat getDateFormat() {
		if (null == sDateFormat) {
			sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}
		return sDateFormat;
	}

	private static SimpleDateFormat getTimeFormat() {
		if (null == sTimeFormat) {
			sTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		}
		return sTimeFormat;
	}

	public static void i(String msg) {
		log(Log.INFO, "", msg);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}

	public static void log(int priority, String tag, String msg) {
		if (!APConfig.DEBUG) {
			return;
		}
		// Console output is split into chunks of at most 2048 characters
		String part = msg;
		// A 5000-character message goes out as pieces of 2048, 2048 and 904. A null message skips
		// the console entirely, but logFile still writes it, as the text "null".
		while (null != part) {
			if (part.length() > 2048) {
				logConsole(priority, tag, part.substring(0, 2048));
				part = part.substring(2048);
			} else {
				logConsole(priority, tag, part);
				part = null;
			}
		}
		logFile(priority, tag, msg);
	}

	/**
	 * Adds the "lih " prefix to each console line. Priorities other than the four handled, such as
	 * Log.WARN, produce no console output.
	 */
	public static void logConsole(int priority, String tag, String msg) {
		if (APConfig.DEBUG) {
			msg = "lih " + msg;
			switch (priority) {
			case Log.VERBOSE:
				Log.v(tag, msg);
				break;
			case Log.DEBUG:
				Log.d(tag, msg);
				break;
			case Log.INFO:
				Log.i(tag, msg);
				break;
			case Log.ERROR:
				Log.e(tag, msg);
				break;
			}
		}
	}

	/**
	 * Prints the stack trace and logs the exception message at VERBOSE under APConfig.TAG.
	 */
	public static void x(Exception e) {
		if (APConfig.DEBUG) {
			e.printStackTrace();
			log(Log.VERBOSE, APConfig.TAG, e.getMessage());
		}
	}

	/**
	 * Synchronized so that concurrent callers do not interleave lines in the file or share the
	 * SimpleDateFormat instances at the same time. Each line is "MM-dd HH:mm:ss tag msg" and is
	 * appended under external storage at PROJECT_NAME/LOG_PATH.
	 */
	public static synchronized void logFile(int priority, String tag, String msg) {
		Date currentDate = Calendar.getInstance().getTime();
		String fileName = getDateFormat().format(currentDate) + ".txt";
		String time = getTimeFormat().format(currentDate);
		String filePath = FileUtil.concatPath(FileUtil.concatPath(
				FileUtil.concatPath(Environment.getExternalStorageDirectory()
						.getAbsolutePath(), APConfig.PROJECT_NAME), APConfig.LOG_PATH),
				fileName);
		IOUtil.writeStringToFile(time + " " + tag + " " + msg + "\n", new File(
				filePath), true);
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg);
	}
}
