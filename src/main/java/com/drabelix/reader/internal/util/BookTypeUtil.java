package com.drabelix.reader.internal.util;

import android.text.TextUtils;

import java.util.Map;

/**
 * Looks a server tag up in a type table (BookConverter.getDefault()).
 */
public class BookTypeUtil {
	/**
	 * The type number of the server tag; an empty tag is the app's own server. A tag
	 * the table lacks gives defaultType.
	 */
	public static String getType(String servertag, String defaultType, Map<String, String> types) {
		String type = types.get(TextUtils.isEmpty(servertag) ? "kuaiting" : servertag);
		return type != null ? type : defaultType;
	}
}
