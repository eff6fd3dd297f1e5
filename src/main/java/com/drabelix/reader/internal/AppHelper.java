/*
 * Reads and writes the app's settings through static helpers over one private SharedPreferences
 * file, each public getter pairing a fixed key with its own default. Booleans go through getFlag
 * and setFlag, numbers and strings through getInt and getString, and whole objects are stored as
 * Gson JSON by saveObject and read back by loadObject. Every private setter commits at once, so
 * the value has been written when the call returns. getScreenOnMinutes turns the stored wake-time
 * choice into a number of minutes.
 */
package com.drabelix.reader.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.drabelix.reader.internal.json.entity.UserInfo;

/**
 * The app's settings and small saved values, all in the preferences file "pref_local". Flags are
 * stored as ints, 1 for on and 0 for off.
 */
public class AppHelper {
	private static final String PREF_NAME = "pref_local";

	/**
	 * Looked up afresh by every accessor; Android hands back one shared instance per file name
	 * within a process, so a read sees what an earlier commit wrote.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only a stored 1 reads as true; a stored 0, or any other int such as 2, reads as false. The
	 * default is first turned into 1 or 0 so that a missing key returns defValue unchanged.
	 */
	private static boolean getFlag(Context context, String key, boolean defValue) {
		return prefs(context).getInt(key, defValue ? 1 : 0) == 1;
	}

	/**
	 * commit() writes synchronously on the calling thread before it returns, so calling this on
	 * the main thread blocks it for the disk write.
	 */
	private static void setFlag(Context context, String key, boolean value) {
		edit(context).putInt(key, value ? 1 : 0).commit();
	}

	/**
	 * A key already stored under another type, such as a String, makes getInt throw
	 * ClassCastException instead of returning the default.
	 */
	private static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	private static void setInt(Context context, String key, int value) {
		edit(context).putInt(key, value).commit();
	}

	private static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	private static void setString(Context context, String key, String value) {
		edit(context).putString(key, value).commit();
	}

	/**
	 * Public so a caller can put several values and commit them once; unlike the private setters,
	 * the caller must call commit or apply itself or nothing is saved.
	 */
	public static SharedPreferences.Editor edit(Context context) {
		return prefs(context).edit();
	}

	/**
	 * Returns "" when no token was saved, so callers test for emptiness rather than null.
	 */
	public static String getToken(Context context) {
		return getString(context, "token", "");
	}

	/** Signed in when the saved user info ("user_info") holds a user id (UserInfo.isLogin). */
	public static boolean isSignedIn(Context context) {
		return UserInfo.readFromLocal(context).isLogin();
	}

	/** Reads an object saved by saveObject, or null when there is none. */
	public static <T> T loadObject(Context context, String key, Class<T> clazz) {
		// A null default lets a missing key and a stored empty string both end in the null return
		// below.
		String json = getString(context, key, null);
		if (TextUtils.isEmpty(json)) return null;
		// A new Gson is built on each call; malformed JSON makes fromJson throw
		// JsonSyntaxException rather than return null.
		return new Gson().fromJson(json, clazz);
	}

	/** Saves an object as JSON under key; null removes it. */
	public static void saveObject(Context context, String key, Object object) {
		// Removing the key instead of storing a JSON "null" keeps loadObject returning null after
		// a clear.
		if (object == null) {
			edit(context).remove(key).commit();
		} else {
			setString(context, key, new Gson().toJson(object));
		}
	}

	/* reading aloud */
	public static int getSpeakSpeed(Context context) {
		return getInt(context, "speak_speed", 5);
	}

	public static void setSpeakSpeed(Context context, int speed) {
		setInt(context, "speak_speed", speed);
	}

	public static void setSpeakTimerMinute(Context context, int minute) {
		setInt(context, "speak_timer_minute", minute);
	}

	/** Never null: "" when no speaker was chosen. */
	public static String getSpeaker(Context context) {
		return getString(context, "speaker", "");
	}

	public static void setSpeaker(Context context, String speaker) {
		setString(context, "speaker", speaker);
	}

	public static int getAutoReadSpeed(Context context) {
		return getInt(context, "auto_read_speed", 10);
	}

	public static void setAutoReadSpeed(Context context, int speed) {
		setInt(context, "auto_read_speed", speed);
	}

	/* brightness and screen */
	public static boolean isSystemBrightness(Context context) {
		// Defaults to true, so a fresh install follows the system brightness until the flag is
		// written as 0.
		return getFlag(context, "is_system_brightness", true);
	}

	public static void setSystemBrightness(Context context, boolean system) {
		setFlag(context, "is_system_brightness", system);
	}

	public static int getBrightness(Context context) {
		return getInt(context, "brightness", 50);
	}

	public static void setBrightness(Context context, int brightness) {
		setInt(context, "brightness", brightness);
	}

