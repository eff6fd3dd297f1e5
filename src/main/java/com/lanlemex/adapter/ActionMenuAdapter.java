/*
 * Feeds a bar of menu cells: getCount adds one slot past the list for "more", getItem returns null
 * for that slot, and getView takes that null as the cue to draw the "more" label.
 */
package com.lanlemex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.model.APMenuItem;
import com.lanlemex.util.ResourceUtil;

import java.util.List;

/**
 * The items shown on the action bar, each as its icon or its name, plus a last "more" item when
 * hasMore is set.
 */
public class ActionMenuAdapter extends BaseAdapter {
	private Context context;
	private List<APMenuItem> items;
	private boolean hasMore;

	public ActionMenuAdapter(Context context, List<APMenuItem> items, boolean hasMore) {
		this.context = context;
		this.items = items;
		this.hasMore = hasMore;
	}

	@Override
	public int getCount() {
		// For example, 3 items with hasMore give 4 cells, the last at position 3.
		return items.size() + (hasMore ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, ignoring convertView, so a GONE set on one cell's
		// icon or text never carries over to another cell.
		View view = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "ap_item_action_menu"), parent, false);
		ImageView icon = (ImageView) view.findViewById(ResourceUtil.getId(context, "icon"));
		TextView text = (TextView) view.findViewById(ResourceUtil.getId(context, "text"));
		APMenuItem item = (APMenuItem) getItem(position);
		if (null == item) {
			icon.setVisibility(View.GONE);
			text.setText(context.getString(ResourceUtil.getStringId(context, "ap_action_more")));
		} else if (item.asIcon && item.iconResId != -1) {
			icon.setImageResource(item.iconResId);
			text.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.GONE);
			text.setText(item.name);
		}
		return view;
	}
}
