/*
 * Fetches the channel reply on a background APAsyncTask, turns the chosen list of BaiDuBook
 * entries into StoreBook rows and shows them. A tapped row opens BookDetailActivity. Subclasses
 * change what is shown by overriding getUrl or getBooks, while the loading, empty and error states
 * stay shared. The books list is owned by the adapter and is refilled in place.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.activity.BookDetailActivity;
import com.drabelix.reader.internal.adapter.StoreBookAdapter;
import com.drabelix.reader.internal.json.entity.BaiDuBook;
import com.drabelix.reader.internal.json.entity.BaiDuBookResult;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.util.BookSearchUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The baidu channel's recommended books (channel_recommend). A row opens the book's detail. The
 * channel's reply holds every list; the rank and category fragments show other parts of it.
 */
public class RecommendFragment extends APFragment implements ContentWidget.OnContentListener,
		AdapterView.OnItemClickListener {
	ContentWidget contentWidget;
	PTRListView listView;
	/**
	 * Shared with StoreBookAdapter, so it is cleared and refilled rather than replaced.
	 */
	List<StoreBook> books = new ArrayList<StoreBook>();
	StoreBookAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_store_list"), container, false);
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		listView = (PTRListView) view.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
		adapter = new StoreBookAdapter(getActivity(), books);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		contentWidget.setOnContentListener(this);
		return view;
	}

	@Override
	public void onResume(boolean firstResume) {
		if (firstResume) {
			onContentReload();
		}
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			// Read on the main thread before the task starts, so the background code uses only the
			// captured string.
			final String url = getUrl();
			new APAsyncTask("books", this) {
				@Override
				protected Object doInBackground() {
					return BookSearchUtil.fetch(url, TypeToken.get(BaiDuBookResult.class));
				}
			}.execute();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Hook for the address the reply is fetched from.
	 */
	String getUrl() {
		return "http://dushu.baidu.example/channel";
	}

	/**
	 * Hook for which list of the reply to show; RankFragment returns the rank list instead.
	 */
	List<BaiDuBook> getBooks(BaiDuBookResult result) {
		return result.getRecommend();
	}

	@Override
	public void onAsyncTaskFinishSafely(String key, Object data) {
		onBooksLoaded(this, (BaiDuBookResult) data);
	}

	static void onBooksLoaded(RecommendFragment fragment, BaiDuBookResult result) {
		// A null result (failed fetch) shows the empty state with the network error toast, while a
		// chosen list that is null or empty shows the empty state without a toast. Otherwise the
		// rows are replaced: a reply with 10 books gives exactly 10 rows, whatever was shown
		// before.
		List<BaiDuBook> list = result != null ? fragment.getBooks(result) : null;
		if (list == null || list.isEmpty()) {
			fragment.contentWidget.showEmpty();
			if (result == null) {
				APUtil.toast(fragment.getActivity(), fragment.getString(ResourceUtil.getStringId(fragment.getActivity(), "net_error")), Toast.LENGTH_SHORT);
			}
			return;
		}
		fragment.books.clear();
		for (BaiDuBook book : list) {
			fragment.books.add(book.toStoreBook());
		}
		fragment.adapter.notifyDataSetChanged();
		fragment.contentWidget.showContent();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), BookDetailActivity.class);
		// The StoreBook is passed whole as an intent extra, so its type must be storable in an
		// Intent.
		intent.putExtra("store_book", books.get(position));
		startActivity(intent);
	}
}
