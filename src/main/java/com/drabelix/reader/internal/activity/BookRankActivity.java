/*
 * Shows a paged list of books for a rank id taken from the "id" extra, under the title from the
 * "title" extra. The first load, content reload and pull-to-refresh all call loadRank under tag
 * "refresh", which replaces the list. onPTRMore requests nextPage under tag "more", which appends
 * to it. onAsyncTaskFinish routes each result by its tag and drives both the ContentWidget state
 * and the list's refresh and load-more indicators. Tapping a book opens BookDetailActivity.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ContentWidget.OnContentListener;
import com.lanlemex.widget.PTRListView;
import com.lanlemex.widget.PTRListView.OnRefreshListener;
import com.drabelix.reader.internal.adapter.StoreBookAdapter;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.request.SrcBookListRequest;
import com.drabelix.reader.internal.json.response.SrcBookListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

public class BookRankActivity extends BaseActivity implements
		OnItemClickListener, OnAsyncTaskListener, OnActionBarListener,
		OnContentListener, OnRefreshListener {

	private APActionBar actionBar;
	private ContentWidget contentWidget;
	private PTRListView listView;

	/**
	 * Both stay null when the launching intent lacks the extras, and are then passed on as they
	 * are.
	 */
	private String title;
	private String rankId;

	private StoreBookAdapter adapter;
	/**
	 * Shared with the adapter; changed in place and then announced with notifyDataSetChanged.
	 */
	private List<StoreBook> books;

	/**
	 * Token from the last successful response; empty ends paging, otherwise onPTRMore sends it
	 * back unchanged.
	 */
	private String nextPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context, "activity_book_rank"));

		Intent intent = getIntent();
		if (intent != null) {
			rankId = intent.getStringExtra("id");
			title = intent.getStringExtra("title");
		}

		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		actionBar.setOnActionBarListener(this);

		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context,
				"content_widget"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(context,
				"list_view"));

		contentWidget.setOnContentListener(this);

		books = new ArrayList<StoreBook>();
		adapter = new StoreBookAdapter(this, books);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);

		listView.setEnableRefresh(true);
	}

	@Override
	public void onResume(boolean resumeData) {
		// Loads only when resumeData is true; offline, the empty state and a toast are shown
		// instead of the loading view.
		if (resumeData) {
			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadRank();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onContentReload() {
		// Reached from the ContentWidget's reload, and retries exactly as the first load does.
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadRank();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View extra) {
	}

	private void loadRank() {
		SrcBookListRequest request = new SrcBookListRequest(this);
		// No page is set here, unlike onPTRMore; the "refresh" handler treats the reply as the
		// first page and clears the list.
		request.setId(rankId);

		SimpleJsonTask.from(this, "refresh", this).configAndExecute(
				request, SrcBookListResponse.class);
	}

	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		if (!isFinishing()) {
			if ("refresh".equals(tag)) {
				SrcBookListResponse response = (SrcBookListResponse) result;
				// Called for every "refresh" result, including the first load, so a
				// pull-to-refresh indicator always ends.
				listView.notifyRefreshComplete();

				if (response != null) {
					if ("0".equals(response.getRet())) {
						// On success the content view replaces the loading or empty state, even
						// when the returned list is empty.
						contentWidget.showContent();

						books.clear();
						if (response.getSrcbooklistinfo() != null) {
							books.addAll(response.getSrcbooklistinfo());
						}
						adapter.notifyDataSetChanged();

						nextPage = response.getNextpage();
						// For example, a response whose nextpage is "" or null disables load-more.
						if (TextUtils.isEmpty(nextPage)) {
							listView.setHasMore(false);
						} else {
							listView.setHasMore(true);
						}
					} else {
						// A failed refresh switches to the empty state even if books from an
						// earlier load are still in the list.
						contentWidget.showEmpty();
						String msg = response.getMsg();
						APUtil.toast(
								this,
								TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg,
								Toast.LENGTH_SHORT);
					}
				} else {
					contentWidget.showEmpty();
					APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
				}
			} else if ("more".equals(tag)) {
				SrcBookListResponse response = (SrcBookListResponse) result;
				// A failed load-more only shows a toast; the list and its content view stay as
				// they were.
				listView.notifyMoreComplete();

				if (response != null) {
					if ("0".equals(response.getRet())) {
						if (response.getSrcbooklistinfo() != null) {
							books.addAll(response.getSrcbooklistinfo());
						}
						adapter.notifyDataSetChanged();

						nextPage = response.getNextpage();
						if (TextUtils.isEmpty(nextPage)) {
							listView.setHasMore(false);
						} else {
							listView.setHasMore(true);
						}
					} else {
						String msg = response.getMsg();
						APUtil.toast(
								this,
								TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg,
								Toast.LENGTH_SHORT);
					}
				} else {
					APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes the books list directly to pick the book to open.
		StoreBook book = books.get(position);
		Intent intent = new Intent(this, BookDetailActivity.class);
		intent.putExtra("store_book", book);
		startActivity(intent);
	}

	// ======================和下拉刷新有关======================//

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(this)) {
			loadRank();
		} else {
			// With no network, the refresh indicator is ended here because no task will finish to
			// end it.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			SrcBookListRequest request = new SrcBookListRequest(this);
			request.setId(rankId);
			// Sends the token saved by the previous response, so pages arrive in order after the
			// current list.
			request.setPage(nextPage);

			SimpleJsonTask.from(this, "more", this).configAndExecute(
					request, SrcBookListResponse.class);
		} else {
			// The load-more state is closed manually when no request is sent.
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

}
