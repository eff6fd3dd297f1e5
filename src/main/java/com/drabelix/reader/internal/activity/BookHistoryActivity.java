/*
 * Displays the locally recorded browsing history and lets the user open an entry or clear all of
 * it. onCreate copies the stored books once into the list the adapter shares. The "清空" menu item
 * asks for confirmation before clearHistory empties both the stored history and the on-screen
 * list. Tapping a row opens BookDetailActivity with that StoreBook.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ContentWidget.OnContentListener;
import com.drabelix.reader.internal.adapter.StoreBookAdapter;
import com.drabelix.reader.internal.data.BookHistoryManager;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.ArrayList;
import java.util.List;

public class BookHistoryActivity extends BaseActivity implements
		OnItemClickListener, OnActionBarListener, OnContentListener {

	/**
	 * Id given to the clear menu item and matched in onAction.
	 */
	private static final int ACTION_ID_CLEAN = 1008;

	private APActionBar actionBar;
	ContentWidget contentWidget;
	private ListView listView;

	StoreBookAdapter adapter;
	/**
	 * Shared with the adapter; changes are made in place and followed by notifyDataSetChanged.
	 */
	List<StoreBook> books;
	private APPromptDialog promptDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context, "activity_book_history"));

		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("浏览历史");
		actionBar.setOnActionBarListener(this);

		APMenu menu = new APMenu();
		menu.add(ACTION_ID_CLEAN, -1, "清空").showAsText();
		actionBar.setMenu(menu);

		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context,
				"content_widget"));
		listView = (ListView) findViewById(ResourceUtil.getId(context,
				"list_view"));

		contentWidget.setOnContentListener(this);

		books = new ArrayList<StoreBook>();
		adapter = new StoreBookAdapter(this, books);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// 加载历史数据
		List<StoreBook> history = BookHistoryManager.getInstance(this).getBooks();
		// A null history is treated the same as an empty one.
		if (history != null) {
			books.addAll(history);
		}

		// The empty state is chosen from the copied list, so an empty or null history shows 没有数据.
		if (books.size() > 0) {
			contentWidget.showContent();
			adapter.notifyDataSetChanged();
		} else {
			contentWidget.showEmpty("没有数据", false);
		}
	}

	@Override
	public void onContentReload() {
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View extra) {
		if (id == ACTION_ID_CLEAN) {
			// With nothing to clear, no dialog is built and only a toast is shown.
			if (books.size() > 0) {
				promptDialog = APPromptDialog.Builder.from(this)
						.setMsg("确定要清空浏览历史吗?")
						.setLeftButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
								clearHistory();

								// The listener reads the field, which create() has assigned before
								// the dialog can be shown and clicked.
								promptDialog.dismiss();
							}
						}).setRightButton("取消", new OnClickListener() {
							@Override
							public void onClick(View v) {
								promptDialog.dismiss();
							}
						}).create();
				promptDialog.show();
			} else {
				APUtil.toast(this, "当前已经没有浏览历史了", Toast.LENGTH_SHORT);
			}
		}
	}

	// 清空浏览历史
	private void clearHistory() {
		// The stored history is cleared first, then the in-memory copy, so both end up empty
		// before the empty state is shown.
		BookHistoryManager.getInstance(this).clearBooks();
		books.clear();
		adapter.notifyDataSetChanged();
		contentWidget.showEmpty("没有数据", false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes the books list directly, because this plain ListView has no header
		// rows.
		StoreBook book = books.get(position);
		Intent intent = new Intent(this, BookDetailActivity.class);
		intent.putExtra("store_book", book);
		startActivity(intent);
	}

}
