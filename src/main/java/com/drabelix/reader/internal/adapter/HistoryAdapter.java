/*
 * Shows each saved search keyword as one row of text from the caller's list.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.List;

/**
 * The search history rows, one keyword each.
 */
public class HistoryAdapter extends BaseAdapter {
	private Context context;
	private List<String> keywords;

	public HistoryAdapter(Context context, List<String> keywords) {
		this.context = context;
		this.keywords = keywords;
	}

	@Override
	public int getCount() {
		return keywords.size();
	}

	@Override
	public Object getItem(int position) {
		return keywords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are inflated only when there is no recycled one; the keyword is set on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_search_history"), parent, false);
		}
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_keyword")))
				.setText(keywords.get(position));
		return convertView;
	}
}
