/*
 * A custom action bar with an optional up arrow, a home label, a title area that can hold a custom
 * view, and a row of action items. setMenu splits the menu's items into those shown directly in
 * the row and those marked showAtMore. When the second group is not empty, the row gets an extra
 * entry that opens a popup list of them. Taps on the up area, on a direct item or on a popup item
 * reach the single OnActionBarListener. The layout and its child views are found by resource name
 * in init.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlemex.adapter.ActionMenuAdapter;
import com.lanlemex.adapter.ListMenuAdapter;
import com.lanlemex.model.APMenu;
import com.lanlemex.model.APMenuItem;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * APActionBar: 动作条。
 */
public class APActionBar extends FrameLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener, ListLayout.OnItemClickListener {
	/**
	 * The view fields are only set outside edit mode, so the setters below fail in a layout
	 * preview.
	 */
	protected ImageView imageUp;
	protected ListLayout layoutActions;
	protected FrameLayout layoutTitle;
	/**
	 * 直接显示在动作条上的菜单项
	 */
	protected List<APMenuItem> menuItemList;
	/**
	 * 用于显示更多ActionMenu
	 */
	protected PopupWindow menuWindow;
	/**
	 * 显示在“更多”弹出菜单中的菜单项
	 */
	protected List<APMenuItem> moreMenuItemList;
	protected LinearLayout layoutUp;
	protected TextView textHome;
	protected TextView textTitle;

	private OnActionBarListener listener;

	public APActionBar(Context context) {
		super(context);
		init(context, null);
	}

