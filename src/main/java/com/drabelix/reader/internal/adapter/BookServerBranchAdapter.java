/*
 * Lists a book's SouGouBook sources, one row each with site, newest chapter and date. The row at
 * selectedPosition shows the in-use label and every other row hides it.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.SouGouBook;

import java.util.List;

/**
 * Rows of a book's sources: site, newest chapter and date; the source in use is marked.
 */
public class BookServerBranchAdapter extends BaseAdapter {
	private Context context;
	private List<SouGouBook> books;
	/**
	 * -1 marks no row, since list positions start at 0.
	 */
	private int selectedPosition = -1;

	public BookServerBranchAdapter(Context context, List<SouGouBook> books) {
		this.context = context;
		this.books = books;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list before the mark
	 * moves.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public SouGouBook getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_list_server_branch"), parent, false);
		}
		SouGouBook book = books.get(position);
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_site"))).setText(book.getSite());
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_chapter"))).setText(book.getChapter());
		((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_date"))).setText(book.getDate());
		// The label is set on every bind, so a recycled row never keeps the in-use label from
		// another position.
		convertView.findViewById(ResourceUtil.getId(context, "text_in_use"))
				.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
