/*
 * Shows one discussion thread: the author's portrait, name, level, title, post time and body,
 * followed by a first page of replies. On first resume or onContentReload it sends the "detail"
 * request. Its handler in onAsyncTaskFinish fills the header and then sends the "reply" request,
 * so replies load only after the detail succeeds. Both requests report to the same
 * onAsyncTaskFinish, told apart by task name. Sign-in-gated actions go through SignActivity with
 * request codes 1001 (add reply) and 1003 (author profile), and onActivityResult resumes them only
 * when sign-in succeeded; 1002 reloads replies after posting.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.ListLayout.OnItemClickListener;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.adapter.DiscussionAdapter;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.request.DiscussComentsListRequest;
import com.drabelix.reader.internal.json.request.DiscussContentRequest;
import com.drabelix.reader.internal.json.response.DiscussComentsListResponse;
import com.drabelix.reader.internal.json.response.DiscussContentResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主题详情。
 */
public class ThreadDetailActivity extends BaseActivity implements OnClickListener, OnItemBlockClickListener,
        OnAsyncTaskListener, OnActionBarListener, OnContentListener, OnItemClickListener {

    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private ImageView portraitImage;
    private TextView authorText;
    private TextView levelText;
    private TextView titleText;
    private TextView timeText;
    private TextView contentText;
    private Button addReplyButton;
    private LinearLayout replyLayout;
    private ListLayout replyList;
    private LinearLayout moreReplyLayout;
    private Button moreReplyButton;

    /**
     * Taken from the "thread_id" extra; every request and every started screen passes it on.
     */
    private String threadId;
    /**
     * Last detail response that carried content; it stays null until one arrives, and
     * openAuthorProfile relies on its catch to absorb that.
     */
    private DiscussContentResponse detailResponse;
    /**
     * Replies from the latest successful "reply" result; the field is reassigned on each result,
     * not mutated.
     */
    private List<DiscussionInfo> replies;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(context, "activity_thread_detail"));

        Intent intent = getIntent();
        if (null != intent) {
            threadId = intent.getStringExtra("thread_id");
        }

        // An absent or empty id closes the screen at once; the views below are bound only when an
        // id exists.
        if (TextUtils.isEmpty(threadId)) {
            finish();
        } else {
            actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("主题内容");
            actionBar.setOnActionBarListener(this);

            contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
            portraitImage = (ImageView) findViewById(ResourceUtil.getId(context, "image_portrait"));
            authorText = (TextView) findViewById(ResourceUtil.getId(context, "text_author"));
            levelText = (TextView) findViewById(ResourceUtil.getId(context, "text_level"));
            titleText = (TextView) findViewById(ResourceUtil.getId(context, "text_title"));
            timeText = (TextView) findViewById(ResourceUtil.getId(context, "text_time"));
            contentText = (TextView) findViewById(ResourceUtil.getId(context, "text_content"));
            addReplyButton = (Button) findViewById(ResourceUtil.getId(context, "btn_add_reply"));
            replyLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_reply"));
            replyList = (ListLayout) findViewById(ResourceUtil.getId(context, "list_reply"));
            moreReplyLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_more_reply"));
            moreReplyButton = (Button) findViewById(ResourceUtil.getId(context, "btn_more_reply"));

            contentWidget.setOnContentListener(this);
            portraitImage.setOnClickListener(this);
            addReplyButton.setOnClickListener(this);
            replyList.setOnItemClickListener(this);
            moreReplyButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume(boolean first) {
        // Loads only when first is true, so coming back from the sign-in, reply or profile screens
        // does not refetch the thread; offline, the empty state lets onContentReload retry.
        if (first) {
            if (APUtil.isNetConnected(this)) {
                contentWidget.showLoading();
                loadDetail();
            } else {
                contentWidget.showEmpty();
                APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Null or empty text is set as is, with no spans and no movement method; otherwise each
     * bracketed title in the body becomes a tappable BookTitleSpan.
     */
    private void setContentWithLinks(final String text) {
        if (TextUtils.isEmpty(text)) {
            contentText.setText(text);
        } else {
            // A match needs an opening 《, at least one non-bracket character and a closing 》, and
            // allows one inner pair such as 《A《B》C》. Example: in "read 《Dune》 now" the match is
            // "《Dune》", from index 5 to 11.
            final Pattern pattern = Pattern.compile("《[^《》]+《*[^《》]*》*[^《》]*》");
            final Matcher matcher = pattern.matcher(text);
            final SpannableString ss = new SpannableString(text);
            while (matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();
                final String match = matcher.group();
                if (end > start) {
                    final BookTitleSpan titleSpan = new BookTitleSpan(this, match);
                    ss.setSpan(titleSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            contentText.setText(ss);
            // Without LinkMovementMethod the clickable spans are drawn but taps on them are never
            // delivered to onClick.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The result comes back to onAsyncTaskFinish under the task name "detail".
     */
    private void loadDetail() {
        final DiscussContentRequest detailRequest = new DiscussContentRequest(this);
        detailRequest.setDisscussid(threadId);
        SimpleJsonTask.from(this, "detail", this).configAndExecute(detailRequest, DiscussContentResponse.class);
    }

    /**
     * Always page "1": this screen shows only a preview, and further pages are left to
     * ThreadReplyListActivity behind the more button.
     */
    private void loadReplies() {
        final DiscussComentsListRequest replyRequest = new DiscussComentsListRequest(this);
        replyRequest.setDisscussid(threadId);
        replyRequest.setPage("1");
        SimpleJsonTask.from(this, "reply", this).configAndExecute(replyRequest, DiscussComentsListResponse.class);
    }

    private void openAddReply() {
        Intent intent = new Intent(this, AddReplyForThreadActivity.class);
        intent.putExtra("thread_id", threadId);
        // Request code 1002 lets onActivityResult reload replies when the reply screen returns
        // RESULT_OK.
        startActivityForResult(intent, 1002);
    }

    private void openAuthorProfile() {
        String uid = null;
        // A null anywhere in the chain (no detail yet, no content, no author) throws here and is
        // logged, leaving uid null so nothing opens.
        try {
            uid = detailResponse.getDiscusscontent().getAuthor().getUid();
        } catch (Exception ex) {
            LogUtil.x(ex);
        }

        if (!TextUtils.isEmpty(uid)) {
            Intent intent = new Intent(this, OtherUserInfoActivity.class);
            intent.putExtra("ouid", uid);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (addReplyButton == v) {
            // Sets this screen's own result to RESULT_OK as soon as add-reply is tapped, whether
            // or not a reply is later posted.
            setResult(RESULT_OK);
            if (!AppHelper.isSignedIn(this)) {
                // Request code 1001 lets onActivityResult go on to the reply screen once sign-in
                // is confirmed.
                startActivityForResult(new Intent(this, SignActivity.class), 1001);
            } else {
                openAddReply();
            }
        } else if (moreReplyButton == v) {
            // Opens the full, paged reply list for the same thread id.
            Intent intent = new Intent(this, ThreadReplyListActivity.class);
            intent.putExtra("thread_id", threadId);
            startActivity(intent);
        } else if (portraitImage == v) {
            if (!AppHelper.isSignedIn(this)) {
                // Request code 1003 lets onActivityResult open the profile once sign-in is
                // confirmed.
                startActivityForResult(new Intent(this, SignActivity.class), 1003);
            } else {
                openAuthorProfile();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sign-in codes check the signed-in state rather than resultCode, so backing out of
        // SignActivity simply does nothing.
        if (1001 == requestCode) {
            if (AppHelper.isSignedIn(this)) {
                openAddReply();
            }
        } else if (1002 == requestCode) {
            if (RESULT_OK == resultCode) {
                loadReplies();
            }
        } else if (1003 == requestCode) {
            if (AppHelper.isSignedIn(this)) {
                openAuthorProfile();
            }
        }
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
        // Retry from the empty state takes the same path as the first load, so a successful detail
        // again triggers the reply request.
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadDetail();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAsyncTaskFinish(String taskName, Object result) {
        // Results that arrive after finish are dropped, so no views are updated on a closing
        // screen.
        if (!isFinishing()) {
            if ("detail".equals(taskName)) {
                DiscussContentResponse response = (DiscussContentResponse) result;
                if (null != response) {
                    // Content is shown only when ret is "0" and the content block exists. Every
                    // other outcome shows the empty state and toasts the server message, or the
                    // network error text when that message is empty.
                    if ("0".equals(response.getRet())) {
                        if (null != response.getDiscusscontent()) {
                            contentWidget.showContent();
                            detailResponse = response;
                            DiscussionInfo discuss = response.getDiscusscontent();

                            String portraitUrl = null;
                            if (null != discuss.getAuthor()) {
                                // Picasso refuses an empty address, so no portrait is loaded then.
                                if (!TextUtils.isEmpty(discuss.getAuthor().getImage())) {
                                    portraitUrl = discuss.getAuthor().getImage();
                                }
                            }
                            // NO_CACHE skips the HTTP disk cache when fetching, so a portrait
                            // changed at the same address is loaded fresh.
                            Picasso.with(this).load(portraitUrl).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(portraitImage);

                            // A missing author or nickname still shows the label, with an empty
                            // name after it.
                            String authorName = "";
                            if (null != discuss.getAuthor()) {
                                if (null != discuss.getAuthor().getNickname()) {
                                    authorName = discuss.getAuthor().getNickname();
                                }
                            }

                            authorText.setText("楼主: " + authorName);

                            String levelName = "";
                            if (null != discuss.getAuthor()) {
                                levelName = discuss.getAuthor().getLevel();
                            }
                            // A null author or an empty level hides the level view instead of
                            // showing a bare "LV".
                            if (!TextUtils.isEmpty(levelName)) {
                                levelText.setText("LV" + levelName);
                            } else {
                                levelText.setVisibility(View.GONE);
                            }

                            // A null title becomes empty, which makes the black span zero-length.
                            // The label is gray and the title black: with title "Hello" the prefix
                            // length is 4, so gray covers 0 to 4 and black covers 4 to 9.
                            String threadTitle = null != discuss.getTitle() ? discuss.getTitle() : "";
                            String compactTitle = "标题: " + threadTitle;
                            SpannableString ss = new SpannableString(compactTitle);
                            String prefix = "标题: ";
                            int prefixLen = prefix.length();
                            ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, prefixLen,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss.setSpan(new ForegroundColorSpan(Color.BLACK), prefixLen,
                                    prefixLen + threadTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            titleText.setText(ss);

                            String time = "";
                            if (null != discuss.getCreatedtime()) {
                                String createdTime = discuss.getCreatedtime();
                                long millis = 0;
                                try {
                                    // The value is treated as seconds and scaled to milliseconds,
                                    // so "1500" becomes 1500000. A non-numeric value leaves millis
                                    // at 0, which formats as the epoch instant instead of failing.
                                    // A null value leaves the time blank.
                                    millis = Long.parseLong(createdTime) * 1000;
                                } catch (Exception ex) {
                                }
                                time = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(millis));
                            }
                            timeText.setText("时间: " + time);

                            setContentWithLinks(discuss.getText());

                            // The reply request is chained here, so a failed or empty detail never
                            // loads replies.
                            loadReplies();
                        } else {
                            // A ret of "0" without a content block is handled the same as an
                            // error.
                            contentWidget.showEmpty();
                            String msg = response.getMsg();
                            APUtil.toast(this,
                                    TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error"))
                                            : msg, Toast.LENGTH_SHORT);
                        }
                    } else {
                        contentWidget.showEmpty();
                        String msg = response.getMsg();
                        APUtil.toast(this,
                                TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg,
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    contentWidget.showEmpty();
                    APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
            } else if ("reply".equals(taskName)) {
                DiscussComentsListResponse response = (DiscussComentsListResponse) result;
                if (null != response) {
                    // A null response or a ret other than "0" changes nothing; the reply section
                    // keeps whatever it showed before.
                    if ("0".equals(response.getRet())) {
                        replies = response.getCommentslist();
                        // A null or empty list hides the whole reply section; otherwise a new
                        // adapter is built over the new list each time.
                        if (null != replies && replies.size() > 0) {
                            replyLayout.setVisibility(View.VISIBLE);

                            DiscussionAdapter rAdapter = new DiscussionAdapter(this, replies);
                            rAdapter.setOnItemBlockClickListener(this);
                            replyList.setAdapter(rAdapter);
                        } else {
                            replyLayout.setVisibility(View.GONE);
                        }
                        // The more button appears only when the server reports a non-empty next
                        // page.
                        if (!TextUtils.isEmpty(response.getNextpage())) {
                            moreReplyLayout.setVisibility(View.VISIBLE);
                        } else {
                            moreReplyLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemBlockClick(View listView, View col, int position, int type) {
        // Read from the list layout, so positions refer to the adapter most recently set by the
        // "reply" result.
        BaseAdapter adapter = replyList.getAdapter();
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

    @Override
    public void onItemClick(ListLayout listView, int position, View col) {
    }

    /**
     * A 《title》 in the thread body; a tap searches for that book.
     */
    static class BookTitleSpan extends ClickableSpan {
        /**
         * Held so onClick can start the search from this activity.
         */
        private final ThreadDetailActivity activity;
        private final String title;

        BookTitleSpan(ThreadDetailActivity activity, String title) {
            this.activity = activity;
            this.title = title;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(activity, BookSearchResultActivity.class);
            // Drops the first and last characters, the outer brackets: "《Dune》" searches for
            // "Dune", and 《A《B》C》 searches for "A《B》C".
            intent.putExtra("key_search", title.substring(1, title.length() - 1));
            intent.putExtra("search_type", "0");
            activity.startActivity(intent);
        }
    }
}
