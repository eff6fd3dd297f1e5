/*
 * Lists the reader's wallpapers followed by two fixed rows in one item_wallpaper layout. With n
 * wallpapers, positions 0 to n-1 are wallpapers, n is the pick-a-picture row and n+1 is the
 * custom-colour row. setSelectedIndex and AppHelper.isCustomColor together decide which single
 * row, if any, shows the image_selected mark.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.json.entity.WallpaperReader;

import java.io.File;
import java.util.List;

/**
 * The reader's backgrounds, then two more rows: pick a picture, and custom colours. The chosen
 * background, or the custom-colour row while custom colours are on, is marked.
 */
public class WallpaperAdapter extends BaseAdapter {
	private Context context;
	private List<WallpaperReader> wallpapers;
	/**
	 * -1 matches no position, so no wallpaper is marked until an index is set.
	 */
	private int selectedIndex = -1;

	public WallpaperAdapter(Context context, List<WallpaperReader> wallpapers) {
		this.context = context;
		this.wallpapers = wallpapers;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		// For example, 5 wallpapers give 7 rows: 0 to 4 are wallpapers, 5 picks a picture and 6 is
		// custom colour.
		return wallpapers.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// The two extra rows have no item and return null.
		return position < wallpapers.size() ? wallpapers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
			view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "item_wallpaper"), parent, false);
		}
		ImageView image = (ImageView) view.findViewById(ResourceUtil.getId(context, "image_wallpaper"));
		TextView title = (TextView) view.findViewById(ResourceUtil.getId(context, "text_title"));
		boolean customColor = AppHelper.isCustomColor(context);
		boolean selected;
		// A recycled row may still hold an image or a colour from another type, so both are
		// cleared before anything new is set.
		image.setImageDrawable(null);
		image.setBackgroundColor(Color.TRANSPARENT);
		if (position < wallpapers.size()) {
			WallpaperReader wallpaper = wallpapers.get(position);
			title.setText(wallpaper.title);
			// A resource type shows its drawable and a file type loads its path as a file URI. Any
			// other type is drawn as a plain background colour.
			if (WallpaperReader.TYPE_RESOURCE == wallpaper.type) {
				image.setImageResource(wallpaper.resourceId);
			} else if (WallpaperReader.TYPE_FILE == wallpaper.type) {
				image.setImageURI(Uri.fromFile(new File(wallpaper.path)));
			} else {
				image.setBackgroundColor(wallpaper.bgColor);
			}
			// While custom colours are on, no wallpaper is marked, even the one at selectedIndex.
			selected = !customColor && position == selectedIndex;
		} else if (position == wallpapers.size()) {
			// Passes a string resource id, which TextView.setText(int) resolves to its text.
			title.setText(ResourceUtil.getStringId(context, "wallpaper_pick_image"));
			image.setImageResource(ResourceUtil.getDrawableId(context, "ic_wallpaper_add"));
			selected = false;
		} else {
			title.setText(ResourceUtil.getStringId(context, "wallpaper_custom_color"));
			image.setImageResource(ResourceUtil.getDrawableId(context, "ic_wallpaper_color"));
			// Position n+1 is marked exactly when custom colours are on, so at most one row shows
			// the mark.
			selected = customColor;
		}
		view.setSelected(selected);
		view.findViewById(ResourceUtil.getId(context, "image_selected")).setVisibility(selected ? View.VISIBLE : View.GONE);
		return view;
	}
}
