/*
 * Shows setting rows from a list of SegmentItem, each with only its left text bound.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.SegmentItem;

import java.util.List;

/**
 * Setting rows showing each item's left text.
 */
public class SegmentListAdapter extends BaseAdapter {
	private Context context;
	private List<SegmentItem> items;

	public SegmentListAdapter(Context context, List<SegmentItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The id comes from the item rather than its position, so it stays with the item when the list
	 * is reordered.
	 */
	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_list_segment"), parent, false);
		}
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_left")))
				.setText(items.get(position).getLeftText());
		return convertView;
	}
}
