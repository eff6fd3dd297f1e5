package com.drabelix.reader.internal.reader.impl;

import android.content.Context;

import com.drabelix.reader.internal.activity.BookReaderActivity;
import com.drabelix.reader.internal.json.entity.WallpaperReader;

import zspace.plus.reader.Reader;

/**
 * The page engine's reader as the book reader uses it: it also knows whether the book comes from
 * a foreign source (whose pages link to the source page) and takes the reader's backgrounds.
 */
public class ReaderView extends Reader {
	private static final int TEXT_COLOR = 0xFF333333;
	private static final int BACKGROUND_COLOR = 0xFFF3EBD6;

	public boolean foreignServer;

	public ReaderView(Context context) {
		super(context);
	}

	/** A foreign source's chapter links to the page it comes from. */
	@Override
	public boolean hasSourceLink() {
		return foreignServer;
	}

	@Override
	public void openSourceLink() {
		if (context instanceof BookReaderActivity) ((BookReaderActivity) context).showSourcePage();
	}

	public void setWallpaper(WallpaperReader wallpaper) {
		if (WallpaperReader.TYPE_DOUBLE_COLOR == wallpaper.type) {
			setColors(wallpaper.textColor, wallpaper.bgColor);
		} else if (WallpaperReader.TYPE_COLOR == wallpaper.type) {
			setColors(TEXT_COLOR, wallpaper.bgColor);
		} else {
			setColors(TEXT_COLOR, BACKGROUND_COLOR);
			if (WallpaperReader.TYPE_RESOURCE == wallpaper.type) {
				setBackground(context.getResources().getDrawable(wallpaper.resourceId));
			} else {
				setWallpaperPath(wallpaper.path);
			}
		}
	}
}
