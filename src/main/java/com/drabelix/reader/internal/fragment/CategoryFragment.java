/*
 * Loads baidu's category list on the first resume through an APAsyncTask keyed "categories".
 * fetchCategories runs off the main thread, and onAsyncTaskFinishSafely hands its result to
 * onCategoriesLoaded. Two lists run in parallel: categories holds the items and the adapter holds
 * their names in the same order, so a clicked position indexes categories directly. The
 * ContentWidget switches between loading, empty and content, and its reload action runs the same
 * fetch again.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.activity.BookCategoryActivity;
import com.drabelix.reader.internal.json.entity.BaiDuBookCateItem;
import com.drabelix.reader.internal.json.entity.BaiDuBookResult;
import com.drabelix.reader.internal.util.BookSearchUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The baidu categories (channel_category), by name. A pick opens BookCategoryActivity with the
 * category's id and name.
 */
public class CategoryFragment extends APFragment implements ContentWidget.OnContentListener,
		AdapterView.OnItemClickListener {
	ContentWidget contentWidget;
	/**
	 * Kept in the same order as the adapter's names; onItemClick relies on the two lining up.
	 */
	List<BaiDuBookCateItem> categories = new ArrayList<BaiDuBookCateItem>();
	ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_store_list"), container, false);
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		PTRListView listView = (PTRListView) view.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
		adapter = new ArrayAdapter<String>(getActivity(), ResourceUtil.getLayoutId(getActivity(), "item_category"),
				ResourceUtil.getId(getActivity(), "text_title"), new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		contentWidget.setOnContentListener(this);
		return view;
	}

	@Override
	public void onResume(boolean firstResume) {
		// Only the first resume loads. Later ones keep the list, and loading again is left to the
		// content widget's reload.
		if (firstResume) {
			onContentReload();
		}
	}

	@Override
	public void onContentReload() {
		// With no network, the screen shows the empty state and a toast, and no task starts.
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			new APAsyncTask("categories", this) {
				@Override
				protected Object doInBackground() {
					return fetchCategories();
				}
			}.execute();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/** The categories of the source (blocks; null on failure). */
	List<BaiDuBookCateItem> fetchCategories() {
		BaiDuBookResult result = BookSearchUtil.fetch("http://dushu.baidu.example/channel", TypeToken.get(BaiDuBookResult.class));
		// A null reply passes on as null, which onCategoriesLoaded takes as a failed fetch.
		return result != null ? result.getCates() : null;
	}

	Intent getCategoryIntent(BaiDuBookCateItem category) {
		Intent intent = new Intent(getActivity(), BookCategoryActivity.class);
		intent.putExtra("id", category.getCateid());
		intent.putExtra("title", category.getCatename());
		return intent;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onAsyncTaskFinishSafely(String key, Object data) {
		// The cast matches what fetchCategories returns, from the only task this fragment starts.
		onCategoriesLoaded(this, (List<BaiDuBookCateItem>) data);
	}

	static void onCategoriesLoaded(CategoryFragment fragment, List<BaiDuBookCateItem> list) {
		// Null means the fetch failed and adds a toast; an empty list only shows the empty state.
		// In both cases categories and the adapter keep their old rows.
		if (list == null || list.isEmpty()) {
			fragment.contentWidget.showEmpty();
			if (list == null) {
				APUtil.toast(fragment.getActivity(), fragment.getString(ResourceUtil.getStringId(fragment.getActivity(), "net_error")), Toast.LENGTH_SHORT);
			}
			return;
		}
		fragment.categories.clear();
		fragment.categories.addAll(list);
		// The adapter is refilled from the same list right after categories, so positions stay
		// aligned.
		fragment.adapter.clear();
		for (BaiDuBookCateItem category : list) {
			fragment.adapter.add(category.getCatename());
		}
		fragment.contentWidget.showContent();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(getCategoryIntent(categories.get(position)));
	}
}
