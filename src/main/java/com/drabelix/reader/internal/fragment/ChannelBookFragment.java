/*
 * Pages through a sougou channel. loadPage builds the URL from the "channel" and "cid" arguments
 * and a page number, then runs an APAsyncTask named by that number so onAsyncTaskFinishSafely can
 * read it back. onPageLoaded merges the reply into books, stores the page that loaded and sets
 * from the page total whether more can load. The first page loads on the first resume or a content
 * reload; pull to refresh asks for page 1 and onPTRMore for page + 1.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.entity.SouGouNewBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookSearchUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A sougou channel's books (new, recommended, ranked, or one category's, from the "channel" and
 * "cid" arguments), page by page: pull to refresh reloads the first page, the end of the list
 * loads the next while the reply's page total allows. A row opens the book's detail.
 */
public class ChannelBookFragment extends APFragment implements ContentWidget.OnContentListener,
		AdapterView.OnItemClickListener, PTRListView.OnRefreshListener {
	ContentWidget contentWidget;
	PTRListView listView;
	List<StoreBook> books = new ArrayList<StoreBook>();
	StoreBookAdapter adapter;
	/**
	 * The last page that came back with books. It stays unchanged when a page fails or is empty,
	 * so the next onPTRMore asks for the same page again.
	 */
	int page;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_store_list"), container, false);
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		listView = (PTRListView) view.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
		adapter = new StoreBookAdapter(getActivity(), books);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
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
			loadPage(1);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity())) {
			loadPage(1);
		} else {
			// No task will reach onPageLoaded to close the pull indicator, so it is closed here;
			// onPTRMore does the same for the more indicator.
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity())) {
			loadPage(page + 1);
		} else {
			listView.notifyMoreComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	final void loadPage(int page) {
		Bundle args = getArguments();
		final String url = "http://book.sogou.example/channel?channel=" + BookSearchUtil.encode(args.getString("channel"))
				+ "&cid=" + BookSearchUtil.encode(args.getString("cid"))
				+ "&page=" + page;
		// The task's name carries the page it loads.
		new APAsyncTask(String.valueOf(page), this) {
			@Override
			protected Object doInBackground() {
				return BookSearchUtil.fetch(url, TypeToken.get(SouGouSearchBookResponse.class));
			}
		}.execute();
	}

	@Override
	public void onAsyncTaskFinishSafely(String key, Object data) {
		// Turns the task name back into the page it asked for, e.g. "3" becomes 3.
		onPageLoaded(this, (SouGouSearchBookResponse) data, Integer.parseInt(key));
	}

	/** Page 1 replaces the list, a later page is appended. */
	static void onPageLoaded(ChannelBookFragment fragment, SouGouSearchBookResponse response, int page) {
		// Both indicators are closed whichever gesture started the load, since the reply does not
		// say which.
		fragment.listView.notifyRefreshComplete();
		fragment.listView.notifyMoreComplete();
		List<StoreBook> list = null;
		if (response != null) {
			// A reply with newlist items is read as new books; otherwise its list goes through
			// BookConverter.
			list = response.getNewlist() != null && !response.getNewlist().isEmpty() ? fromNewBooks(response.getNewlist())
					: BookConverter.fromSouGouBooks(response.getList());
		}
		if (list == null || list.isEmpty()) {
			// Only an empty first page switches to the empty state; an empty later page leaves the
			// shown list as it is. The toast marks a failed fetch (null reply), not an empty one.
			if (page == 1) {
				fragment.contentWidget.showEmpty();
			}
			if (response == null) {
				APUtil.toast(fragment.getActivity(), fragment.getString(ResourceUtil.getStringId(fragment.getActivity(), "net_error")), Toast.LENGTH_SHORT);
			}
			return;
		}
		if (page == 1) {
			fragment.books.clear();
		}
		fragment.books.addAll(list);
		fragment.page = page;
		fragment.adapter.notifyDataSetChanged();
		fragment.contentWidget.showContent();
		// The total may come as pageTotal or pagetotal; pageTotal wins when it is not empty. Page
		// 2 with total "5" leaves more to load, page 5 with "5" ends it, and a missing or
		// non-numeric total stops paging.
		String pageTotal = TextUtils.isEmpty(response.getPageTotal()) ? response.getPagetotal() : response.getPageTotal();
		try {
			fragment.listView.setHasMore(page < Integer.parseInt(pageTotal));
		} catch (NumberFormatException e) {
			fragment.listView.setHasMore(false);
		}
	}

	/**
	 * New books carry their newest chapter, so the detail screen shows them without asking the
	 * source again.
	 */
	static List<StoreBook> fromNewBooks(List<SouGouNewBook> newBooks) {
		List<StoreBook> books = new ArrayList<StoreBook>();
		for (SouGouNewBook newBook : newBooks) {
			StoreBook book = new StoreBook();
			book.setBookid(newBook.getBookId());
			book.setTitle(newBook.getBookName());
			book.setAuthor(newBook.getAuthor());
			book.setImage(newBook.getImageUrlExt());
			book.setDescription(newBook.getInfo());
			book.setCategoryname(newBook.getType());
			book.setStatus(newBook.getStatus());
			// The same source status fills both status and finishflag.
			book.setFinishflag(newBook.getStatus());
			book.setLastupdate(newBook.getUpdateTime());
			book.setMd(newBook.getBookMd());
			book.setNamemd5(newBook.getNameMD5());
			book.setAuthormd5(newBook.getAuthorMD5());
			book.setServertag("sougou");
			// A book with no newest chapter keeps lastChapter unset.
			if (newBook.getNewestChapter() != null) {
				ChapterInfo chapter = new ChapterInfo();
				// The chapter's md serves as its chapter id.
				chapter.setChapterid(newBook.getNewestChapter().getChapterMd());
				chapter.setChaptertitle(newBook.getNewestChapter().getChapterName());
				chapter.setUrl(newBook.getNewestChapter().getChapterUrl());
				book.setLastChapter(chapter);
			}
			books.add(book);
		}
		return books;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), BookDetailActivity.class);
		// The whole StoreBook goes in the extra, including any lastChapter that fromNewBooks set.
		intent.putExtra("store_book", books.get(position));
		startActivity(intent);
	}
}
