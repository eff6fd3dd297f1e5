/*
 * Selection state lives in the FilterItem objects themselves. setFilterData writes each row's
 * default id into its item, a click overwrites it, and getValue and getLabel read it back. Each
 * choice view carries its item and param as a tag, which onClick and markSelected use to find what
 * was tapped and which choice to highlight. The listener is called after a rebuild, even with no
 * data, and after a click that changes a row's choice.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabelix.reader.internal.json.entity.FilterData;
import com.drabelix.reader.internal.json.entity.FilterItem;
import com.drabelix.reader.internal.json.entity.FilterParam;

import java.util.List;

/**
 * Filter rows built into a container view: one row per FilterItem, one choice per FilterParam.
 * Each row keeps one choice (its id in the item's id), first the one marked isdef "1", else the
 * first. Setting the data and picking another choice both tell the listener.
 */
public class FilterWidget implements View.OnClickListener {

	public interface OnFilterChangeListener {
		void onFilterChange(FilterWidget widget);
	}

	private static final int COLOR_SELECTED = Color.parseColor("#ff8800");
	private static final int COLOR_NORMAL = Color.parseColor("#333333");

	private Context context;
	private ViewGroup root;
	private List<FilterItem> items;
	private OnFilterChangeListener listener;

	public FilterWidget(Context context, View root) {
		this.context = context;
		this.root = (ViewGroup) root;
	}

	public void setOnFilterChangeListener(OnFilterChangeListener listener) {
		this.listener = listener;
	}

	public void setFilterData(FilterData data) {
		// Rows are rebuilt from scratch, so views from any earlier data are dropped before the new
		// ones are added.
		items = data != null ? data.getItems() : null;
		root.removeAllViews();
		if (items != null) {
			for (FilterItem item : items) {
				// An item without values gets no row and keeps its id untouched; findItem skips it
				// too.
				if (item.getValues() == null || item.getValues().isEmpty()) {
					continue;
				}
				item.setId(item.getValues().get(0).getId());
				// The loop does not stop at a match, so when several params are marked isdef "1"
				// the last one wins; with none marked, the first value stays.
				for (FilterParam param : item.getValues()) {
					if ("1".equals(param.getIsdef())) {
						item.setId(param.getId());
					}
				}
				root.addView(createRow(item));
			}
		}
		notifyChange();
	}

	private View createRow(FilterItem item) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		TextView label = new TextView(context);
		label.setText(item.getName());
		label.setPadding(padding, padding, padding, padding);
		row.addView(label);
		for (FilterParam param : item.getValues()) {
			TextView choice = new TextView(context);
			choice.setText(param.getName());
			choice.setPadding(padding, padding, padding, padding);
			choice.setTag(new Object[] {item, param});
			choice.setOnClickListener(this);
			row.addView(choice);
		}
		markSelected(row, item);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.addView(row);
		return scroll;
	}

	private void markSelected(LinearLayout row, FilterItem item) {
		// Starts at 1 because child 0 of the row is the label.
		for (int i = 1; i < row.getChildCount(); i++) {
			TextView choice = (TextView) row.getChildAt(i);
			FilterParam param = (FilterParam) ((Object[]) choice.getTag())[1];
			boolean selected = item.getId().equals(param.getId());
			choice.setTextColor(selected ? Color.WHITE : COLOR_NORMAL);
			choice.setBackgroundColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
		}
	}

	@Override
	public void onClick(View view) {
		Object[] tag = (Object[]) view.getTag();
		FilterItem item = (FilterItem) tag[0];
		FilterParam param = (FilterParam) tag[1];
		// Tapping the choice already picked changes nothing and does not call the listener.
		if (!item.getId().equals(param.getId())) {
			item.setId(param.getId());
			// The choice's parent is the row LinearLayout, not the HorizontalScrollView wrapping
			// it.
			markSelected((LinearLayout) view.getParent(), item);
			notifyChange();
		}
	}

	private void notifyChange() {
		if (listener != null) {
			listener.onFilterChange(this);
		}
	}

	/** The chosen id of the row with that key, "" when there is no such row. */
	public String getValue(String key) {
		FilterItem item = findItem(key);
		return item != null ? item.getId() : "";
	}

	/** The chosen name of the row with that key, "" when there is no such row. */
	public String getLabel(String key) {
		FilterItem item = findItem(key);
		if (item != null) {
			for (FilterParam param : item.getValues()) {
				if (item.getId().equals(param.getId())) {
					return param.getName();
				}
			}
		}
		return "";
	}

	private FilterItem findItem(String key) {
		if (items != null) {
			for (FilterItem item : items) {
				// The first item with a matching key and at least one value wins; key must not be
				// null, since equals is called on it.
				if (key.equals(item.getKey()) && item.getValues() != null && !item.getValues().isEmpty()) {
					return item;
				}
			}
		}
		return null;
	}
}
