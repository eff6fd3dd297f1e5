/*
 * Shows a book's chapter catalog and its bookmarks as two switchable lists, and returns the tapped
 * chapter or bookmark to the caller with result code 4001. The intent's "from" extra decides
 * whether shelfBook or storeBook is the book in play. The catalog comes from one of several
 * sources: a BookCatalog the caller left in the app cache, the per-book database cache, a
 * background network fetch for foreign-server books, or a task-manager task. That task is chapter
 * detection for native shelf books and a catalog download for store books, and its completion
 * reaches the main thread through onDownloadChanged and CatalogHandler. Every loader appends into
 * the shared chapters list behind catalogAdapter, so each loader is meant to run once per screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionDialog;
import com.lanlemex.widget.APActionDialog.OnActionDialogListener;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.adapter.BookmarkAdapter;
import com.drabelix.reader.internal.adapter.CatalogAdapter;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.db.BookmarkStore;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.task.ChapterDetectTask;
import com.drabelix.reader.internal.task.CatalogDownloadTask;
import com.drabelix.reader.internal.download.DownloadListener;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.impl.ForeignBookProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zspace.plus.reader.db.ChapterState;
import zspace.plus.reader.db.ChapterTable;

public class BookCatalogActivity extends BaseActivity implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener,
		DownloadListener {
	private APActionBar actionBar;
	private RadioGroup radioGroup;
	RadioButton catalogRadio;
	ContentWidget contentWidget;
	PTRListView listView;
	private ListView bookmarkListView;

	CatalogAdapter catalogAdapter;
	private BookmarkAdapter bookmarkAdapter;
	/**
	 * Backing list of catalogAdapter; loaders append to this same instance and onAction reverses
	 * it in place, so it must not be replaced by a new list.
	 */
	List<BookCatalogItem> chapters;
	/**
	 * Backing list of bookmarkAdapter; reloadBookmarks clears and refills it.
	 */
	List<Bookmark> bookmarks;

	/**
	 * onCreate sets at most one of shelfBook and storeBook, according to the "from" extra; for any
	 * other value both stay null and loading ends in the failure message.
	 */
	ShelfBook shelfBook;
	StoreBook storeBook;
	/**
	 * Taken from the app cache in onCreate or built by a loader; onItemClick puts it back under
	 * "book_catalog" before returning.
	 */
	BookCatalog catalog;
	/**
	 * The chapter the caller marks as current; it is matched by id, or else by title, to highlight
	 * and scroll to its row.
	 */
	BookCatalogItem selectedChapter;
	/**
	 * True while chapters is in reversed order; updateMenu uses it to pick the icon and the action
	 * id.
	 */
	private boolean reversed;
	private String fromSource;
	private Handler handler = new CatalogHandler(this);

	/**
	 * Builds a dialog with one action, id 1, which BookmarkDialogListener treats as delete.
	 */
	static void showBookmarkDialog(BookCatalogActivity activity, Bookmark bookmark) {
		APActionDialog.Builder builder = new APActionDialog.Builder(activity.context);
		builder.setTitle("书签");
		builder.setOnActionDialogListener(new BookmarkDialogListener(activity, bookmark));
		builder.addAction(1, "删除");
		builder.build().show();
	}

	static void onChapterDetected(BookCatalogActivity activity, ChapterDetectTask task) {
		if (task.book.getBookid().equals(activity.shelfBook.getBookid())) {
			// 分章完成后取缓存目录
			String catalogJson = BookCatalogCache.getInstance(activity).getCatalogContent(activity.shelfBook.getBookid());
			if (!TextUtils.isEmpty(catalogJson)) {
				try {
					activity.catalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
							.fromJson(catalogJson, BookCatalog.class);
				} catch (Exception e) {
				}
				if (activity.catalog != null && activity.catalog.getChapterList() != null
						&& activity.catalog.getChapterList().size() > 0) {
					activity.contentWidget.showContent();
					activity.chapters.addAll(activity.catalog.getChapterList());
					activity.catalogAdapter.notifyDataSetChanged();
				} else {
					activity.contentWidget.showEmpty("生成目录失败", false);
				}
			} else {
				activity.contentWidget.showEmpty("生成目录失败", false);
			}
		}
	}

	/**
	 * Accepts only a reply for storeBook's id with ret "0" and a non-empty list; a null response
	 * or any other ret shows the failure message. catalog is not set here, so onItemClick has
	 * nothing to cache after a downloaded catalog.
	 */
	static void onCatalogDownloaded(BookCatalogActivity activity, CatalogDownloadTask task) {
		if (task.bookId.equals(activity.storeBook.getBookid())) {
			BookCatalogListResponse response = task.response;
			if (response != null && "0".equals(response.getRet()) && response.getBookcataloglistinfo() != null
					&& response.getBookcataloglistinfo().size() > 0) {
				List<BookCatalogItem> items = response.getBookcataloglistinfo();
				activity.contentWidget.showContent();
				activity.chapters.addAll(items);
				activity.catalogAdapter.notifyDataSetChanged();
			} else {
				activity.contentWidget.showEmpty("获取目录失败", false);
			}
		}
	}

	/**
	 * Runs on the main thread after CatalogFetchTask. It wraps a non-empty list in a new
	 * BookCatalog so onItemClick can cache it, then highlights the current chapter and scrolls to
	 * it.
	 */
	static void onCatalogFetched(BookCatalogActivity activity, List<BookCatalogItem> list) {
		if (list != null && list.size() > 0) {
			BookCatalog fetched = new BookCatalog();
			fetched.setChapterList(list);
			activity.catalog = fetched;
			activity.contentWidget.showContent();
			activity.chapters.addAll(list);

			// 定位到当前章节
			int index = -1;
			if (activity.selectedChapter != null) {
				for (int i = 0; i < activity.chapters.size(); i++) {
					if (activity.chapters.get(i) != null) {
						if ((activity.chapters.get(i).getChapterId() != null && activity.chapters.get(i).getChapterId()
								.equals(activity.selectedChapter.getChapterId()))
								|| (activity.chapters.get(i).getChapterTitle() != null && activity.chapters.get(i).getChapterTitle()
										.equals(activity.selectedChapter.getChapterTitle()))) {
							index = i;
							break;
						}
					}
				}
			}
			activity.catalogAdapter.setSelectedIndex(index);
			activity.catalogAdapter.notifyDataSetChanged();
			// The list has header views, so the row index is offset by their count; for example,
			// index 3 with one header gives setSelection(4).
			activity.listView.setSelection(index + activity.listView.getHeaderViewsCount());
		} else {
			activity.contentWidget.showEmpty("获取目录失败", false);
		}
	}

	/**
	 * Rebuilds the action bar menu from scratch. The only entry is a reverse icon, shown only
	 * while the catalog tab is checked: id 1010 when reversed and 1009 otherwise. onAction handles
	 * both ids the same way.
	 */
	private void updateMenu() {
		APMenu menu = new APMenu();
		if (catalogRadio.isChecked()) {
			if (reversed) {
				menu.add(1010, ResourceUtil.getDrawableId(context, "icon_catalog_reverse_1"), null).showAsIcon();
			} else {
				menu.add(1009, ResourceUtil.getDrawableId(context, "icon_catalog_reverse_2"), null).showAsIcon();
			}
		}
		actionBar.setMenu(menu);
	}

	/**
	 * The first branch uses a catalog handed over through the app cache and skips all loading; the
	 * other branches pick a source by where the screen was opened from.
	 */
	private void loadCatalog() {
		int index = -1;
		if (catalog != null) {
			contentWidget.showContent();
			if (catalog.getChapterList() != null) {
				chapters.addAll(catalog.getChapterList());
			}

			// 定位到当前章节
			if (selectedChapter != null) {
				// Same id-or-title match as in onCatalogFetched; the first hit wins.
				for (int i = 0; i < chapters.size(); i++) {
					if (chapters.get(i) != null) {
						if ((chapters.get(i).getChapterId() != null && chapters.get(i).getChapterId().equals(selectedChapter.getChapterId()))
								|| (chapters.get(i).getChapterTitle() != null && chapters.get(i).getChapterTitle()
										.equals(selectedChapter.getChapterTitle()))) {
							index = i;
							break;
						}
					}
				}
			}
			catalogAdapter.setSelectedIndex(index);
			catalogAdapter.notifyDataSetChanged();
			listView.setSelection(index + listView.getHeaderViewsCount());
		} else {
			if ("from_book_detail".equals(fromSource)) {
				// 列表目录加载
				if (storeBook == null) {
					contentWidget.showEmpty("获取目录失败", false);
				} else {
					// Loading stays shown until onCatalogFetched or onCatalogDownloaded swaps it
					// for content or the failure message.
					contentWidget.showLoading();
					// 外网目录直接加载
					if (storeBook.isForeignServer()) {
						loadCatalogFromNetwork();
					} else {
						// 内网目录通过下载任务获取
						AppHolder.getInstance(this).getTaskManager().addListener(this);
						CatalogDownloadTask task = new CatalogDownloadTask(this, storeBook.getBookid());
						AppHolder.getInstance(this).getTaskManager().addTask(task);
					}
				}
			} else {
				// 书架书籍
				if (shelfBook == null) {
					contentWidget.showEmpty("获取目录失败", false);
				} else {
					// 取数据库缓存目录
					String catalogJson = BookCatalogCache.getInstance(this).getCatalogContent(shelfBook.getBookid());

					// 缓存目录没有, 需要判断是否正在分章
					if (TextUtils.isEmpty(catalogJson)) {
						// 外网目录直接加载
						if (shelfBook.isForeignServer()) {
							loadCatalogFromNetwork();
						} else {
							// 本地书籍
							if (shelfBook.getIsnative()) {
								// 是否有任务在处理这本书
								boolean hasTask = false;
								// Scans existing detection tasks so that a second task is not
								// queued for a book already being split. The cast relies on every
								// record of this type being a ChapterDetectTask.
								List<DownloadRecord> detectTasks = AppHolder.getInstance(this).getTaskManager()
										.getTasks("type_detect_chapter");
								for (int i = 0; i < detectTasks.size(); i++) {
									ChapterDetectTask task = (ChapterDetectTask) detectTasks.get(i);
									if (!task.isFinished() && task.book.getBookid().equals(shelfBook.getBookid())) {
										hasTask = true;
										break;
									}
								}

								// 没任务, 启动分章任务
								if (!hasTask) {
									AppHolder.getInstance(this).getTaskManager().addListener(this);
									contentWidget.showLoading();
									ChapterDetectTask task = new ChapterDetectTask(this, shelfBook);
									AppHolder.getInstance(this).getTaskManager().addTask(task);
								} else {
									// A task is already running for this book, so the screen only
									// listens for its completion.
									AppHolder.getInstance(this).getTaskManager().addListener(this);
									contentWidget.showLoading();
								}
							} else {
								// A shelf book that is neither foreign nor native has no source to
								// build a catalog from.
								contentWidget.showEmpty("获取目录失败", false);
							}
						}
					} else {
						try {
							// catalog is null on this branch, so a swallowed parse error leaves it
							// null and the check below shows the failure message.
							catalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(catalogJson, BookCatalog.class);
						} catch (Exception e) {
						}
						if (catalog != null && catalog.getChapterList() != null && catalog.getChapterList().size() > 0) {
							contentWidget.showContent();
							chapters.addAll(catalog.getChapterList());
							catalogAdapter.notifyDataSetChanged();
						} else {
							contentWidget.showEmpty("生成目录失败", false);
						}
					}
				}
			}
		}
	}

	/**
	 * Refills bookmarks from BookmarkStore for the current book, keyed by book id and server tag.
	 * For a store book, a ShelfBook is derived first to get those values. With no book the list
	 * stays empty, but the adapter is still notified; this method also runs after a deletion.
	 */
	final void reloadBookmarks() {
		bookmarks.clear();

		ShelfBook book = null;
		// 取当前loading得书籍
		if ("from_book_shelf".equals(fromSource)) {
			if (shelfBook != null)
				book = shelfBook;
		} else if ("from_book_detail".equals(fromSource)) {
			if (storeBook != null)
				book = ShelfBook.fromStoreBook(storeBook);
		}

		if (book != null) {
			List<Bookmark> bookmarksData = BookmarkStore.getInstance(context).getBookmarks(book.getBookid(), book.getServertag());
			if (bookmarksData != null) {
				bookmarks.addAll(bookmarksData);
			}
		}
		bookmarkAdapter.notifyDataSetChanged();
	}

	private void loadCatalogFromNetwork() {
		// The fetch runs off the main thread; CatalogFetchTask posts the result back to the UI
		// thread.
		new Thread(new CatalogFetchTask(this)).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (catalog != null) {
			// Stores the catalog under the key onCreate reads, so the next catalog screen can show
			// it without loading.
			AppHolder.getInstance(this).getCache().put("book_catalog", catalog);
		}

		Intent intent = new Intent();
		intent.putExtra("chapter", chapters.get(position));
		// Result code 4001 carries the tapped chapter under "chapter"; the bookmark list uses the
		// same code with a "bookmark" extra.
		setResult(4001, intent);
		finish();
	}

	@Override
	public void onDownloadChanged(DownloadRecord task) {
		// Once finishing, the callback is dropped without posting anything.
		if (isFinishing()) {
			return;
		}

		// Forwards the record to the main-looper handler: what 0 for chapter detection, what 1 for
		// catalog download. Other types are ignored, and unfinished tasks are filtered out in the
		// handler.
		if ("type_detect_chapter".equals(task.getType())) {
			Message.obtain(handler, 0, task).sendToTarget();
		} else if ("type_download_catalog".equals(task.getType())) {
			Message.obtain(handler, 1, task).sendToTarget();
		}
	}

	@Override
	public void onDownloadProgress(DownloadRecord task, Object values) {
	}

	/**
	 * true shows the catalog area and hides the bookmark list, false the reverse. The menu is
	 * rebuilt because the reverse icon is only offered on the catalog tab.
	 */
	public final void setContentShown(boolean value) {
		if (value) {
			contentWidget.setVisibility(View.VISIBLE);
			bookmarkListView.setVisibility(View.GONE);
		} else {
			contentWidget.setVisibility(View.GONE);
			bookmarkListView.setVisibility(View.VISIBLE);
		}
		updateMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_catalog"));

		Intent intent = getIntent();
		fromSource = intent.getStringExtra("from");
		selectedChapter = intent.getParcelableExtra("chapter_selected");
		if ("from_book_shelf".equals(fromSource)) {
			shelfBook = intent.getParcelableExtra("shelf_book");
		} else if ("from_book_detail".equals(fromSource)) {
			storeBook = intent.getParcelableExtra("store_book");
		}

		// 从缓存拿Catalog
		catalog = (BookCatalog) AppHolder.getInstance(this).getCache().get("book_catalog");
		// Removed right after reading, so a cached catalog serves only one screen until
		// onItemClick stores it again.
		AppHolder.getInstance(this).getCache().remove("book_catalog");

		reversed = false;
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(
				"from_book_shelf".equals(fromSource) ? (shelfBook == null ? "" : shelfBook.getTitle()) : "from_book_detail".equals(fromSource)
						? (storeBook == null ? "" : storeBook.getTitle()) : "");
		actionBar.setOnActionBarListener(this);

		radioGroup = (RadioGroup) findViewById(ResourceUtil.getId(context, "radio_group"));
		catalogRadio = (RadioButton) findViewById(ResourceUtil.getId(context, "radio_catalog"));
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
		listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
		bookmarkListView = (ListView) findViewById(ResourceUtil.getId(context, "list_view_bookmark"));

		// chapters and catalogAdapter must exist before loadCatalog, which appends to the list and
		// may set the selected index.
		chapters = new ArrayList<BookCatalogItem>();
		catalogAdapter = new CatalogAdapter(this, chapters);
		listView.setAdapter(catalogAdapter);
		listView.setOnItemClickListener(this);
		listView.setEnableRefresh(false);
		listView.setHasMore(false);
		listView.setFastScrollEnabled(true);

		loadCatalog();

		// bookmarkAdapter must exist before reloadBookmarks, which notifies it.
		bookmarks = new ArrayList<Bookmark>();
		bookmarkAdapter = new BookmarkAdapter(this, bookmarks);
		bookmarkListView.setAdapter(bookmarkAdapter);
		BookmarkItemListener listener = new BookmarkItemListener(this);
		bookmarkListView.setOnItemClickListener(listener);
		bookmarkListView.setOnItemLongClickListener(listener);

		reloadBookmarks();

		// 章节下载状态
		if ("from_book_shelf".equals(fromSource)) {
			if (shelfBook != null) {
				// Reads each chapter's download state from the book's chapter table in the
				// download directory and gives it to the adapter.
				ChapterTable helper = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
						BookHelper.getBookDownloadName(shelfBook.getBookid()));
				List<ChapterState> states = helper.queryContentState();
				catalogAdapter.setChapterStates(states);
			}
		} else if ("from_book_detail".equals(fromSource)) {
			if (storeBook != null) {
				ChapterTable helper = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
						BookHelper.getBookDownloadName(storeBook.getBookid()));
				List<ChapterState> states = helper.queryContentState();
				catalogAdapter.setChapterStates(states);
			}
		}

		// Checked before the listener is attached, so this first check does not call
		// setContentShown.
		catalogRadio.setChecked(true);
		radioGroup.setOnCheckedChangeListener(new RadioGroupListener(this));

		updateMenu();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
		// Reverses chapters in place and mirrors the highlight. In 10 chapters, selected index 2
		// becomes 10 - 1 - 2 = 7, and -1 stays -1. The list then scrolls to the top and reversed
		// flips so updateMenu swaps the icon.
		if (1009 == id || 1010 == id) {
			if (chapters.size() <= 0) {
				APUtil.toast(this, "暂无目录信息", Toast.LENGTH_SHORT);
			} else {
				Collections.reverse(chapters);
				if (catalogAdapter.selectedIndex != -1) {
					int selected = chapters.size() - 1 - catalogAdapter.selectedIndex;
					catalogAdapter.setSelectedIndex(selected);
				}
				catalogAdapter.notifyDataSetChanged();

				reversed = !reversed;
				listView.setSelection(0);
				updateMenu();
			}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the listener that loadCatalog may have registered with the app-wide task manager.
		AppHolder.getInstance(this).getTaskManager().removeListener(this);
	}

	/** what 0: a chapter detection task, what 1: a catalog download task; each once it has finished. */
	static class CatalogHandler extends Handler {
		private final BookCatalogActivity activity;

		CatalogHandler(BookCatalogActivity activity) {
			// Bound to the main looper, so handleMessage can update views whichever thread sent
			// the message.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// A message acts only once its task reports finished; earlier changes of the same task
			// are ignored.
			if (activity.isFinishing() || !((DownloadRecord) msg.obj).isFinished()) return;
			// a task of the other kind of book than the one shown is not this screen's
			if (0 == msg.what && activity.shelfBook != null) {
				onChapterDetected(activity, (ChapterDetectTask) msg.obj);
			} else if (1 == msg.what && activity.storeBook != null) {
				onCatalogDownloaded(activity, (CatalogDownloadTask) msg.obj);
			}
		}
	}

	/** Action 1 deletes the bookmark. */
	static class BookmarkDialogListener implements OnActionDialogListener {
		private final BookCatalogActivity activity;
		private final Bookmark bookmark;

		BookmarkDialogListener(BookCatalogActivity activity, Bookmark bookmark) {
			this.activity = activity;
			this.bookmark = bookmark;
		}

		@Override
		public void onAction(APActionDialog dialog, int actionId) {
			if (1 == actionId) {
				BookmarkStore.getInstance(activity).deleteBookmark(bookmark.getId());
				// Reloads from the store so the list reflects the deletion.
				activity.reloadBookmarks();
			}
		}
	}

	/** Fetches the catalog of a foreign source's book from its site. */
	static class CatalogFetchTask implements Runnable {
		private final BookCatalogActivity activity;

		CatalogFetchTask(BookCatalogActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// storeBook is used when set. Otherwise shelfBook is read, which loadCatalog only
			// reaches with a non-null shelfBook.
			final List<BookCatalogItem> list = activity.storeBook != null
					? ForeignBookProvider.fetchCatalog(activity.storeBook.getServertag(), activity.storeBook.getBookid(),
							activity.storeBook.getMd())
					: ForeignBookProvider.fetchCatalog(activity.shelfBook.getServertag(), activity.shelfBook.getBookid(),
							activity.shelfBook.getBookmdUsed());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The activity may have finished during the fetch; in that case the result is
					// discarded.
					if (!activity.isFinishing()) {
						onCatalogFetched(activity, list);
					}
				}
			});
		}
	}

	/** A tap returns the bookmark to the reader; a long press offers to delete it. */
	static class BookmarkItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		private final BookCatalogActivity activity;

		BookmarkItemListener(BookCatalogActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			intent.putExtra("bookmark", activity.bookmarks.get(position));
			activity.setResult(4001, intent);
			activity.finish();
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showBookmarkDialog(activity, activity.bookmarks.get(position));
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	}

	static class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
		private final BookCatalogActivity activity;

		RadioGroupListener(BookCatalogActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked id other than the catalog radio's shows the bookmark list.
			activity.setContentShown(checkedId == activity.catalogRadio.getId());
		}
	}
}
