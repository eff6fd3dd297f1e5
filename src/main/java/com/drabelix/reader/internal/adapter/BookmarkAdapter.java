/*
 * Shows one row per Bookmark from the caller's list: the chapter title, the digest text and the
 * creation time. Rows are recycled through convertView and filled again on each bind.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.Bookmark;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One row per bookmark: its chapter title, the text it starts with and when it was made.
 */
public class BookmarkAdapter extends BaseAdapter {
	private Context context;
	private List<Bookmark> bookmarks;

	public BookmarkAdapter(Context context, List<Bookmark> bookmarks) {
		this.context = context;
		this.bookmarks = bookmarks;
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
			view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "item_bookmark"), parent, false);
		}
		// The creation time is in epoch milliseconds and is formatted as yyyy-MM-dd HH:mm with a
		// new SimpleDateFormat on each bind, in the device's default time zone.
		Bookmark bookmark = bookmarks.get(position);
		// A null or empty chapter title is shown as "" so the recycled view never keeps another
		// row's title.
		String title = bookmark.getLastpositionChapterTitle();
		((TextView) view.findViewById(ResourceUtil.getId(context, "text_title")))
				.setText(TextUtils.isEmpty(title) ? "" : title);
		((TextView) view.findViewById(ResourceUtil.getId(context, "text_digest"))).setText(bookmark.getDigest());
		((TextView) view.findViewById(ResourceUtil.getId(context, "text_time"))).setText(
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(bookmark.getCreateTimeMillis())));
		return view;
	}
}
