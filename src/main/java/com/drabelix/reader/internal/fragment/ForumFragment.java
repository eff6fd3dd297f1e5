/*
 * Shows a paged list of discussion threads and lets the user open a thread, open an author's
 * profile, or post a new thread. Every load goes through loadThreads with a task key of "refresh"
 * or "more". onAsyncTaskFinishSafely uses that key to decide whether to replace or append rows in
 * the threads list, which the adapter reads directly. The next-page token from each successful
 * reply is kept in nextPage, so a "more" load depends on an earlier load having set it. A
 * successful post reaches handleActivityResult through the hosting activity and triggers a full
 * reload.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APFragment;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.activity.AddThreadActivity;
import com.drabelix.reader.internal.activity.OtherUserInfoActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.ThreadDetailActivity;
import com.drabelix.reader.internal.adapter.DiscussionAdapter;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.request.DiscussListRequest;
import com.drabelix.reader.internal.json.response.DiscussListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's forum tab (TabHostActivity, tag "tag_forum"; also in ForumActivity): the
 * threads newest first, paged, each opening ThreadDetailActivity, its author's portrait or name
 * opening that user; action 1030 posts a new thread, after which the list reloads.
 */
public class ForumFragment extends APFragment implements APActionBar.OnActionBarListener,
		ContentWidget.OnContentListener, PTRListView.OnRefreshListener, AdapterView.OnItemClickListener, OnItemBlockClickListener {
	/**
	 * Request code that handleActivityResult compares against to recognise the result of the
	 * post-thread screen.
	 */
	static final int REQUEST_ADD_THREAD = 3001;

	private ContentWidget contentWidget;
	private PTRListView listView;
	/**
	 * The same list object is handed to DiscussionAdapter, so rows change by mutating it in place
	 * and calling notifyDataSetChanged rather than by assigning a new list.
	 */
	private List<DiscussionInfo> threads;
	private DiscussionAdapter adapter;
	/**
	 * Page token from the last successful reply; a null or empty token means there is no further
	 * page and turns load-more off.
	 */
	private String nextPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_forum"), container, false);
		APActionBar actionBar = (APActionBar) root.findViewById(ResourceUtil.getId(getActivity(), "action_bar"));
		actionBar.setTitle("论坛");
		actionBar.setOnActionBarListener(this);
		APMenu menu = new APMenu();
		// Item id 1030 is the one onAction reacts to; the item is shown as text.
		menu.add(1030, -1, "发帖").showAsText();
		actionBar.setMenu(menu);

		contentWidget = (ContentWidget) root.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		listView = (PTRListView) root.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
		contentWidget.setOnContentListener(this);
		// Created before the adapter so that the fragment and the adapter share this one list
		// instance.
		threads = new ArrayList<DiscussionInfo>();
		adapter = new DiscussionAdapter(getActivity(), threads);
		adapter.setOnItemBlockClickListener(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
		listView.setOnItemClickListener(this);
		return root;
	}

	@Override
	public void onResume(boolean firstResume) {
		if (firstResume) {
			onContentReload();
		}
	}

	/**
	 * taskName comes back as the key in onAsyncTaskFinishSafely, where "refresh" replaces the rows
	 * and any other key appends.
	 */
	private void loadThreads(String taskName, String page) {
		DiscussListRequest request = new DiscussListRequest(getActivity());
		request.setPage(page);
		SimpleJsonTask.from(getActivity(), taskName, this).configAndExecute(request, DiscussListResponse.class);
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadThreads("refresh", "1");
		} else {
			contentWidget.showEmpty();
			toast(null);
		}
	}

	@Override
	public void onPTRRefresh() {
		// Pull-to-refresh always asks for page "1" under the "refresh" key, so the reply replaces
		// the list.
		loadThreads("refresh", "1");
	}

	@Override
	public void onPTRMore() {
		// Asks for the token saved from the previous reply; its rows are appended.
		loadThreads("more", nextPage);
	}

	@Override
	public void onAsyncTaskFinishSafely(String key, Object data) {
		DiscussListResponse response = (DiscussListResponse) data;
		// The matching list indicator is stopped first, before the reply is checked, so it also
		// stops when the load fails.
		boolean refresh = "refresh".equals(key);
		if (refresh) {
			listView.notifyRefreshComplete();
		} else {
			listView.notifyMoreComplete();
		}
		// A ret of "0" counts as success. Example: a first page with 20 threads and nextpage "2"
		// clears the list, adds 20 rows and turns has-more on; a later page with an empty nextpage
		// appends its rows and turns has-more off.
		if (response != null && "0".equals(response.getRet())) {
			contentWidget.showContent();
			if (refresh) {
				threads.clear();
			}
			if (response.getDiscusslist() != null) {
				threads.addAll(response.getDiscusslist());
			}
			adapter.notifyDataSetChanged();
			nextPage = response.getNextpage();
			listView.setHasMore(!TextUtils.isEmpty(nextPage));
		} else {
			// A failed first page leaves nothing to show; a failed later page keeps the rows.
			if (refresh) {
				contentWidget.showEmpty();
			}
			toast(response != null ? response.getMsg() : null);
		}
	}

	/**
	 * Falls back to the net_error string when the message is null or empty, so a null reply still
	 * gives the user feedback.
	 */
	private void toast(String msg) {
		APUtil.toast(getActivity(), TextUtils.isEmpty(msg)
				? getString(ResourceUtil.getStringId(getActivity(), "net_error")) : msg, Toast.LENGTH_SHORT);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), ThreadDetailActivity.class);
		intent.putExtra("thread_id", threads.get(position).getDisscussid());
		startActivity(intent);
	}

	/**
	 * Block 1, the author: like a reply's author in ThreadDetailActivity, sign in first when signed out.
	 */
	@Override
	public void onItemBlockClick(View parent, View block, int position, int blockId) {
		// The bounds and author checks skip block clicks for rows that are out of range or have no
		// author. A signed-out user is sent to sign in even when the uid is empty.
		if (1 == blockId && position < threads.size() && threads.get(position).getAuthor() != null) {
			String uid = threads.get(position).getAuthor().getUid();
			if (!AppHelper.isSignedIn(getActivity())) {
				startActivity(new Intent(getActivity(), SignActivity.class));
			} else if (!TextUtils.isEmpty(uid)) {
				startActivity(new Intent(getActivity(), OtherUserInfoActivity.class).putExtra("ouid", uid));
			}
		}
	}

	@Override
	public void onAction(APActionBar actionBar, int itemId, View itemView) {
		if (1030 == itemId) {
			// Started through the activity, which hands the result on to handleActivityResult.
			getActivity().startActivityForResult(new Intent(getActivity(), AddThreadActivity.class), REQUEST_ADD_THREAD);
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the post screen reloads; a cancelled post leaves the list as it was.
		if (REQUEST_ADD_THREAD == requestCode && Activity.RESULT_OK == resultCode) {
			onContentReload();
		}
	}
}
