/*
 * Drives the forum through the real activities, answered by a local server. It covers the forum
 * tab's paged thread list, a thread's detail with replies, title links and author portrait,
 * posting a thread and a reply, and the refusal of an empty title. The rule runs
 * TestSupport.freshServer's resource around each test. Started screens are checked through the
 * shadow's next started intent. Results are handed back with receiveResult or by building the
 * started screen from that intent.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.signInAsReader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.drabelix.reader.internal.json.response.DiscussContentResponse;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The forum jobs through the real screens, answered by the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    @Rule
    public final ExternalResource server = TestSupport.freshServer();

    /**
     * Counts the wrapped adapter's items, so the header and footer views that
     * HeaderViewListAdapter adds are left out.
     */
    private static int threadCount(PTRListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * The index is into the wrapped adapter, which starts after the headers. List click positions
     * must add getHeaderViewsCount.
     */
    private static DiscussionInfo thread(PTRListView list, int index) {
        return (DiscussionInfo) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(index);
    }

    @Test
    public void forumTabListsThreadsNewestFirstAndOpensOne() throws Exception {
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        view(tabs, "tab_forum").performClick();
        // Runs the pending main-looper tasks so the forum fragment has a view before it is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        PTRListView list = (PTRListView) tabs.getSupportFragmentManager().findFragmentByTag("tag_forum").getView()
                .findViewById(ResourceUtil.getId(tabs, "list_view"));
        // Four or more threads means the first page has arrived.
        waitUntil(() -> threadCount(list) >= 4);
        // five threads, four to a page: the list's end asks for the second page
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> threadCount(list) == 5);
        // Created times, parsed as longs, must never rise from one thread to the next, across both
        // pages.
        for (int i = 1; i < threadCount(list); i++) {
            assertTrue(Long.parseLong(thread(list, i - 1).getCreatedtime()) >= Long.parseLong(thread(list, i).getCreatedtime()));
        }

        // Position getHeaderViewsCount is the first thread, index 0 of the wrapped adapter.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(thread(list, 0).getDisscussid(), opened.getStringExtra("thread_id"));

        // the author's portrait asks to sign in first, then opens the author
        View portrait = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list)
                .findViewById(ResourceUtil.getId(tabs, "image_portrait"));
        portrait.performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        signInAsReader();
        // After signing in, a click on the same view opens the author, so sign-in is checked at
        // click time.
        portrait.performClick();
        Intent author = shadowOf(tabs).getNextStartedActivity();
        assertEquals(OtherUserInfoActivity.class.getName(), author.getComponent().getClassName());
        // The author's uid travels as the "ouid" extra.
        assertEquals(thread(list, 0).getAuthor().getUid(), author.getStringExtra("ouid"));
    }

    @Test
    public void threadShowsBodyRepliesAndSearchableTitles() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class).putExtra("thread_id", "1");
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        ListLayout replies = view(detail, "list_reply");
        // Replies load asynchronously; the child count rises once they are added.
        waitUntil(() -> replies.getChildCount() > 0);

        TextView content = view(detail, "text_content");
        assertTrue(content.getText().toString().startsWith("我最近在看《星河旅人》"));
        // The author line is "楼主: " followed by the nickname.
        assertEquals("楼主: 书虫小明", ((TextView) view(detail, "text_author")).getText().toString());
        assertEquals("《青石巷》已经完本了，强烈推荐。", ((TextView) replies.getChildAt(0)
                .findViewById(ResourceUtil.getId(detail, "text_content"))).getText().toString());
        // five replies, four to a page: the rest are behind 更多回复
        assertEquals(View.VISIBLE, view(detail, "layout_more_reply").getVisibility());

        // Book titles in the body carry ClickableSpans. The first opens a search for "星河旅人", the
        // title without its 《》 brackets.
        ClickableSpan[] titles = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        titles[0].onClick(content);
        Intent search = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookSearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("星河旅人", search.getStringExtra("key_search"));

        // the author's portrait: sign in first, then the author's profile
        view(detail, "image_portrait").performClick();
        Intent signIn = shadowOf(detail).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), signIn.getComponent().getClassName());
        signInAsReader();
        // Handing RESULT_OK back from sign-in makes the detail open the author without a second
        // click.
        shadowOf(detail).receiveResult(signIn, Activity.RESULT_OK, null);
        assertEquals(OtherUserInfoActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        view(detail, "btn_more_reply").performClick();
        Intent more = shadowOf(detail).getNextStartedActivity();
        // The intent the more-replies button started is used as is to build the full reply list.
        ThreadReplyListActivity all = Robolectric.buildActivity(ThreadReplyListActivity.class, more).setup().get();
        PTRListView allReplies = view(all, "list_view");
        // The reply list is also a PTRListView, so threadCount counts its replies, and all five
        // arrive.
        waitUntil(() -> threadCount(allReplies) == 5);
    }

    @Test
    public void aThreadWithoutTitleOrPortraitStillShows() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class).putExtra("thread_id", "3");
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        // The server's answer is overridden by a hand-built one with no title and an empty image,
        // handed straight to onAsyncTaskFinish under the "detail" key.
        detail.onAsyncTaskFinish("detail", TestSupport.answer("{\"ret\":\"0\",\"discusscontent\":{\"text\":\"正文\","
                + "\"author\":{\"uid\":\"3\",\"nickname\":\"无名\",\"image\":\"\"}}}", DiscussContentResponse.class));
        // With no title, only the label "标题: " remains.
        assertEquals("标题: ", ((TextView) view(detail, "text_title")).getText().toString());
        assertEquals("楼主: 无名", ((TextView) view(detail, "text_author")).getText().toString());
    }

    @Test
    public void postedThreadShowsInTheForumOnReturn() throws Exception {
        signInAsReader();
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
        PTRListView list = view(forum, "list_view");
        waitUntil(() -> threadCount(list) > 0);
        ListLayout actions = view(forum, "layout_actions");
        // The first child of the action row asks for AddThreadActivity with a result.
        actions.getChildAt(0).performClick();
        Intent request = shadowOf(forum).getNextStartedActivity();
        assertEquals(AddThreadActivity.class.getName(), request.getComponent().getClassName());

        AddThreadActivity add = Robolectric.buildActivity(AddThreadActivity.class, request).setup().get();
        ((EditText) view(add, "editor_title")).setText("周末读书会");
        // 拷贝书架 appends the picked shelf books to the text
        ((ListLayout) view(add, "layout_actions")).getChildAt(0).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(SelectBookShelfActivity.class.getName(), pick.getComponent().getClassName());
        ShelfBook picked = new ShelfBook();
        picked.setTitle("青石巷");
        picked.setAuthor("林一");
        ArrayList<ShelfBook> books = new ArrayList<ShelfBook>(Collections.singletonList(picked));
        // The picker's result is supplied here: one shelf book under "book_list".
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("book_list", books));
        EditText text = view(add, "editor_content");
        // Each picked book becomes "《title》作者:author" and a newline, for example "《青石巷》作者:林一\n".
        assertEquals("《青石巷》作者:林一\n", text.getText().toString());
        view(add, "btn_submit").performClick();
        // The post goes out asynchronously. On success the screen shows a toast and finishes with
        // RESULT_OK.
        waitUntil(add::isFinishing);
        assertEquals("发表新帖成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Passing RESULT_OK back to the forum makes it reload, with the new thread first.
        shadowOf(forum).receiveResult(request, Activity.RESULT_OK, null);
        waitUntil(() -> threadCount(list) > 0 && "周末读书会".equals(thread(list, 0).getTitle()));
    }

    @Test
    public void emptyTitleIsRefused() {
        // Started with no extras and while signed out.
        AddThreadActivity add = Robolectric.buildActivity(AddThreadActivity.class).setup().get();
        ((EditText) view(add, "editor_content")).setText("没有标题");
        // signed out, posting goes to sign in first
        view(add, "btn_submit").performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        signInAsReader();
        // Once signed in, submitting checks the fields, refuses the missing title with a toast and
        // keeps the screen open.
        view(add, "btn_submit").performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void replyShowsUnderTheThread() throws Exception {
        signInAsReader();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class).putExtra("thread_id", "3");
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        TextView content = view(detail, "text_content");
        // The body must be loaded before the reply button is used.
        waitUntil(() -> content.length() > 0);
        view(detail, "btn_add_reply").performClick();
        Intent request = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddReplyForThreadActivity.class.getName(), request.getComponent().getClassName());

        AddReplyForThreadActivity reply = Robolectric.buildActivity(AddReplyForThreadActivity.class, request).setup().get();
        ((EditText) view(reply, "editor_content")).setText("加油，期待更新");
        view(reply, "btn_submit").performClick();
        waitUntil(reply::isFinishing);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());

        // After the reply result the detail reloads its replies, with the new one first.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, null);
        ListLayout replies = view(detail, "list_reply");
        waitUntil(() -> replies.getChildCount() > 0);
        assertEquals("加油，期待更新", ((TextView) replies.getChildAt(0)
                .findViewById(ResourceUtil.getId(detail, "text_content"))).getText().toString());
    }
}
