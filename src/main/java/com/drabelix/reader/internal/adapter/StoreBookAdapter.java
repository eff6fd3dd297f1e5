/*
 * Binds a list of store books into item_store_book rows for a list view. The layout and view ids
 * are looked up by name through ResourceUtil. getView reuses a recycled row when it is given one
 * and hands the chosen book's four fields to bindBook, which does all the filling.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of store books: cover, title, author and description.
 */
public class StoreBookAdapter extends BaseAdapter {
	/**
	 * Only read; the adapter never changes the list, so the caller must call notifyDataSetChanged
	 * after editing it.
	 */
	private Context context;
	private List<StoreBook> books;

	public StoreBookAdapter(Context context, List<StoreBook> books) {
		this.context = context;
		this.books = books;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of failing.
		return books != null ? books.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it does not follow a book if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when there is no recycled row; bindBook then overwrites every field,
			// so no value from an earlier book stays behind.
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "item_store_book"), parent, false);
		}
		StoreBook book = books.get(position);
		bindBook(context, convertView, book.getImage(), book.getTitle(), book.getAuthor(),
				book.getDescription());
		return convertView;
	}

	/**
	 * Fills an item_store_book row. Picasso refuses an empty address, so no cover is loaded then.
	 */
	static void bindBook(Context context, View view, String image, String title, String author,
			String description) {
		ImageView cover = (ImageView) view.findViewById(ResourceUtil.getId(context, "image_cover"));
		if (!TextUtils.isEmpty(image)) {
			Picasso.with(context).load(image).into(cover);
		} else {
			// Setting the default cover also replaces any cover a recycled row still showed for
			// another book.
			cover.setImageResource(ResourceUtil.getDrawableId(context, "default_cover"));
		}
		((TextView) view.findViewById(ResourceUtil.getId(context, "text_title"))).setText(title);
		((TextView) view.findViewById(ResourceUtil.getId(context, "text_author"))).setText(author);
		((TextView) view.findViewById(ResourceUtil.getId(context, "text_description"))).setText(description);
	}
}
