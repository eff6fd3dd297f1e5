/*
 * Shows the shelf grid from StateShelfBook cells. A cell of TYPE_ADD_BOOK draws the add tile and
 * returns early; any other cell shows the book's cover, title, new-chapter count, task state and
 * selection mark. Each bind sets every mark's visibility, so a recycled cell keeps nothing from
 * the book it showed before.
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
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Cells of shelf books (the shelf grid and the shelf picker): cover (a placeholder without one),
 * title, new-chapter mark, the state of a running task with its percent, and a mark on selected
 * books. The add-book tile shows a plain tile.
 */
public class ShelfBookAdapter extends BaseAdapter {
	private Context context;
	private List<StateShelfBook> books;

	public ShelfBookAdapter(Context context, List<StateShelfBook> books) {
		this.context = context;
		this.books = books;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public StateShelfBook getItem(int position) {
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
					ResourceUtil.getLayoutId(context, "item_grid_shelf_book"), parent, false);
		}
		StateShelfBook item = books.get(position);
		ImageView cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
		TextView title = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		TextView newMark = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_new"));
		TextView state = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_state"));
		View selected = convertView.findViewById(ResourceUtil.getId(context, "image_selected"));

		// Cancels any load still pending for this recycled view, so a slow image for the previous
		// book cannot land on this cell.
		Picasso.with(context).cancelRequest(cover);
		// The add tile hides all three marks and returns before the book fields are read.
		if (item.type == StateShelfBook.TYPE_ADD_BOOK) {
			cover.setImageResource(ResourceUtil.getDrawableId(context, "icon_shelf_add"));
			title.setText("添加书籍");
			newMark.setVisibility(View.GONE);
			state.setVisibility(View.GONE);
			selected.setVisibility(View.GONE);
			return convertView;
		}

		String image = item.shelfBook.getImage();
		int placeholder = ResourceUtil.getDrawableId(context, "default_cover");
		// With no image URL the placeholder is set directly; otherwise it shows while loading and
		// again if the load fails.
		if (TextUtils.isEmpty(image)) {
			cover.setImageResource(placeholder);
		} else {
			Picasso.with(context).load(image).placeholder(placeholder).error(placeholder).into(cover);
		}
		title.setText(item.shelfBook.getTitle());
		// An empty or null count hides the new-chapter mark; any other text is shown as given.
		newMark.setVisibility(TextUtils.isEmpty(item.newChapterCount) ? View.GONE : View.VISIBLE);
		newMark.setText(item.newChapterCount);
		// A loading task shows its percent, for example a percent of 42 shows as "42%"; a waiting
		// task shows the waiting label; every other state hides the label.
		if (item.state == StateShelfBook.STATE_LOADING) {
			state.setVisibility(View.VISIBLE);
			state.setText(item.percent + "%");
		} else if (item.state == StateShelfBook.STATE_WAITING_FOR_LOADING) {
			state.setVisibility(View.VISIBLE);
			state.setText("等待中");
		} else {
			state.setVisibility(View.GONE);
		}
		// Set on every bind so the selection mark follows the item's isSelected flag.
		selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
