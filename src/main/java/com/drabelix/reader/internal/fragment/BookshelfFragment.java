/*
 * Keeps books as the adapter's backing list. loadBooks rebuilds it from BookCatalogCache, then
 * updateTaskStates lays the registry's task states over it. The fragment listens to the task
 * registry from onCreateView until onDestroyView, and since the registry calls back on task
 * threads, each callback posts to a main-looper handler before touching percents or the adapter.
 * AppHolder's shelf-changed flag decides whether a resume or a tab switch reloads. setEditMode
 * always reloads, so the add tile and each item's isInEditMode follow the mode.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.activity.BookImportActivity;
import com.drabelix.reader.internal.activity.BookReaderActivity;
import com.drabelix.reader.internal.activity.ChangeCoverActivity;
import com.drabelix.reader.internal.adapter.ShelfBookAdapter;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.download.DownloadListener;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.entity.BookShelfOrder;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.reader.book.BookHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zspace.plus.reader.db.DBManager;

/**
 * The main screen's shelf tab (TabHostActivity, tag "tag_bookshelf"): a grid of the shelf's books
 * (those set on top first) and the add-book tile. A book shows the state and percent of a task
 * of it that runs (chapter detection, download). A long press enters edit mode: the tab bar hides
 * and books are selected to be removed, set on top or given another cover; back or a tab change
 * leaves it.
 */
public class BookshelfFragment extends APFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener, DownloadListener {

	/**
	 * Task types whose unfinished records mark a book as busy; a record's key is matched against
	 * the book id.
	 */
	private static final String[] TASK_TYPES = { "type_detect_chapter", "type_download_book" };

	private final List<StateShelfBook> books = new ArrayList<StateShelfBook>();
	/**
	 * Last percent heard per record key (book id). onDownloadChanged removes the entry, so a task
	 * started again for that book shows as waiting until its first progress.
	 */
	private final Map<String, Integer> percents = new HashMap<String, Integer>();
	/**
	 * Registry callbacks arrive on task threads; they are posted here so the list, the map and the
	 * adapter are only touched on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ShelfBookAdapter adapter;
	private View editBar;
	private View removeText;
	private View topText;
	private View coverText;
	private boolean editMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_bookshelf"), container, false);
		GridView gridView = (GridView) view.findViewById(ResourceUtil.getId(getActivity(), "grid_view"));
		editBar = view.findViewById(ResourceUtil.getId(getActivity(), "layout_edit_bar"));
		removeText = view.findViewById(ResourceUtil.getId(getActivity(), "text_view_remove"));
		topText = view.findViewById(ResourceUtil.getId(getActivity(), "text_view_top"));
		coverText = view.findViewById(ResourceUtil.getId(getActivity(), "text_view_cover"));
		adapter = new ShelfBookAdapter(getActivity(), books);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		removeText.setOnClickListener(this);
		topText.setOnClickListener(this);
		coverText.setOnClickListener(this);
		// A new view always starts outside edit mode, even if this fragment instance was in it
		// before.
		editMode = false;
		// Registered before loadBooks so progress from a task already running reaches this screen;
		// onDestroyView removes it.
		AppHolder.getInstance(getActivity()).getTaskManager().addListener(this);
		loadBooks();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Matches the addListener in onCreateView; callbacks already posted still run, and they
		// check getActivity first.
		AppHolder.getInstance(getActivity()).getTaskManager().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume(boolean firstResume) {
		// The screens that change the shelf return no result; they set the flag instead.
		if (AppHolder.getInstance(getActivity()).isShelfChanged()) {
			loadBooks();
		}
	}

	@Override
	public void handleTabChanged(String tabId) {
		// Before the view is made (as the main tabs open), onCreateView loads the books.
		if (editMode) {
			setEditMode(false);
		} else if ("tag_bookshelf".equals(tabId) && adapter != null && AppHolder.getInstance(getActivity()).isShelfChanged()) {
			loadBooks();
		}
	}

	@Override
	public boolean handleBack() {
		if (editMode) {
			setEditMode(false);
			return true;
		}
		return false;
	}

	/** The shelf's books, those set on top first, then the add tile (not in edit mode). */
	private void loadBooks() {
		// Cleared first, as loadBooks reads the shelf now; onResume and handleTabChanged then skip
		// reloading until another screen sets the flag again.
		AppHolder.getInstance(getActivity()).setShelfChanged(false);
		BookCatalogCache cache = BookCatalogCache.getInstance(getActivity());
		// Orders indexed by book id, so each book finds its order in one lookup; a book with no
		// order counts as not on top.
		Map<String, BookShelfOrder> orders = new HashMap<String, BookShelfOrder>();
		for (BookShelfOrder order : cache.getShelfOrders()) {
			orders.put(order.getBookId(), order);
		}
		List<StateShelfBook> onTop = new ArrayList<StateShelfBook>();
		List<StateShelfBook> others = new ArrayList<StateShelfBook>();
		for (ShelfBook book : cache.getShelfBooks()) {
			StateShelfBook item = StateShelfBook.fromShelfBook(book, StateShelfBook.STATE_NORMAL);
			item.bookOrder = orders.get(book.getBookid());
			item.isInEditMode = editMode;
			// Badge text: empty when the book has nothing new, the remaining-chapter count when
			// there is one, otherwise "新".
			item.newChapterCount = !book.getHasnew() ? ""
					: TextUtils.isEmpty(book.getChapterCountRemain()) ? "新" : book.getChapterCountRemain();
			(item.bookOrder != null && item.bookOrder.isOnTop() ? onTop : others).add(item);
		}
		books.clear();
		books.addAll(onTop);
		books.addAll(others);
		// Without the add tile in edit mode, onItemLongClick can read shelfBook on every item of
		// the rebuilt list.
		if (!editMode) {
			books.add(StateShelfBook.fromAddBook());
		}
		updateTaskStates();
	}

