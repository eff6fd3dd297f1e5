/*
 * Lists the replies of one thread with pull-to-refresh and paging. The replies list is created
 * once and handed to the adapter; each result changes that same list in place and then calls
 * notifyDataSetChanged. The first load, a reload and a pull-to-refresh all send the "reply" task
 * for page "1", whose result replaces the list. onPTRMore sends "reply_more" for the stored
 * nextPage, and that result is appended. Each successful response updates nextPage and the list
 * view's has-more flag, so load-more always asks for the page named by the last response.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ContentWidget.OnContentListener;
import com.lanlemex.widget.PTRListView;
import com.lanlemex.widget.PTRListView.OnRefreshListener;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.adapter.DiscussionAdapter;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.request.DiscussComentsListRequest;
import com.drabelix.reader.internal.json.response.DiscussComentsListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 回复列表。
 */
public class ThreadReplyListActivity extends BaseActivity implements OnClickListener, OnItemBlockClickListener,
        OnAsyncTaskListener, OnActionBarListener, OnContentListener, OnRefreshListener {

    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private PTRListView listView;

    /**
     * Next-page token from the latest successful response; null or empty turns load-more off.
     */
    private String nextPage;
    private String threadId;
    private DiscussionAdapter adapter;
    /**
     * The very list the adapter reads; assigning a new list here instead of clearing and filling
     * it would leave the adapter showing the old rows.
     */
    private List<DiscussionInfo> replies;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(context, "activity_thread_reply_list"));

        Intent intent = getIntent();
        if (null != intent) {
            threadId = intent.getStringExtra("thread_id");
        }

        if (TextUtils.isEmpty(threadId)) {
            // An absent or empty thread id closes the screen, and no views or adapter are set up.
            finish();
        } else {
            actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("主题回复");
            actionBar.setOnActionBarListener(this);

            contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
            listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));

            contentWidget.setOnContentListener(this);

            replies = new ArrayList<DiscussionInfo>();
            adapter = new DiscussionAdapter(this, replies);
            adapter.setOnItemBlockClickListener(this);
            listView.setAdapter(adapter);
            listView.setOnRefreshListener(this);
            listView.setEnableRefresh(true);
        }
    }

    @Override
    protected void onResume(boolean first) {
        // Loads only when first is true; offline, the empty state lets onContentReload retry.
        if (first) {
            if (APUtil.isNetConnected(this)) {
                contentWidget.showLoading();
                loadReplies();
            } else {
                contentWidget.showEmpty();
                APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Page "1" for the first load, a reload and a refresh alike, so each one restarts from the
     * top.
     */
    private void loadReplies() {
        final DiscussComentsListRequest replyRequest = new DiscussComentsListRequest(this);
        replyRequest.setDisscussid(threadId);
        replyRequest.setPage("1");
        SimpleJsonTask.from(this, "reply", this).configAndExecute(replyRequest, DiscussComentsListResponse.class);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAction(APActionBar actionBar, int itemId, View itemView) {
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadReplies();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAsyncTaskFinish(String taskName, Object result) {
        // Results that arrive after finish are dropped.
        if (!isFinishing()) {
            if ("reply".equals(taskName)) {
                DiscussComentsListResponse response = (DiscussComentsListResponse) result;
                // The refresh indicator is stopped before the response is checked, so it ends on
                // success, failure and null alike.
                listView.notifyRefreshComplete();
                if (null != response) {
                    if ("0".equals(response.getRet())) {
                        contentWidget.showContent();

                        // reset list content
                        replies.clear();
                        // Clearing first keeps a refresh from duplicating rows already shown.
                        if (null != response.getCommentslist()) {
                            replies.addAll(response.getCommentslist());
                        }
                        adapter.notifyDataSetChanged();

                        // nextpage
                        nextPage = response.getNextpage();
                        if (TextUtils.isEmpty(nextPage)) {
                            listView.setHasMore(false);
                        } else {
                            listView.setHasMore(true);
                        }
                    } else {
                        // A failed first page leaves the empty state up, from which
                        // onContentReload retries.
                        contentWidget.showEmpty();
                        String msg = response.getMsg();
                        APUtil.toast(this,
                                TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
                                        : msg, Toast.LENGTH_SHORT);
                    }
                } else {
                    contentWidget.showEmpty();
                    APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
            } else if ("reply_more".equals(taskName)) {
                DiscussComentsListResponse response = (DiscussComentsListResponse) result;
                // The load-more indicator is stopped whatever the outcome.
                listView.notifyMoreComplete();
                if (null != response) {
                    if ("0".equals(response.getRet())) {
                        // add list content
                        if (null != response.getCommentslist()) {
                            // Each page is appended as received; if the same page is answered
                            // twice, its rows appear twice.
                            replies.addAll(response.getCommentslist());
                        }
                        adapter.notifyDataSetChanged();

                        // nextpage
                        nextPage = response.getNextpage();
                        if (TextUtils.isEmpty(nextPage)) {
                            listView.setHasMore(false);
                        } else {
                            listView.setHasMore(true);
                        }
                    } else {
                        // A failed next page keeps the rows already shown and only toasts;
                        // nextPage is unchanged, so the next load-more retries the same page.
                        String msg = response.getMsg();
                        APUtil.toast(this,
                                TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
                                        : msg, Toast.LENGTH_SHORT);
                    }
                } else {
                    APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public void onPTRRefresh() {
        if (APUtil.isNetConnected(this)) {
            loadReplies();
        } else {
            // No task is started offline, so the indicator must be stopped here or it would keep
            // spinning.
            listView.notifyRefreshComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(this)) {
            // load reply_more
            final DiscussComentsListRequest replyRequest = new DiscussComentsListRequest(this);
            replyRequest.setDisscussid(threadId);
            // Uses the token from the last successful response; it has a value only after at least
            // one page has loaded.
            replyRequest.setPage(nextPage);
            SimpleJsonTask.from(this, "reply_more", this).configAndExecute(replyRequest,
                    DiscussComentsListResponse.class);
        } else {
            listView.notifyMoreComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemBlockClick(View listView, View col, int position, int type) {
        // Positions are checked against the shared adapter. Only block type 1 acts, opening the
        // reply author's profile, and signing in first uses no request code, so the user must tap
        // again afterwards.
        if (position >= 0 && position < adapter.getCount()) {
            DiscussionInfo reply = (DiscussionInfo) adapter.getItem(position);
            if (1 == type) {
                if (!AppHelper.isSignedIn(this)) {
                    startActivity(new Intent(this, SignActivity.class));
                } else {
                    String uid = null;
                    try {
                        // A reply with no author throws here and is logged, and nothing opens.
                        uid = reply.getAuthor().getUid();
                    } catch (Exception ex) {
                        LogUtil.x(ex);
                    }

                    if (!TextUtils.isEmpty(uid)) {
                        Intent intent = new Intent(this, OtherUserInfoActivity.class);
                        intent.putExtra("ouid", uid);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
