/*
 * Lets the user pick a new cover for a shelf book by searching five book-search services for its
 * title and showing the image URLs they return in a grid. A search starts on the first resume or
 * on reload. loadCovers clears coverList and starts LoadCoversRunnable on a background thread.
 * That runnable calls the five search methods in turn and hands the merged list to showCovers on
 * the UI thread. A grid tap only marks a selection in the adapter. Nothing is saved until the
 * confirm action writes the chosen URL into the catalog cache.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.adapter.CoverAdapter;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.util.DrawableUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCoverActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener {
	
	private APActionBar actionBar;
	
	ContentWidget contentWidget;
	
	private GridView gridView;
	
	ShelfBook shelfBook;
	
	/**
	 * When true, which is the only value set here, a search keeps a hit only if its reported name
	 * equals the shelf book's title exactly. When false, every hit with a non-empty cover URL is
	 * kept.
	 */
	boolean filterByTitle = true;
	
	/**
	 * Handed to CoverAdapter when it is built. loadCovers clears it, and showCovers appends to it
	 * before calling notifyDataSetChanged.
	 */
	List<String> coverList;
	
	CoverAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_change_cover"));
		
		Intent intent = getIntent();
		if (intent != null) {
			// Without a book under "item" there is nothing to search, so the activity finishes and
			// the return skips all view setup below.
			shelfBook = intent.getParcelableExtra("item");
		}
		
		if (shelfBook == null) {
			finish();
			return;
		}
		
		actionBar = (APActionBar)findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("切换封面");
		actionBar.setOnActionBarListener(this);
		
		APMenu menu = new APMenu();
		// Item id 1017 is the one onAction treats as confirm.
		menu.add(1017, ResourceUtil.getDrawableId(context, "icon_action_ok"), "确定").showAsIcon();
		actionBar.setMenu(menu);
		
		contentWidget = (ContentWidget)findViewById(ResourceUtil.getId(context, "content_widget"));
		gridView = (GridView)findViewById(ResourceUtil.getId(context, "grid_view"));
		contentWidget.setOnContentListener(this);
		
		coverList = new ArrayList<String>();
		adapter = new CoverAdapter(this, coverList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}
	
	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadCovers();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	public void onResume(boolean first) {
		// Searches only on the first resume, so coming back from another screen keeps the grid as
		// it is. Later searches come from onContentReload.
		if (first) {
			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadCovers();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
		// Only records the position in the adapter. The cover is stored when the confirm action
		// fires.
		adapter.setSelectedPosition(position);
	}
	
	@Override
	public void onAction(APActionBar actionBar, int actionId, View view) {
		if (actionId == 1017) {
			// -1 means no cell was chosen. In that case, as with an empty URL, nothing is stored
			// and the screen just closes.
			int position = adapter.selectedPosition();
			if (position != -1) {
				String coverUrl = adapter.getItem(position);
				if (!TextUtils.isEmpty(coverUrl)) {
					// Stores the URL in the book's "image" field, keyed by its book id, and raises
					// the shelf-changed flag in AppHolder.
					BookCatalogCache.getInstance(context).updateField(shelfBook.getBookid(), "image", coverUrl);
					AppHolder.getInstance(context).setShelfChanged(true);
				}
			}
			this.finish();
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		this.finish();
	}
	
	/**
	 * Runs on the UI thread from LoadCoversRunnable. Results are appended, so loadCovers must
	 * clear coverList first. A null list adds nothing, and if coverList is still empty the widget
	 * switches to its empty state.
	 */
	static void showCovers(ChangeCoverActivity activity, List<String> list) {
		activity.contentWidget.showContent();
		if (list != null) {
			activity.coverList.addAll(list);
		}
		if (activity.coverList.size() <= 0) {
			activity.contentWidget.showEmpty("没有数据", false);
		}
		activity.adapter.notifyDataSetChanged();
	}
	
	private void loadCovers() {
		// Clearing first keeps a reload from appending to old results.
		coverList.clear();
		new Thread(new LoadCoversRunnable(this)).start();
	}
	
	/**
	 * Called on the background thread. Asks for up to 20 hits and reads
	 * Data.search_response.books, taking coverurl and bookname from each. Any network or JSON
	 * failure, including a missing key, is logged and ends the loop. Whatever was collected so far
	 * is returned, so one failing service never stops the other searches.
	 */
	final List<String> searchQidianCovers(String bookName) {
		List<String> covers = new ArrayList<String>();
		try {
			String url = String.format("http://m.qidian.com/ajax/top.ashx?ajaxMethod=getsearchbooks&pageindex=1&pagesize=20&isvip=-1&categoryid=-1&sort=0&action=-1&key=%s&site=-1&again=0&range=-1", URLEncoder.encode(bookName));
			String result = HttpHunter.get(url);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObj = new JSONObject(result);
				jsonObj = jsonObj.getJSONObject("Data");
				jsonObj = jsonObj.getJSONObject("search_response");
				JSONArray array = jsonObj.getJSONArray("books");
				for (int i = 0; i < array.length(); i++) {
					JSONObject book = array.getJSONObject(i);
					String coverUrl = book.getString("coverurl");
					String itemBookName = book.getString("bookname");
					if (!TextUtils.isEmpty(coverUrl)) {
						if (!filterByTitle) {
							covers.add(coverUrl);
						} else {
							// The match is exact and case-sensitive, so a name that differs by one
							// character or by whitespace is dropped.
							if (shelfBook.getTitle().equals(itemBookName)) {
								covers.add(coverUrl);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return covers;
	}
	
	/**
	 * Same shape as searchQidianCovers: up to 10 hits from viewList, using coverImageUrl and
	 * bookName. The returned path is appended to the image host prefix, so "/a.jpg" becomes the
	 * prefix followed by "/a.jpg".
	 */
	final List<String> search17kCovers(String bookName) {
		List<String> covers = new ArrayList<String>();
		try {
			String url = String.format("http://search.17k.com/h5/sl?page=1&pageSize=10&searchType=0&q=%s", URLEncoder.encode(bookName));
			String result = HttpHunter.get(url);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObj = new JSONObject(result);
				JSONArray array = jsonObj.getJSONArray("viewList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject book = array.getJSONObject(i);
					String coverUrl = book.getString("coverImageUrl");
					String itemBookName = book.getString("bookName");
					if (!TextUtils.isEmpty(coverUrl)) {
						if (!filterByTitle) {
							covers.add("http://img.17k.com/images/bookcover" + coverUrl);
						} else {
							if (shelfBook.getTitle().equals(itemBookName)) {
								covers.add("http://img.17k.com/images/bookcover" + coverUrl);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		} 
		return covers;
	}
	
	/**
	 * Asks for up to 5 hits wrapped in a jsonp2 callback, then reads searchlist.searchBooks. Names
	 * go through DrawableUtil.normalizeTitle and lose their line breaks before the exact
	 * comparison. Cover paths get the static image host prefix.
	 */
	final List<String> searchZonghengCovers(String bookName) {
		List<String> covers = new ArrayList<String>();
		try {
			String url = String.format("http://m.zongheng.com/h5/ajax/search?h5=1&keywords=%s&pageNum=1&field=all&pageCount=5&callback=jsonp2", URLEncoder.encode(bookName));
			String result = HttpHunter.get(url);
			if (!TextUtils.isEmpty(result)) {
				// strip the JSONP callback wrapper
				final String jsonp = "jsonp2(";
				if (result.startsWith(jsonp)) {
					int indexOf = result.indexOf(jsonp);
					// The cut runs from just after the 7-character prefix to the last ")", so
					// jsonp2({"a":1}) yields {"a":1}. If no ")" exists, the text is left whole and
					// the JSONObject constructor fails on it.
					int lastIndexOf = result.lastIndexOf(")");
					if (indexOf != -1 && lastIndexOf != -1 && indexOf < lastIndexOf) {
						result = result.substring(indexOf + jsonp.length(), lastIndexOf);
					}
				}
				JSONObject jsonObj = new JSONObject(result);
				jsonObj = jsonObj.getJSONObject("searchlist");
				JSONArray array = jsonObj.getJSONArray("searchBooks");
				for (int i = 0; i < array.length(); i++) {
					JSONObject book = array.getJSONObject(i);
					String coverUrl = book.getString("coverUrl");
					String itemBookName = book.getString("bookName");
					if (itemBookName != null) {
						itemBookName = DrawableUtil.normalizeTitle(itemBookName);
						if (itemBookName != null) {
							// "\r\n" is removed before "\n" so a CRLF pair leaves no stray "\r". A
							// lone "\r" stays.
							itemBookName = itemBookName.replace("\r\n", "");
							itemBookName = itemBookName.replace("\n", "");
						}
					}
					if (!TextUtils.isEmpty(coverUrl)) {
						if (!filterByTitle) {
							covers.add("http://static.zongheng.com/upload/s_image" + coverUrl);
						} else {
							if (shelfBook.getTitle().equals(itemBookName)) {
								covers.add("http://static.zongheng.com/upload/s_image" + coverUrl);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return covers;
	}
	
	/**
	 * Up to 20 hits from items, using imgUrl and name. Cover URLs are kept exactly as returned.
	 */
	final List<String> searchEasouCovers(String bookName) {
		List<String> covers = new ArrayList<String>();
		try {
			String url = String.format("http://api.easou.com/api/bookapp/search.m?word=%s&type=0&sort_type=0&page_id=1&count=20&cid=eef_&version=002&os=ios&udid=YOUR_UDID&appverion=1028&ch=bnf1", URLEncoder.encode(bookName));
			String result = HttpHunter.get(url);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObj = new JSONObject(result);
				JSONArray array = jsonObj.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject book = array.getJSONObject(i);
					String coverUrl = book.getString("imgUrl");
					String itemBookName = book.getString("name");
					if (!TextUtils.isEmpty(coverUrl)) {
						if (!filterByTitle) {
							covers.add(coverUrl);
						} else {
							if (shelfBook.getTitle().equals(itemBookName)) {
								covers.add(coverUrl);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		} 
		return covers;
	}
	
	/**
	 * Up to 100 fuzzy-search hits from books, using cover and title.
	 */
	final List<String> searchZhuishuCovers(String bookName) {
		List<String> covers = new ArrayList<String>();
		try {
			String url = String.format("http://api.zhuishushenqi.com/book/fuzzy-search?query=%s&start=0&limit=100", URLEncoder.encode(bookName));
			String result = HttpHunter.get(url);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObj = new JSONObject(result);
				JSONArray array = jsonObj.getJSONArray("books");
				for (int i = 0; i < array.length(); i++) {
					JSONObject book = array.getJSONObject(i);
					String coverUrl = book.getString("cover");
					String itemBookName = book.getString("title");
					if (!TextUtils.isEmpty(coverUrl)) {
						// drop the leading "/agent/" prefix
						if (coverUrl.indexOf("/agent/") == 0) {
							// Only a prefix at index 0 is cut, so "/agent/abc" becomes "abc". A
							// "/agent/" found elsewhere in the URL is left in place.
							coverUrl = coverUrl.substring("/agent/".length());
						}
						if (!filterByTitle) {
							covers.add(coverUrl);
						} else {
							if (shelfBook.getTitle().equals(itemBookName)) {
								covers.add(coverUrl);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		} 
		return covers;
	}

	/**
	 * Empty, because cover results arrive through runOnUiThread in LoadCoversRunnable rather than
	 * through this callback.
	 */
	@Override
	public void onAsyncTaskFinish(String taskCode, Object target) {
		
	}

	/** Searches the five cover sites with the book's title, then shows what they found. */
	static class LoadCoversRunnable implements Runnable {
		private final ChangeCoverActivity activity;

		LoadCoversRunnable(ChangeCoverActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The five requests run one after another on this thread, so the wait is their sum.
			// Results are concatenated in this fixed order, and duplicates are kept.
			String title = activity.shelfBook.getTitle();
			final List<String> covers = new ArrayList<String>();
			covers.addAll(activity.searchQidianCovers(title));
			covers.addAll(activity.search17kCovers(title));
			covers.addAll(activity.searchZonghengCovers(title));
			covers.addAll(activity.searchEasouCovers(title));
			covers.addAll(activity.searchZhuishuCovers(title));
			// Views may only be touched on the UI thread. The isFinishing check drops the results
			// if the screen closed while the searches ran.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						showCovers(activity, covers);
					}
				}
			});
		}
	}
}
