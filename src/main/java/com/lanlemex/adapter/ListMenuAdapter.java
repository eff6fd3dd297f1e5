/*
 * Adapter for popup menu rows that show each item's name, reusing convertView when the list offers
 * one.
 */
package com.lanlemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.model.APMenuItem;
import com.lanlemex.util.ResourceUtil;

import java.util.List;

/**
 * One row per menu item showing its name, for popup menus.
 */
public class ListMenuAdapter extends BaseAdapter {
	private Context context;
	private List<APMenuItem> items;

	public ListMenuAdapter(Context context, List<APMenuItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list throws from List.get; unlike ActionMenuAdapter, there is no
		// extra slot.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only the text differs between rows, so a recycled row needs nothing but its name reset.
		if (null == view) {
			view = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "ap_item_list_menu"), parent, false);
		}
		((TextView) view.findViewById(ResourceUtil.getId(context, "text"))).setText(items.get(position).name);
		return view;
	}
}
