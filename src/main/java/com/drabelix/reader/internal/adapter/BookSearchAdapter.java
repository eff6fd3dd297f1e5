/*
 * Shows two lists as one: the ZWZX books take the first positions and the store books follow, and
 * both kinds are drawn through StoreBookAdapter.bindBook on the same item_store_book layout.
 * Either list may be null and then counts as empty.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.ZWZXBook;

import java.util.List;

/**
 * Search results: the zwzx books come first, then the store books.
 */
public class BookSearchAdapter extends BaseAdapter {
	private Context context;
	private List<StoreBook> books;
	private List<ZWZXBook> zwzxBooks;

	public BookSearchAdapter(Context context, List<StoreBook> books, List<ZWZXBook> zwzxBooks) {
		this.context = context;
		this.books = books;
		this.zwzxBooks = zwzxBooks;
	}

	public int getZwzxBookCount() {
		// A null list counts as zero rows, so getCount and getItem never read a missing zwzx list.
		return zwzxBooks != null ? zwzxBooks.size() : 0;
	}

	@Override
	public int getCount() {
		return getZwzxBookCount() + (books != null ? books.size() : 0);
	}

	/** A ZWZXBook for the first getZwzxBookCount() positions, a StoreBook after them. */
	@Override
	public Object getItem(int position) {
		int zwzxCount = getZwzxBookCount();
		// For example, with 3 ZWZX books and 4 store books, position 5 is not below 3, so it
		// returns books.get(5 - 3), the third store book.
		return position < zwzxCount ? zwzxBooks.get(position) : books.get(position - zwzxCount);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_store_book"), parent, false);
		}
		Object item = getItem(position);
		// The two types name their fields differently, so each branch passes its own cover, name,
		// author and description getters to the shared binder.
		if (item instanceof ZWZXBook) {
			ZWZXBook book = (ZWZXBook) item;
			StoreBookAdapter.bindBook(context, convertView, book.getBookcover(), book.getBookname(),
					book.getAuthorname(), book.getIntroduction());
		} else {
			StoreBook book = (StoreBook) item;
			StoreBookAdapter.bindBook(context, convertView, book.getImage(), book.getTitle(),
					book.getAuthor(), book.getDescription());
		}
		return convertView;
	}
}
