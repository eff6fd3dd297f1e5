/*
 * Shows the local import browser's FileItem list, one row per entry with a folder or text-file
 * icon and the name.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.local.file.FileItem;

import java.util.List;

/**
 * Rows of the local import browser: a folder or file icon and the name.
 */
public class FileListAdapter extends BaseAdapter {
	private Context context;
	private List<FileItem> items;

	public FileListAdapter(Context context, List<FileItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FileItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_list_file"), parent, false);
		}
		FileItem item = items.get(position);
		ImageView icon = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_icon"));
		TextView name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_name"));
		// The icon is chosen on each bind from isDirectory, so a recycled row always matches its
		// entry.
		icon.setImageResource(ResourceUtil.getDrawableId(context,
				item.isDirectory() ? "icon_file_folder" : "icon_file_text"));
		name.setText(item.getName());
		return convertView;
	}
}
