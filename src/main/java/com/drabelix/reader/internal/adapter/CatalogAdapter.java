/*
 * Shows one row per chapter of a book's catalog. setSelectedIndex marks the chapter being read by
 * its text color, and setChapterStates records which chapter ids are stored so their rows show the
 * downloaded label. The selected index and the stored set are read on each bind.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zspace.plus.reader.db.ChapterState;

/**
 * One row per chapter: its title, marked when it is the chapter being read, and a mark on the
 * chapters whose text is already stored.
 */
public class CatalogAdapter extends BaseAdapter {
	private Context context;
	private List<BookCatalogItem> chapters;
	/**
	 * Ids of chapters whose state is STATE_STORED, rebuilt in full by each setChapterStates call.
	 */
	private final Set<String> storedChapterIds = new HashSet<String>();
	/**
	 * Public and -1 by default, which matches no position; setSelectedIndex does not redraw, so
	 * the caller refreshes the list afterwards.
	 */
	public int selectedIndex = -1;

	public CatalogAdapter(Context context, List<BookCatalogItem> chapters) {
		this.context = context;
		this.chapters = chapters;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Clears before adding, so a chapter no longer stored loses its mark; only STATE_STORED
	 * entries are kept, and duplicate ids collapse in the set.
	 */
	public void setChapterStates(List<ChapterState> states) {
		storedChapterIds.clear();
		for (ChapterState state : states) {
			if (ChapterState.STATE_STORED == state.state) {
				storedChapterIds.add(state.chapterId);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public Object getItem(int position) {
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
			view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "item_catalog"), parent, false);
		}
		BookCatalogItem chapter = chapters.get(position);
		TextView title = (TextView) view.findViewById(ResourceUtil.getId(context, "text_title"));
		title.setText(chapter.getChapterTitle());
		// The row at selectedIndex gets its own text color and all other rows get the plain one,
		// so a recycled row never keeps the selection color.
		title.setTextColor(position == selectedIndex ? Color.parseColor("#2e7d32") : Color.parseColor("#333333"));
		// Matched by chapter id, not position, so the mark stays right even if the states come in
		// a different order from the catalog.
		view.findViewById(ResourceUtil.getId(context, "text_downloaded")).setVisibility(
				storedChapterIds.contains(chapter.getChapterId()) ? View.VISIBLE : View.GONE);
		return view;
	}
}
