package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * One reader background: a drawable, a plain colour, a text colour on a background colour, or a
 * picture file of the user's. Only picture files are stored (WallpaperReaderSet), so the kind and
 * the path are the exposed fields.
 */
public class WallpaperReader {
	public static final int TYPE_RESOURCE = 0;
	public static final int TYPE_COLOR = 1;
	public static final int TYPE_DOUBLE_COLOR = 2;
	public static final int TYPE_FILE = 3;

	@Expose
	public int type;
	@Expose
	public String path;
	public String title;
	public int resourceId;
	public int textColor;
	public int bgColor;

	public static WallpaperReader fromResource(int resourceId) {
		WallpaperReader wallpaper = new WallpaperReader();
		wallpaper.type = TYPE_RESOURCE;
		wallpaper.resourceId = resourceId;
		return wallpaper;
	}

	public static WallpaperReader fromColor(int bgColor) {
		WallpaperReader wallpaper = new WallpaperReader();
		wallpaper.type = TYPE_COLOR;
		wallpaper.bgColor = bgColor;
		return wallpaper;
	}

	public static WallpaperReader fromDoubleColor(int textColor, int bgColor) {
		WallpaperReader wallpaper = new WallpaperReader();
		wallpaper.type = TYPE_DOUBLE_COLOR;
		wallpaper.textColor = textColor;
		wallpaper.bgColor = bgColor;
		return wallpaper;
	}

	public static WallpaperReader fromFile(String path) {
		WallpaperReader wallpaper = new WallpaperReader();
		wallpaper.type = TYPE_FILE;
		wallpaper.path = path;
		return wallpaper;
	}
}
