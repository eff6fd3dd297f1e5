/*
 * Lists either the users a given user follows or that user's followers, chosen by the mode extra,
 * and lets the signed-in user follow or unfollow people from the list. Page one is loaded on
 * resume, on reload and on pull-to-refresh, and further pages use the nextPage token from the
 * previous response. Both modes share one list, one adapter and the same static handlers; the fans
 * callback classes subclass the follow ones, so only the request type differs. A follow change is
 * applied by flipping the row's isattention flag in place once the server accepts it, without
 * reloading the list.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.adapter.UserListAdapter;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddAttentionRequest;
import com.drabelix.reader.internal.json.request.AttentionListRequest;
import com.drabelix.reader.internal.json.request.DelAttentionRequest;
import com.drabelix.reader.internal.json.request.FansListRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.UserListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

public class UserFollowListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnItemBlockClickListener, APAsyncTask.OnAsyncTaskListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private APActionBar actionBar;

	/**
	 * Values of the mode extra. The mode selects both the title and which request class is sent.
	 */
	public static final String MODE_ATTENTION = "mode_attention";
	public static final String MODE_FANS = "mode_fans";
	private String mode;
	/**
	 * Taken from the ouid extra: the user whose list is shown. It is sent as ouid alongside the
	 * local user's uid.
	 */
	private String otherUid;

	/**
	 * Stored user whose uid is sent as uid in every request and passed to the adapter.
	 */
	private UserInfo localUser;

	ContentWidget contentWidget;
	PTRListView listView;

	/**
	 * Shared with UserListAdapter; the handlers clear it or append to it in place.
	 */
	List<UserListResponse.UserInfo> userList;
	UserListAdapter adapter;

	// called by the add/remove attention callbacks
	static void onAttentionChanged(UserFollowListActivity activity, UserListResponse.UserInfo info, JsonResponse response) {
		// The dialog opened in onItemBlockClick is closed first, whatever the outcome.
		activity.dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				// The flag is flipped rather than set to a fixed value, so the same handler serves
				// both follow and unfollow. For example, "1" becomes "0" after a successful
				// unfollow, and any value other than "1" becomes "1".
				if ("1".equals(info.getIsattention())) {
					info.setIsattention("0");
				} else {
					info.setIsattention("1");
				}
				// Only the rows are redrawn; the list is not reloaded.
				activity.adapter.notifyDataSetChanged();
			} else {
				// On failure the flag is left unchanged and the server message, or net_error, is
				// shown.
				String msg = response.getMsg();
				APUtil.toast(activity,
						TextUtils.isEmpty(msg) ? activity.getString(ResourceUtil.getStringId(activity.context, "net_error"))
						: msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	// called by the first-page load callbacks
	static void onUserListRefreshed(UserFollowListActivity activity, UserListResponse response) {
		// Ends pull-to-refresh first, so the spinner stops on every outcome.
		activity.listView.notifyRefreshComplete();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				activity.contentWidget.showContent();
				// Replaces the rows. An accepted response with no userlist leaves the list empty.
				activity.userList.clear();
				if (response.getUserlist() != null) {
					activity.userList.addAll(response.getUserlist());
				}
				activity.adapter.notifyDataSetChanged();
				// An empty or null nextpage disables load-more; any other value enables it.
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
			activity.contentWidget.showEmpty();
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	// called by the next-page load callbacks
	static void onUserListMoreLoaded(UserFollowListActivity activity, UserListResponse response) {
		// Appends the page. On failure the rows already shown stay and the content view is not
		// changed.
		activity.listView.notifyMoreComplete();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				if (response.getUserlist() != null) {
					activity.userList.addAll(response.getUserlist());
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
	 * This activity sets no action-bar menu, so there is nothing to handle here.
	 */
	@Override
	public void onAction(APActionBar actionBar, int id, View view) {

	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		// There is no edit mode here, so up closes the screen directly.
		finish();
	}

	String nextPage;

	/**
	 * Sends page "1" with the local uid and otherUid. A mode other than the two constants sends no
	 * request.
	 */
	private void loadUserList() {
		if (MODE_ATTENTION.equals(mode)) {
			AttentionListRequest request = new AttentionListRequest(this);
			request.setUid(localUser.getUid());
			request.setOuid(otherUid);
			request.setPage("1");
			// The callback class depends on the mode, but both end in onUserListRefreshed.
			SimpleJsonTask.from(this, null, new AttentionListLoadCallback(this)).configAndExecute(request, UserListResponse.class);
		} else if (MODE_FANS.equals(mode)) {
			FansListRequest request = new FansListRequest(this);
			request.setUid(localUser.getUid());
			request.setOuid(otherUid);
			request.setPage("1");
			SimpleJsonTask.from(this, null, new FansListLoadCallback(this)).configAndExecute(request, UserListResponse.class);
		}
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public void onContentReload() {
		// When offline, the empty view and a toast take the place of a request.
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadUserList();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_user_follow_list"));
		Intent intent = getIntent();
		if (intent != null) {
			mode = intent.getStringExtra("mode");
			otherUid = intent.getStringExtra("ouid");
		}

		// An empty or missing mode closes the activity without setting up views.
		if (TextUtils.isEmpty(mode)) {
			finish();
		} else {
			actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (MODE_ATTENTION.equals(mode)) {
				actionBar.setTitle("关注");
			} else if (MODE_FANS.equals(mode)) {
				actionBar.setTitle("粉丝");
			}
			actionBar.setOnActionBarListener(this);

			// The stored user is read once here for requests and the adapter; onItemBlockClick
			// reads it again.
			localUser = UserInfo.readFromLocal(context);

			contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
			listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
			contentWidget.setOnContentListener(this);

			userList = new ArrayList<UserListResponse.UserInfo>();

			adapter = new UserListAdapter(this, userList);
			adapter.setLocalUid(localUser.getUid());
			adapter.setOnItemBlockClickListener(this);
			listView.setAdapter(adapter);
			listView.setOnRefreshListener(this);
			listView.setEnableRefresh(true);
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemBlockClick(View parent, View block, int position, int id) {
		// Positions outside the adapter's range are ignored.
		if (position >= 0 && position < adapter.getCount()) {
			UserListResponse.UserInfo item = adapter.getItem(position);
			// Block id 1 is the only block handled; other blocks do nothing.
			if (1 == id) {
				// A signed-out user is sent to SignActivity and no request is sent.
				if (!AppHelper.isSignedIn(this)) {
					startActivity(new Intent(this, SignActivity.class));
				} else {
					// The user may have signed in since onCreate, so the stored user is read again.
					localUser = UserInfo.readFromLocal(context);
					showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
					// The row's current flag picks the request: "1" sends an unfollow, anything
					// else sends a follow. The row object is passed to the callback so the result
					// flips that same row.
					if ("1".equals(item.getIsattention())) {
						DelAttentionRequest request = new DelAttentionRequest(context);
						request.setUid(localUser.getUid());
						request.setOuid(item.getUid());
						SimpleJsonTask.from(context, null, new DelAttentionCallback(this, item)).configAndExecute(request, JsonResponse.class);
					} else {
						AddAttentionRequest request = new AddAttentionRequest(context);
						request.setUid(localUser.getUid());
						request.setOuid(item.getUid());
						SimpleJsonTask.from(context, null, new AddAttentionCallback(this, item)).configAndExecute(request, JsonResponse.class);
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the tapped user's profile, passing their uid as ouid.
		UserListResponse.UserInfo info = adapter.getItem(position);
		Intent intent = new Intent(this, OtherUserInfoActivity.class);
		intent.putExtra("ouid", info.getUid());
		startActivity(intent);
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			if (MODE_ATTENTION.equals(mode)) {
				AttentionListRequest request = new AttentionListRequest(this);
				request.setUid(localUser.getUid());
				request.setOuid(otherUid);
				// Uses the token from the last successful page rather than a counted page number.
				request.setPage(nextPage);
				SimpleJsonTask.from(this, null, new AttentionListMoreCallback(this)).configAndExecute(request, UserListResponse.class);
			} else if (MODE_FANS.equals(mode)) {
				FansListRequest request = new FansListRequest(this);
				request.setUid(localUser.getUid());
				request.setOuid(otherUid);
				request.setPage(nextPage);
				SimpleJsonTask.from(this, null, new FansListMoreCallback(this)).configAndExecute(request, UserListResponse.class);
			}
		} else {
			// When offline, the load-more footer is completed so it does not stay pending.
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(this)) {
			loadUserList();
		} else {
			// Ends the refresh state without sending a request when offline.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onResume(boolean resume) {
		// Page one is fetched only when the flag from BaseActivity is true; onCreate itself sends
		// nothing.
		if (resume) {
			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadUserList();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Drops the result if the activity is finishing, so a closing screen's views are not touched.
	 * A null result reaches the handler as a network error.
	 */
	static class AttentionListLoadCallback implements APAsyncTask.OnAsyncTaskListener {
		private final UserFollowListActivity activity;

		AttentionListLoadCallback(UserFollowListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onUserListRefreshed(activity, (UserListResponse) result);
			}
		}
	}

	/** The fans list refreshes like the follow list. */
	static class FansListLoadCallback extends AttentionListLoadCallback {
		FansListLoadCallback(UserFollowListActivity activity) {
			super(activity);
		}
	}

	/**
	 * Routes a next-page result to onUserListMoreLoaded under the same finishing check.
	 */
	static class AttentionListMoreCallback implements APAsyncTask.OnAsyncTaskListener {
		private final UserFollowListActivity activity;

		AttentionListMoreCallback(UserFollowListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onUserListMoreLoaded(activity, (UserListResponse) result);
			}
		}
	}

	/** The fans list pages like the follow list. */
	static class FansListMoreCallback extends AttentionListMoreCallback {
		FansListMoreCallback(UserFollowListActivity activity) {
			super(activity);
		}
	}

	/**
	 * Keeps the tapped row so the handler can flip its follow flag once the request finishes.
	 */
	static class AddAttentionCallback implements APAsyncTask.OnAsyncTaskListener {
		private final UserFollowListActivity activity;
		private final UserListResponse.UserInfo info;

		AddAttentionCallback(UserFollowListActivity activity, UserListResponse.UserInfo info) {
			this.activity = activity;
			this.info = info;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onAttentionChanged(activity, info, (JsonResponse) result);
			}
		}
	}

	/** An unfollow is answered like a follow. */
	static class DelAttentionCallback extends AddAttentionCallback {
		DelAttentionCallback(UserFollowListActivity activity, UserListResponse.UserInfo info) {
			super(activity, info);
		}
	}
}
