/*
 * Lists books from a category listing, filtered by gender and by the values chosen in a
 * FilterWidget, with pull-to-refresh and load-more paging. applyFilter gives the widget the filter
 * data for the checked gender, and a filter change reported by the widget calls loadBooks(false).
 * loadBooks builds a request URL from the filter values, gender and page number, and fetches it on
 * a new thread through GenderFetchTask. The reply reaches onBooksLoaded on the main thread, which
 * replaces the list for a first page or appends to it for a later page. Tapping a book opens a
 * search for its title.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.PTRListView;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.adapter.StoreBookAdapter;
import com.drabelix.reader.internal.json.entity.FilterData;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookSearchUtil;
import com.drabelix.reader.internal.widget.FilterWidget;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryQiDianActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		APActionBar.OnActionBarListener, PTRListView.OnRefreshListener {
	private APActionBar actionBar;

	PTRListView listView;
	RelativeLayout emptyView;
	ProgressBar progressBar;

	StoreBookAdapter adapter;
	List<StoreBook> books;
	FilterData maleFilter;
	FilterData femaleFilter;

	RadioGroup genderGroup;
	RadioButton maleRadio;
	RadioButton femaleRadio;
	FilterWidget filterWidget;

	/**
	 * "1" when the male radio is checked and "0" otherwise; set by applyFilter and read into the
	 * request URL.
	 */
	String gender;
	/**
	 * One-based page of the listing: reset to 1 by a refresh and increased by one for each
	 * load-more.
	 */
	int page;

	/**
	 * Used by the retry and filter listeners; it always starts again from page 1.
	 */
	static void reloadBooks(BookCategoryQiDianActivity activity) {
		activity.loadBooks(false);
	}

	/**
	 * Stops both the refresh and the load-more spinners, whichever one started the load. A
	 * non-empty reply replaces the list on a first page and appends on later pages, and load-more
	 * stays enabled after any non-empty page. An empty or failed first page shows the
	 * network-error toast, and shows the empty view only if no earlier books remain; an empty
	 * later page changes nothing.
	 */
	static void onBooksLoaded(BookCategoryQiDianActivity activity, SouGouSearchBookResponse response, boolean isMore) {
		activity.progressBar.setVisibility(View.GONE);
		activity.emptyView.setVisibility(View.GONE);
		activity.listView.setVisibility(View.VISIBLE);
		activity.listView.notifyRefreshComplete();
		activity.listView.notifyMoreComplete();

		List<SouGouBook> list = null;
		if (response != null && response.getList() != null) {
			list = response.getList();
		}

		if (list != null && list.size() > 0) {
			if (!isMore) {
				activity.books.clear();
			}
			activity.books.addAll(BookConverter.fromSouGouBooks(list));
			activity.adapter.notifyDataSetChanged();
			if (list.size() > 0) {
				activity.listView.setHasMore(true);
			}
			if (!isMore) {
				activity.listView.setSelection(0);
			}
		} else if (!isMore) {
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity, "net_error")), Toast.LENGTH_SHORT);
			// 没有数据时显示空页面
			if (activity.books.size() <= 0) {
				activity.listView.setVisibility(View.GONE);
				activity.emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * page changes before the request is built; for example, after pages 1 and 2 a load-more asks
	 * for page 3, and a refresh asks for page 1.
	 */
	final void loadBooks(final boolean isMore) {
		if (!isMore) {
			page = 1;
		} else {
			page++;
		}

		String category = filterWidget.getValue("categoryid");
		// The category is sent both as its value and as its label.
		String categoryName = filterWidget.getLabel("categoryid");
		String word = filterWidget.getValue("word");
		String size = filterWidget.getValue("action");
		String state = filterWidget.getValue("update");
		String sort = filterWidget.getValue("orderid");

		new Thread(new GenderFetchTask(this, categoryName, category, size, word, sort, state, isMore)).start();
	}

	/**
	 * Both filter definitions are parsed from assets on first use and kept for later switches.
	 * gender is set before setFilterData, so any load the widget starts builds its URL with the
	 * new gender.
	 */
	public final void applyFilter(boolean isMale) {
		if (maleFilter == null) {
			String filterJson = APUtil.getAssetContent(this, "qidian/qidiannan.txt");
			maleFilter = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(filterJson, FilterData.class);
		}
		if (femaleFilter == null) {
			String filterJson = APUtil.getAssetContent(this, "qidian/qidiannv.txt");
			femaleFilter = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(filterJson, FilterData.class);
		}

		FilterData filterData = isMale ? maleFilter : femaleFilter;
		gender = isMale ? "1" : "0";
		filterWidget.setFilterData(filterData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_category_qidian"));

		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("起点中文网");
		actionBar.setOnActionBarListener(this);

		listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
		emptyView = (RelativeLayout) findViewById(ResourceUtil.getId(context, "content_empty"));
		progressBar = (ProgressBar) findViewById(ResourceUtil.getId(context, "progress_bar"));

		genderGroup = (RadioGroup) findViewById(ResourceUtil.getId(context, "radio_group"));
		maleRadio = (RadioButton) findViewById(ResourceUtil.getId(context, "radio_male"));
		femaleRadio = (RadioButton) findViewById(ResourceUtil.getId(context, "radio_female"));

		books = new ArrayList<StoreBook>();
		adapter = new StoreBookAdapter(this, books);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setEnableRefresh(true);
		emptyView.setOnClickListener(new EmptyRetryListener(this));

		// Checked before the listener is attached, so the first filter setup comes from the
		// applyFilter call below rather than from the listener.
		maleRadio.setChecked(true);
		genderGroup.setOnCheckedChangeListener(new GenderCheckListener(this));

		View filterView = findViewById(ResourceUtil.getId(context, "layout_filter_param"));
		filterWidget = new FilterWidget(this, filterView);
		filterWidget.setOnFilterChangeListener(new FilterChangeListener(this));
		applyFilter(maleRadio.isChecked());
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens a title search with search type "0" and server type 5002 instead of a detail page.
		StoreBook book = books.get(position);

		Intent intent = new Intent(context, BookSearchResultActivity.class);
		intent.putExtra("key_search", book.getTitle());
		intent.putExtra("search_type", "0");
		intent.putExtra("server_type", 5002);
		startActivity(intent);
	}

	@Override
	public void onPTRMore() {
		// When offline, the spinner is stopped here because no load will reach onBooksLoaded.
		if (APUtil.isNetConnected(this)) {
			loadBooks(true);
		} else {
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(this)) {
			loadBooks(false);
		} else {
			// Same as onPTRMore: no load will run, so the refresh spinner must be stopped here.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onResume(boolean isActivityResume) {
	}

	/**
	 * Fetches page activity.page of the listing for activity.gender and the filter values, then
	 * hands the reply (null on failure) to onBooksLoaded on the main thread.
	 */
	static class GenderFetchTask implements Runnable {
		final BookCategoryQiDianActivity activity;
		final String url;
		final boolean isMore;

		GenderFetchTask(BookCategoryQiDianActivity activity, String categoryName, String categoryId, String size,
				String word, String sort, String state, boolean isMore) {
			this.activity = activity;
			this.isMore = isMore;
			// Built in the constructor on the calling thread, so gender and page are fixed at
			// loadBooks time. Every filter value is encoded; gender and page are put in as they
			// are.
			this.url = "http://book.qidian.example/category?gender=" + activity.gender
					+ "&categoryid=" + BookSearchUtil.encode(categoryId)
					+ "&categoryname=" + BookSearchUtil.encode(categoryName)
					+ "&action=" + BookSearchUtil.encode(size) + "&word=" + BookSearchUtil.encode(word)
					+ "&orderid=" + BookSearchUtil.encode(sort) + "&update=" + BookSearchUtil.encode(state)
					+ "&page=" + activity.page;
		}

		@Override
		public void run() {
			final SouGouSearchBookResponse response = BookSearchUtil.fetch(url,
					TypeToken.get(SouGouSearchBookResponse.class));
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Dropped if the screen finished during the fetch.
					if (!activity.isFinishing()) {
						onBooksLoaded(activity, response, isMore);
					}
				}
			});
		}
	}

	static class EmptyRetryListener implements View.OnClickListener {
		final BookCategoryQiDianActivity activity;

		EmptyRetryListener(BookCategoryQiDianActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// Shows the spinner in place of the empty view and reloads page 1; onBooksLoaded hides
			// the spinner again.
			activity.progressBar.setVisibility(View.VISIBLE);
			activity.emptyView.setVisibility(View.GONE);
			reloadBooks(activity);
		}
	}

	/** Switches the filters to the checked gender; setting them reloads the books. */
	static class GenderCheckListener implements RadioGroup.OnCheckedChangeListener {
		final BookCategoryQiDianActivity activity;

		GenderCheckListener(BookCategoryQiDianActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			activity.applyFilter(activity.maleRadio.isChecked());
		}
	}

	static class FilterChangeListener implements FilterWidget.OnFilterChangeListener {
		final BookCategoryQiDianActivity activity;

		FilterChangeListener(BookCategoryQiDianActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFilterChange(FilterWidget widget) {
			// Any filter change restarts the listing from page 1.
			reloadBooks(activity);
		}
	}
}
