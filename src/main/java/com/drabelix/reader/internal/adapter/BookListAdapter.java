/*
 * Binds a caller-owned list of StateItem rows, each wrapping a UserBookListItem, to rows showing
 * the cover, title and author. setEditMode switches the per-row checkbox on or off and redraws the
 * list, and each row's check mirrors its item's isSelected.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.StateItem;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of a user's book list; in edit mode each row shows whether it is selected.
 */
public class BookListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Kept by reference, not copied, so the caller's later changes appear once the adapter is
	 * notified.
	 */
	private List<StateItem> items;
	private boolean editMode;

	public BookListAdapter(Context context, List<StateItem> items) {
		this.context = context;
		this.items = items;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Redraws the visible rows so each checkbox shows or hides straight away.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public StateItem getItem(int position) {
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
					ResourceUtil.getLayoutId(context, "item_list_book_list"), parent, false);
		}
		StateItem item = items.get(position);
		// Every StateItem in the list must wrap a UserBookListItem, or this cast throws
		// ClassCastException.
		UserBookListItem book = (UserBookListItem) item.item;
		ImageView cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
		TextView title = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		TextView author = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_author"));
		CheckBox select = (CheckBox) convertView.findViewById(ResourceUtil.getId(context, "check_select"));

		// With noPlaceholder, the cover keeps whatever drawable it already shows until the new
		// image arrives.
		if (!TextUtils.isEmpty(book.getImage())) {
			Picasso.with(context).load(book.getImage()).noPlaceholder().into(cover);
		}
		title.setText(book.getTitle());
		author.setText(book.getAuthor());
		select.setVisibility(editMode ? View.VISIBLE : View.GONE);
		select.setChecked(item.isSelected);
		return convertView;
	}
}