	public APActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public APActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * In the layout editor nothing is inflated, but both item lists are still created so setMenu
	 * and the click handlers find non-null lists.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (!isInEditMode()) {
			LayoutInflater.from(context).inflate(
					ResourceUtil.getLayoutId(context, "ap_include_actionbar"),
					this, true);
			layoutUp = (LinearLayout) findViewById(ResourceUtil.getId(context,
					"layout_up"));
			imageUp = (ImageView) findViewById(ResourceUtil.getId(context,
					"action_up"));
			textHome = (TextView) findViewById(ResourceUtil.getId(context,
					"action_home"));
			layoutTitle = (FrameLayout) findViewById(ResourceUtil.getId(
					context, "layout_title"));
			textTitle = (TextView) findViewById(ResourceUtil.getId(context,
					"action_title"));
			layoutActions = (ListLayout) findViewById(ResourceUtil.getId(
					context, "layout_actions"));

			layoutUp.setOnClickListener(this);
			layoutActions
					.setDividerResourceId(ResourceUtil.getLayoutId(context,
							"ap_item_divider_vertical"));
			layoutActions.setOnItemClickListener(this);
		}
		menuItemList = new ArrayList<APMenuItem>();
		moreMenuItemList = new ArrayList<APMenuItem>();
	}

	/**
	 * Builds a fresh list and popup on every tap. Any popup still shown is dismissed first, so at
	 * most one is open at a time. With no overflow items nothing happens.
	 */
	private void showMore(View anchor) {
		if (moreMenuItemList.size() > 0) {
			View contentView = LayoutInflater.from(getContext()).inflate(
					ResourceUtil.getLayoutId(getContext(),
							"ap_menu_actionbar"), null);
			ListView listView = (ListView) contentView.findViewById(ResourceUtil
					.getId(getContext(), "list_view"));
			listView.setAdapter(new ListMenuAdapter(getContext(),
					moreMenuItemList));
			listView.setOnItemClickListener(this);

			if (null != menuWindow) {
				menuWindow.dismiss();
				menuWindow = null;
			}
			menuWindow = WindowUtil.generatePopupWindow(getContext(),
					contentView, true);
			menuWindow.showAsDropDown(anchor);
		}
	}

	@Override
	public void onClick(View view) {
		if (layoutUp == view && null != listener) {
			listener.onActionUp(this);
		}
	}

	/**
	 * Handles taps in the popup list. Positions index moreMenuItemList directly. The popup is
	 * closed even when no listener is set.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if (position < moreMenuItemList.size() && null != listener) {
			APMenuItem item = moreMenuItemList.get(position);
			listener.onAction(this, item.id, view);
		}
		menuWindow.dismiss();
		menuWindow = null;
	}

	/**
	 * Handles taps in the actions row. A position past the direct items is the extra "more" entry.
	 * For example, with two direct items, position 2 opens the popup anchored on that tapped view.
	 */
	@Override
	public void onItemClick(ListLayout parent, int position, View view) {
		if (position < menuItemList.size()) {
			if (null != listener) {
				APMenuItem item = menuItemList.get(position);
				listener.onAction(this, item.id, view);
			}
		} else {
			showMore(view);
		}
	}

	/**
	 * Hides the up arrow and home label, makes up not clickable, and shows the plain title, which
	 * also removes any custom title view.
	 */
	public void reset() {
		setDisplayHomeAsUpEnabled(false);
		setDisplayShowHomeEnabled(false);
		setDisplayShowTitleEnabled(true);
	}

	/**
	 * 使用自定义的View替代Title显示区域。
	 */
	public void setCustomView(View view) {
		// The title must be hidden before the view is added, because setDisplayShowTitleEnabled
		// removes non-title children from layoutTitle.
		setDisplayShowTitleEnabled(false);
		layoutTitle.addView(view);
	}

	public void setDisplayHomeAsUpEnabled(boolean showUp) {
		if (showUp) {
			imageUp.setVisibility(View.VISIBLE);
		} else {
			imageUp.setVisibility(View.GONE);
		}
		// The up area is only clickable while the arrow is shown, so onActionUp fires only then.
		layoutUp.setClickable(showUp);
	}

	public void setDisplayShowHomeEnabled(boolean show) {
		if (show) {
			textHome.setVisibility(View.VISIBLE);
		} else {
			textHome.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置是否显示标题区域，设置为false后，会把标题区域中自定义的View完全移除。
	 */
	public void setDisplayShowTitleEnabled(boolean show) {
		if (show) {
			textTitle.setVisibility(View.VISIBLE);
		} else {
			textTitle.setVisibility(View.GONE);
		}

		// Custom views are removed on both true and false, so any call to this method drops a view
		// added by setCustomView.
		for (int i = 0; i < layoutTitle.getChildCount(); i++) {
			View child = layoutTitle.getChildAt(i);
			if (child != textTitle) {
				layoutTitle.removeView(child);
			}
		}
	}

	public void setHome(String home) {
		textHome.setText(home);
	}

	/**
	 * Clears both lists before refilling them, so calling it again replaces the previous menu. The
	 * menu's order is kept within each group.
	 */
	public void setMenu(APMenu menu) {
		menuItemList.clear();
		moreMenuItemList.clear();
		List<APMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			APMenuItem item = items.get(i);

			if (!item.showAtMore) {
				menuItemList.add(item);
			} else {
				moreMenuItemList.add(item);
			}
		}
		// A menu with no items hides the whole actions row. Otherwise the adapter is told whether
		// to add the "more" entry.
		if (menuItemList.size() <= 0 && moreMenuItemList.size() <= 0) {
			layoutActions.setVisibility(View.GONE);
		} else {
			layoutActions.setVisibility(View.VISIBLE);
			layoutActions.setAdapter(new ActionMenuAdapter(getContext(),
					menuItemList, moreMenuItemList.size() > 0));
		}
	}

	public void setOnActionBarListener(OnActionBarListener onActionBarListener) {
		listener = onActionBarListener;
	}

	public void setTitle(String title) {
		textTitle.setText(title);
	}

	/**
	 * Taps on the bar: an action item (direct or from the "more" popup) or the up area.
	 */
	public interface OnActionBarListener {
		void onAction(APActionBar actionBar, int itemId, View itemView);

		void onActionUp(APActionBar actionBar);
	}
}