	/** brightness_wake_time_two_minutes, _five_minutes, _ten_minutes or _always. */
	public static String getBrightnessWakeTime(Context context) {
		return getString(context, "brightness_wake_time", "brightness_wake_time_five_minutes");
	}

	public static void setBrightnessWakeTime(Context context, String wakeTime) {
		setString(context, "brightness_wake_time", wakeTime);
	}

	/** Minutes the screen is held on while reading; negative means always. */
	public static int getScreenOnMinutes(Context context) {
		// Only the two-minute, ten-minute and always strings are matched; the five-minute string
		// and any unknown value fall through to 5. For example, a stored
		// "brightness_wake_time_always" gives -1.
		String wakeTime = getBrightnessWakeTime(context);
		if ("brightness_wake_time_two_minutes".equals(wakeTime)) return 2;
		if ("brightness_wake_time_ten_minutes".equals(wakeTime)) return 10;
		if ("brightness_wake_time_always".equals(wakeTime)) return -1;
		return 5;
	}

	public static boolean isNightMode(Context context) {
		return getFlag(context, "is_night_mode", false);
	}

	public static void setNightMode(Context context, boolean nightMode) {
		setFlag(context, "is_night_mode", nightMode);
	}

	/* text and page */
	public static int getTextSize(Context context) {
		return getInt(context, "text_size", 18);
	}

	public static void setTextSize(Context context, int textSize) {
		setInt(context, "text_size", textSize);
	}

	public static boolean isBoldText(Context context) {
		return getFlag(context, "bold_text", false);
	}

	public static void setLineSpacingIndex(Context context, int index) {
		setInt(context, "line_spacing_index", index);
	}

	public static boolean isCustomColor(Context context) {
		return getFlag(context, "is_custom_color", false);
	}

	public static void setCustomColor(Context context, boolean customColor) {
		setFlag(context, "is_custom_color", customColor);
	}

	public static int getCustomTextColor(Context context) {
		// Colors are kept as ARGB ints; these defaults apply only until setCustomTextColor or
		// setCustomBackgroundColor writes a value.
		return getInt(context, "custom_text_color", 0xFF333333);
	}

	public static int getCustomBackgroundColor(Context context) {
		return getInt(context, "custom_background_color", 0xFFF5F0E1);
	}

	public static void setCustomTextColor(Context context, int color) {
		setInt(context, "custom_text_color", color);
	}

	public static void setCustomBackgroundColor(Context context, int color) {
		setInt(context, "custom_background_color", color);
	}

	public static int getWallpaperIndex(Context context) {
		return getInt(context, "wallpaper_index", 0);
	}

	public static void setWallpaperIndex(Context context, int index) {
		setInt(context, "wallpaper_index", index);
	}

	/** page_flip_mode_curl or page_flip_mode_slide. */
	public static String getPageFlipMode(Context context) {
		// Any string other than the two named above is returned as stored; the curl mode is used
		// only when the key is missing.
		return getString(context, "page_flip_mode", "page_flip_mode_curl");
	}

	public static void setPageFlipMode(Context context, String mode) {
		setString(context, "page_flip_mode", mode);
	}

	public static String getTypeFace(Context context) {
		return getString(context, "type_face", "type_face_system");
	}

	public static void setTypeFace(Context context, String typeFace) {
		setString(context, "type_face", typeFace);
	}

	/**
	 * Defaults to true, so reading is portrait until the flag is written as 0.
	 */
	public static boolean isPortrait(Context context) {
		return getFlag(context, "is_read_orientation_portrait", true);
	}

	public static boolean isFullscreen(Context context) {
		return getFlag(context, "is_reader_fullscreen", false);
	}

	public static boolean isStatusBarShown(Context context) {
		return getFlag(context, "is_status_bar_shown", true);
	}

	public static boolean isVolumeKeyNextPage(Context context) {
		return getFlag(context, "is_volume_key_next_page", false);
	}

	public static boolean isFullScreenNextPage(Context context) {
		return getFlag(context, "is_next_page_on_click_full_screen", false);
	}

	/* background work */
	public static boolean isAutoUpdateEnabled(Context context) {
		// Both background switches default to on, so updates and downloads are enabled until
		// turned off.
		return getFlag(context, "is_auto_update", true);
	}

	public static boolean isAutoDownloadEnabled(Context context) {
		return getFlag(context, "is_auto_download", true);
	}

	public static void setAutoUpdateEnabled(Context context, boolean enabled) {
		setFlag(context, "is_auto_update", enabled);
	}

	public static void setAutoDownloadEnabled(Context context, boolean enabled) {
		setFlag(context, "is_auto_download", enabled);
	}

	/**
	 * Stored under the key "is_run", which does not follow the method's name.
	 */
	public static void setUpdateRunning(Context context, boolean running) {
		setFlag(context, "is_run", running);
	}
}
