package com.drabelix.reader.internal;

/**
 * Build switches of the app.
 */
public class DebugFlags {
	public static boolean isDebug = false;
}