	/** A book with an unfinished task waits, and loads (with its percent) once the task reports. */
	private void updateTaskStates() {
		// Ids of books with an unfinished record of either type; the value only marks presence.
		Map<String, Boolean> running = new HashMap<String, Boolean>();
		for (String type : TASK_TYPES) {
			List<DownloadRecord> records = AppHolder.getInstance(getActivity()).getTaskManager().getTasks(type);
			for (DownloadRecord record : records) {
				if (!record.isFinished()) running.put(record.getKey(), true);
			}
		}
		for (StateShelfBook item : books) {
			if (item.type != StateShelfBook.TYPE_BOOK) continue;
			String bookid = item.shelfBook.getBookid();
			Integer percent = percents.get(bookid);
			// No running task gives normal, even if a percent is still stored. A running task with
			// no progress yet gives waiting. A running task with a percent, say 37 from a progress
			// callback, gives loading at 37.
			if (!running.containsKey(bookid)) {
				item.state = StateShelfBook.STATE_NORMAL;
			} else if (percent == null) {
				item.state = StateShelfBook.STATE_WAITING_FOR_LOADING;
			} else {
				item.state = StateShelfBook.STATE_LOADING;
				item.percent = percent;
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void setEditMode(boolean edit) {
		editMode = edit;
		// The hidden flag is stored in AppHolder before the broadcast that announces the change.
		AppHolder.getInstance(getActivity()).setTabBottomHidden(edit);
		getActivity().sendBroadcast(new Intent("com.drabelix.action.broadcast_toggle_tab_bottom"));
		editBar.setVisibility(edit ? View.VISIBLE : View.GONE);
		loadBooks();
	}

	private List<StateShelfBook> selectedBooks() {
		List<StateShelfBook> selected = new ArrayList<StateShelfBook>();
		for (StateShelfBook item : books) {
			if (item.isSelected) selected.add(item);
		}
		return selected;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		StateShelfBook item = books.get(position);
		if (editMode) {
			item.isSelected = !item.isSelected;
			adapter.notifyDataSetChanged();
		} else if (item.type == StateShelfBook.TYPE_ADD_BOOK) {
			startActivity(new Intent(getActivity(), BookImportActivity.class));
		} else {
			Intent intent = new Intent(getActivity(), BookReaderActivity.class);
			intent.putExtra("from", "from_book_shelf");
			intent.putExtra("shelf_book", item.shelfBook);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long press does nothing in edit mode or on the add tile, and false leaves the event
		// unconsumed.
		if (editMode || books.get(position).type != StateShelfBook.TYPE_BOOK) {
			return false;
		}
		// The id is taken before setEditMode, because setEditMode reloads books, and position
		// would then point into the new list without the add tile.
		String bookid = books.get(position).shelfBook.getBookid();
		setEditMode(true);
		for (StateShelfBook item : books) {
			// Only the pressed book ends up selected in the rebuilt list, matched by id.
			item.isSelected = item.shelfBook.getBookid().equals(bookid);
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onClick(View view) {
		List<StateShelfBook> selected = selectedBooks();
		// An empty selection stops every action with one toast.
		if (selected.isEmpty()) {
			APUtil.toast(getActivity(), "请先选择书籍", Toast.LENGTH_SHORT);
		} else if (view == removeText) {
			for (StateShelfBook item : selected) {
				removeBook(item.shelfBook);
			}
			// Reloads once after the loop, so the grid shows the shelf without the removed books;
			// edit mode stays on.
			loadBooks();
		} else if (view == topText) {
			for (StateShelfBook item : selected) {
				BookCatalogCache.getInstance(getActivity()).setOnTop(item.shelfBook.getBookid());
			}
			loadBooks();
		} else if (view == coverText) {
			// A cover belongs to one book, so exactly one must be selected.
			if (selected.size() != 1) {
				APUtil.toast(getActivity(), "请只选择一本书", Toast.LENGTH_SHORT);
				return;
			}
			Intent intent = new Intent(getActivity(), ChangeCoverActivity.class);
			intent.putExtra("item", selected.get(0).shelfBook);
			startActivity(intent);
		}
	}

	/** Takes the book off the shelf with its downloaded content, as BookDetailActivity does. */
	private void removeBook(ShelfBook book) {
		BookCatalogCache.getInstance(getActivity()).removeShelfBook(book.getBookid());
		// The book leaves the shelf even if cleaning up its files fails; that error is only
		// logged.
		try {
			String bookPath = BookHelper.getBookDownloadDir(getActivity()) + File.separator
					+ BookHelper.getBookDownloadName(book.getBookid());
			DBManager.with(getActivity()).remove(bookPath);
			new File(bookPath).delete();
			// The file at bookPath is handled as a database: DBManager drops it first, then the
			// file and its "-journal" companion are deleted.
			new File(bookPath + "-journal").delete();
		} catch (Exception e) {
			LogUtil.x(e);
		}
	}

	@Override
	public void onDownloadChanged(final DownloadRecord record) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The stored percent is dropped once the task finishes. getActivity is checked
				// because the post can run after the fragment has left its activity.
				percents.remove(record.getKey());
				if (getActivity() != null) updateTaskStates();
			}
		});
	}

	@Override
	public void onDownloadProgress(final DownloadRecord record, final Object extra) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only Integer extras are stored, which is what DownloadTask sends; any other
				// extra still refreshes the states.
				if (extra instanceof Integer) percents.put(record.getKey(), (Integer) extra);
				if (getActivity() != null) updateTaskStates();
			}
		});
	}
}
