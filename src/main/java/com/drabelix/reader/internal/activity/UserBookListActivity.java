/*
 * Shows the book lists of the user whose uid arrives in the intent, pages them from the server
 * and, when that uid matches the locally stored user, lets the owner select and delete entries.
 * Page one is fetched by loadBookList on resume, on reload and on pull-to-refresh. Later pages use
 * the nextPage token the previous response returned. Each request runs through SimpleJsonTask with
 * a static callback class that forwards to one of the three static handlers, which update items,
 * the adapter and the list view's has-more flag. The items list is shared with BookListAdapter, so
 * handlers change it in place and then notify the adapter.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.model.APMenu;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.adapter.BookListAdapter;
import com.drabelix.reader.internal.entity.StateItem;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.DrawableUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.DelBookListRequest;
import com.drabelix.reader.internal.json.request.GetBookListRequest;
import com.drabelix.reader.internal.json.response.GetBookListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

public class UserBookListActivity extends BaseActivity implements AdapterView.OnItemClickListener, APAsyncTask.OnAsyncTaskListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private APActionBar actionBar;
	ContentWidget contentWidget;
	PTRListView listView;

	/**
	 * Backing list handed to BookListAdapter in onCreate. Each StateItem wraps one
	 * UserBookListItem plus the isSelected flag used in edit mode. It is only assigned in onCreate
	 * and afterwards only cleared or appended to, so the adapter keeps seeing the same list.
	 */
	List<StateItem> items;
	BookListAdapter adapter;

	private String uid;
	/**
	 * True only when uid equals the uid of the locally stored user; it gates the edit and delete
	 * menu.
	 */
	private boolean isOwner;

	// called by the first-page load callback
	static void onBookListRefreshed(UserBookListActivity activity, GetBookListResponse response) {
		// Stops the refresh spinner first, so it ends on every outcome, including errors.
		activity.listView.notifyRefreshComplete();
		if (response != null) {
			// Ret "0" marks success. Any other code shows the empty view and the server message,
			// or the net_error string when the message is empty.
			if ("0".equals(response.getRet())) {
				activity.contentWidget.showContent();
				// Clearing before adding makes a refresh replace the rows rather than append to
				// them, unlike the more-loaded handler.
				activity.items.clear();
				if (response.getBooklist() != null) {
					List<UserBookListItem> booklist = response.getBooklist();
					for (int i = 0; i < booklist.size(); i++) {
						activity.items.add(new StateItem(booklist.get(i)));
					}
				}
				activity.adapter.notifyDataSetChanged();
				// The server's nextpage string becomes the page token for onPTRMore. For example,
				// "2" keeps load-more enabled, while null or "" turns it off.
				activity.nextPage = response.getNextpage();
				if (TextUtils.isEmpty(activity.nextPage)) {
					activity.listView.setHasMore(false);
				} else {
					activity.listView.setHasMore(true);
				}
			} else {
				activity.contentWidget.showEmpty();
				String msg = response.getMsg();
				APUtil.toast(activity,
						TextUtils.isEmpty(msg) ? activity.getString(ResourceUtil.getStringId(activity.context, "net_error"))
						: msg, Toast.LENGTH_SHORT);
			}
		} else {
			// A null result is treated as a network failure.
			activity.contentWidget.showEmpty();
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	// called by the delete callback
	static void onBookListDeleted(UserBookListActivity activity, JsonResponse response) {
		// Closes the progress dialog opened in onAction before looking at the result.
		activity.dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				// On success the whole list is reloaded from page one rather than having rows
				// removed locally. Edit mode is not switched off here, so the adapter stays in
				// selection mode until the user leaves it.
				activity.loadBookList();
			} else {
				String msg = response.getMsg();
				APUtil.toast(activity,
						TextUtils.isEmpty(msg) ? activity.getString(ResourceUtil.getStringId(activity.context, "net_error"))
						: msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	// called by the next-page load callback
	static void onBookListMoreLoaded(UserBookListActivity activity, GetBookListResponse response) {
		// Unlike a refresh, the content widget is left as it is, and a failed page keeps the rows
		// already shown.
		activity.listView.notifyMoreComplete();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				if (response.getBooklist() != null) {
					List<UserBookListItem> booklist = response.getBooklist();
					for (int i = 0; i < booklist.size(); i++) {
						// New rows are appended after the existing ones; for example, 20 shown
						// plus 20 returned gives 40.
						activity.items.add(new StateItem(booklist.get(i)));
					}
				}
				activity.adapter.notifyDataSetChanged();
				activity.nextPage = response.getNextpage();
				if (TextUtils.isEmpty(activity.nextPage)) {
					activity.listView.setHasMore(false);
				} else {
					activity.listView.setHasMore(true);
				}
			} else {
				String msg = response.getMsg();
				APUtil.toast(activity,
						TextUtils.isEmpty(msg) ? activity.getString(ResourceUtil.getStringId(activity.context, "net_error"))
						: msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Does nothing for a visitor. For the owner it shows the delete item (id 1023) while the
	 * adapter is in edit mode and the edit item (id 1022) otherwise. The null check covers the
	 * call from onCreate, which runs before the adapter is created.
	 */
	private void updateMenu() {
		if (isOwner) {
			if (adapter != null && adapter.isEditMode()) {
				APMenu menu = new APMenu();
				menu.add(1023, -1, "删除").showAsText();
				actionBar.setMenu(menu);
			} else {
				APMenu menu = new APMenu();
				menu.add(1022, -1, "编辑").showAsText();
				actionBar.setMenu(menu);
			}
		}
	}

	/**
	 * Page token from the last successful response, read by onPTRMore; it stays null until page
	 * one has loaded.
	 */
	String nextPage;

	final void loadBookList() {
		GetBookListRequest request = new GetBookListRequest(this);
		request.setUid(uid);
		// Requests page "1"; the refresh handler then replaces the whole list.
		request.setPage("1");
		SimpleJsonTask.from(this, null, new BookListLoadCallback(this)).configAndExecute(request, GetBookListResponse.class);
	}

	/**
	 * Back and up share this method. A press in edit mode leaves edit mode and restores the edit
	 * menu, while a press outside edit mode closes the activity.
	 */
	private void exitEditMode() {
		if (adapter.isEditMode()) {
			adapter.setEditMode(false);
			updateMenu();
		} else {
			finish();
		}
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
		if (1022 == id) {
			// Selections are cleared before entering edit mode so that rows ticked in an earlier
			// edit session are not deleted.
			for (StateItem item : items) {
				item.isSelected = false;
			}
			adapter.setEditMode(true);
			updateMenu();
		} else if (1023 == id) {
			ArrayList<UserBookListItem> list = new ArrayList<UserBookListItem>();
			for (StateItem item : items) {
				if (item.isSelected) {
					UserBookListItem bookItem = (UserBookListItem) item.item;
					// Each selected item's id is set to its bookid before it is sent in the
					// request's book info.
					bookItem.setId(bookItem.getBookid());
					list.add(bookItem);
				}
			}
			// With nothing selected, no dialog is shown and no request is sent. If two of five
			// rows are ticked, a list of two is sent.
			if (list.size() > 0) {
				showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
				DelBookListRequest request = new DelBookListRequest(this);
				request.setUid(uid);
				request.setBookinfo(list);
				SimpleJsonTask.from(this, null, new DelBookListCallback(this)).configAndExecute(request, JsonResponse.class);
			}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		exitEditMode();
	}

	@Override
	public void onContentReload() {
		// Checks connectivity first, so an offline reload shows the empty view and a toast instead
		// of sending a request.
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadBookList();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_user_book_list"));
		Intent intent = getIntent();
		if (intent != null) {
			uid = intent.getStringExtra("uid");
		}

		// A missing or empty uid closes the activity without setting up any views.
		if (TextUtils.isEmpty(uid)) {
			finish();
		} else {
			isOwner = false;
			UserInfo info = UserInfo.readFromLocal(context);
			// Ownership is decided by comparing against the stored user's uid; updateMenu below
			// depends on this flag.
			if (uid.equals(info.getUid())) {
				isOwner = true;
			}
			actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("书单");
			actionBar.setOnActionBarListener(this);
			updateMenu();
			contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
			listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
			contentWidget.setOnContentListener(this);

			items = new ArrayList<StateItem>();

			adapter = new BookListAdapter(this, items);
			listView.setAdapter(adapter);
			listView.setOnRefreshListener(this);
			listView.setEnableRefresh(true);
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode a tap toggles the row's selection; otherwise it opens the book's detail
		// page.
		if (adapter.isEditMode()) {
			StateItem item = adapter.getItem(position);
			item.isSelected = !item.isSelected;
			adapter.notifyDataSetChanged();
		} else {
			StateItem item = adapter.getItem(position);
			UserBookListItem userBookListItem = (UserBookListItem) item.item;
			// convert to storeBook item to launch book detail
			StoreBook storeBook = new StoreBook();
			storeBook.setBookid(userBookListItem.getBookid());
			// The bookid is also used for the md value.
			storeBook.setMd(userBookListItem.getBookid());
			storeBook.setTitle(userBookListItem.getTitle());
			storeBook.setAuthor(userBookListItem.getAuthor());
			storeBook.setImage(userBookListItem.getImage());
			// The server tag is derived from the item's type through DrawableUtil, using the
			// default BookConverter.
			storeBook.setServertag(DrawableUtil.getServerTag(userBookListItem.getType(), BookConverter.getDefault()));
			Intent intent = new Intent(context, BookDetailActivity.class);
			intent.putExtra("store_book", storeBook);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so exitEditMode replaces the default behaviour of closing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitEditMode();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			GetBookListRequest request = new GetBookListRequest(this);
			request.setUid(uid);
			// Sends the token saved by the last handler instead of a page number computed here.
			request.setPage(nextPage);
			SimpleJsonTask.from(this, null, new BookListMoreCallback(this)).configAndExecute(request, GetBookListResponse.class);
		} else {
			// When offline, the load-more footer is still completed so the list does not stay
			// waiting.
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(this)) {
			loadBookList();
		} else {
			// Ends the pull-to-refresh state even though nothing was fetched.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onResume(boolean resume) {
		// Page one is reloaded only when the flag passed from BaseActivity is true. This is where
		// the first load happens, since onCreate sends no request.
		if (resume) {
			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadBookList();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Each callback holds the activity and drops the result if the activity is finishing, so the
	 * views of a closing screen are not updated. The result is cast to the response type the task
	 * was configured with; null reaches the handler as a network error.
	 */
	static class BookListLoadCallback implements APAsyncTask.OnAsyncTaskListener {
		private final UserBookListActivity activity;

		BookListLoadCallback(UserBookListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onBookListRefreshed(activity, (GetBookListResponse) result);
			}
		}
	}

	/**
	 * Routes a next-page result to onBookListMoreLoaded under the same finishing check.
	 */
	static class BookListMoreCallback implements APAsyncTask.OnAsyncTaskListener {
		private final UserBookListActivity activity;

		BookListMoreCallback(UserBookListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onBookListMoreLoaded(activity, (GetBookListResponse) result);
			}
		}
	}

	/**
	 * Routes the delete result to onBookListDeleted, which dismisses the progress dialog.
	 */
	static class DelBookListCallback implements APAsyncTask.OnAsyncTaskListener {
		private final UserBookListActivity activity;

		DelBookListCallback(UserBookListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onBookListDeleted(activity, (JsonResponse) result);
			}
		}
	}
}
