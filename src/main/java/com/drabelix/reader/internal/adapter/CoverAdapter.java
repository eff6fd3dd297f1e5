/*
 * Shows a grid of cover image URLs loaded with Picasso, with a default cover while each image
 * loads. setSelectedPosition moves a mark to one cell and redraws, and selectedPosition reports
 * the current choice.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanlemex.util.ResourceUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid cells of cover URLs; the selected one (-1 for none) shows a mark.
 */
public class CoverAdapter extends BaseAdapter {
	private Context context;
	private List<String> covers;
	/**
	 * -1 means no cover is chosen, since grid positions start at 0.
	 */
	private int selectedPosition = -1;

	public CoverAdapter(Context context, List<String> covers) {
		this.context = context;
		this.covers = covers;
	}

	/**
	 * Redraws at once so the mark leaves the old cell and shows on the new one.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public int selectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getCount() {
		return covers.size();
	}

	@Override
	public String getItem(int position) {
		return covers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_grid_cover"), parent, false);
		}
		ImageView cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
		View mark = convertView.findViewById(ResourceUtil.getId(context, "image_selected"));
		// The default_cover drawable shows while the URL loads, which also covers a recycled
		// cell's old image.
		Picasso.with(context).load(covers.get(position))
				.placeholder(ResourceUtil.getDrawableId(context, "default_cover")).into(cover);
		// Set on every bind so a recycled cell never keeps another cell's mark.
		mark.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
