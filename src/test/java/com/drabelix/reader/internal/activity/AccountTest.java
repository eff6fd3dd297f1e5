/*
 * Exercises sign-up, sign-in, profile editing, following, book-list editing, sign-out and the
 * about screen. Each test builds real activities with Robolectric, clicks their views, and feeds
 * them the intents and results that the shadows record. Every test gets its own LocalServer from
 * the freshServer rule, so what one test writes is gone for the next. Tests that need a user first
 * store the reader user with signInAsReader. Server replies are awaited with waitUntil, which
 * keeps running the main looper until a condition holds.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.text;
import static com.drabelix.reader.internal.TestSupport.signInAsReader;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.adapter.BookListAdapter;
import com.drabelix.reader.internal.adapter.UserListAdapter;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.drabelix.reader.internal.json.entity.UserInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs through the real screens, answered by the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit runs this rule around each test, starting a server that the app uses as its proxy and
     * stopping it afterwards.
     */
    @Rule
    public final ExternalResource server = TestSupport.freshServer();
    /**
     * The UserInfo and AppHelper calls in the asserts read the stored user through this
     * application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setText fills the field directly, without key events; the screens read it when a button is
     * clicked.
     */
    private static void type(android.app.Activity activity, String id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    /**
     * The cast assumes the list's adapter is a HeaderViewListAdapter, as a ListView with headers
     * or footers wraps its adapter in one. The cast to T is unchecked, so a wrong target type
     * fails only at the caller's assignment.
     */
    private static <T> T wrapped(PTRListView list) {
        return (T) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Walks the whole account path on one TabHostActivity: opens sign-in from the user tab, goes
     * to sign-up and back with the back key, registers, signs out by clearing the stored user,
     * signs in again, and checks that the uid matches the one from sign-up.
     */
    @Test
    public void signUpThenSignInStoresTheUser() throws Exception {
        ActivityController<TabHostActivity> controller = Robolectric.buildActivity(TabHostActivity.class).setup();
        TabHostActivity tabs = controller.get();
        view(tabs, "tab_user").performClick();
        // A click may post work to the main looper, and idle runs that work before the next view
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // signed out, the user tab offers sign in
        view(tabs, "layout_sign_in").performClick();
        // The tab only records the started intent, so the sign screen is built from it and
        // receives the same extras.
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        view(sign, "btn_sign_up").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // back on sign up returns to sign in
        sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view(sign, "btn_sign_in"));
        view(sign, "btn_sign_up").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(sign, "editor_username", "tester");
        type(sign, "editor_password", "secret1");
        type(sign, "editor_nickname", "测试员");
        view(sign, "btn_sign_up").performClick();
        // The request goes to the local server, so the test polls until the screen finishes
        // instead of asserting at once.
        waitUntil(sign::isFinishing);
        UserInfo user = UserInfo.readFromLocal(context);
        assertEquals("测试员", user.getNickname());
        // The password is readable from UserInfo, but the next line requires that it never appear
        // as plain text in the stored preference string.
        assertEquals("secret1", user.getPassword());
        assertFalse(context.getSharedPreferences("pref_local", 0).getString("user_info", "").contains("secret1"));
        String uid = user.getUid();

        // Clearing and writing back the stored user signs out without any screen, so the next
        // SignActivity starts signed out.
        user.clear().writeIntoLocal(context);
        SignActivity signIn = Robolectric.buildActivity(SignActivity.class).setup().get();
        type(signIn, "editor_username", "tester");
        type(signIn, "editor_password", "secret1");
        view(signIn, "btn_sign_in").performClick();
        waitUntil(signIn::isFinishing);
        assertTrue(AppHelper.isSignedIn(context));
        assertEquals(uid, UserInfo.readFromLocal(context).getUid());

        // The test relies on this pause and resume of the same activity to make the user tab show
        // the signed-in nickname.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("测试员", text(tabs, "text_username"));
        view(tabs, "layout_user").performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        view(tabs, "layout_history").performClick();
        assertEquals(BookHistoryActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        view(tabs, "layout_about").performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        // the tab's switches turn off what TabHostActivity reads: the update check and the download at exit
        view(tabs, "check_auto_update").performClick();
        assertFalse(AppHelper.isAutoUpdateEnabled(context));
        view(tabs, "check_auto_download").performClick();
        assertFalse(AppHelper.isAutoDownloadEnabled(context));
    }

    /**
     * An empty form is answered at once with a toast; a wrong password is answered with a message
     * from the server. After both, the screen stays open and nobody is signed in.
     */
    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        view(sign, "btn_sign_in").performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(sign, "editor_username", "reader");
        type(sign, "editor_password", "wrong");
        view(sign, "btn_sign_in").performClick();
        // ShadowToast keeps the latest toast's text, so the wait ends when the server's message
        // replaces the earlier empty-username toast.
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sign.isFinishing());
        assertFalse(AppHelper.isSignedIn(context));
    }

    /**
     * Edits the signed-in reader's nickname and portrait through SignActivity in its modify mode,
     * then checks the stored user and what the server sends back afterwards.
     */
    @Test
    public void profileEditChangesTheNickname() throws Exception {
        signInAsReader();
        Intent intent = new Intent(context, SignActivity.class).putExtra("todo", "todo_modify_user_info");
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        assertEquals("书虫小明", text(sign, "editor_nickname"));
        type(sign, "editor_nickname", "小明同学");

        // a portrait picked from the gallery goes through the crop screen
        view(sign, "image_portrait").performClick();
        // The picker intent is kept because receiveResult needs it as the request it answers.
        Intent pick = shadowOf(sign).getNextStartedActivity();
        File picked = new File(context.getCacheDir(), "picked.png");
        // A 300 by 200 PNG is written to the cache dir and returned as the picked image through
        // its file URI.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(sign).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Answering the pick is expected to start the crop screen, which is read here as the sign
        // screen's next started activity.
        Intent crop = shadowOf(sign).getNextStartedActivity();
        MyCropImageActivity cropper = Robolectric.buildActivity(MyCropImageActivity.class, crop).setup().get();
        ((ListLayout) view(cropper, "layout_actions")).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop screen's result intent is passed back unchanged to the sign screen, for use
        // when the form is submitted.
        shadowOf(sign).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        view(sign, "btn_submit").performClick();
        waitUntil(sign::isFinishing);
        assertEquals("小明同学", UserInfo.readFromLocal(context).getNickname());
        // Right after submitting, the stored image is still a local file URI; the profile refresh
        // below replaces it with the server's address.
        assertTrue(UserInfo.readFromLocal(context).getImage().startsWith("file:"));

        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // the profile refreshes from the server (the fans count comes only from there), which has the new name too
        waitUntil(() -> "2".equals(text(profile, "text_view_fans")));
        assertEquals("小明同学", text(profile, "text_username"));
        // the server keeps the uploaded portrait and serves it
        assertTrue(UserInfo.readFromLocal(context).getImage().startsWith("http://img.reader.example/avatar/upload-1"));
    }

    /**
     * Follows user 3 from that user's profile and checks that the counts open user 3's lists. It
     * then unfollows from the reader's own follow list and checks that a freshly loaded list no
     * longer has user 3.
     */
    @Test
    public void followThenUnfollowChangesStateAndLists() throws Exception {
        signInAsReader();
        Intent other = new Intent(context, OtherUserInfoActivity.class).putExtra("ouid", "3");
        OtherUserInfoActivity profile = Robolectric.buildActivity(OtherUserInfoActivity.class, other).setup().get();
        TextView follow = view(profile, "text_view_follow");
        // the profile (ktuserinfo) brings the follow state
        waitUntil(() -> follow.getVisibility() == View.VISIBLE && follow.getText().length() > 0);
        assertEquals("加关注", follow.getText().toString());
        follow.performClick();
        // The label changes only after the server answers, so the test waits for the followed
        // label.
        waitUntil(() -> "已关注".equals(follow.getText().toString()));
        // the counts open that user's lists
        view(profile, "layout_fans").performClick();
        Intent fans = shadowOf(profile).getNextStartedActivity();
        assertEquals("mode_fans", fans.getStringExtra("mode"));
        assertEquals("3", fans.getStringExtra("ouid"));

        Intent mine = new Intent(context, UserFollowListActivity.class).putExtra("mode", "mode_attention");
        UserFollowListActivity list = Robolectric.buildActivity(UserFollowListActivity.class, mine).setup().get();
        PTRListView listView = view(list, "list_view");
        UserListAdapter adapter = wrapped(listView);
        waitUntil(() -> adapter.getCount() == 2);
        // The row holding user 3 is looked up, so the test does not depend on the order in which
        // the two users arrive.
        int row = "3".equals(adapter.getItem(0).getUid()) ? 0 : 1;
        assertEquals("3", adapter.getItem(row).getUid());
        // The position adds the header count because rows come after the headers; the started
        // intent must carry user 3's uid.
        listView.performItemClick(null, listView.getHeaderViewsCount() + row, 0);
        assertEquals("3", shadowOf(list).getNextStartedActivity().getStringExtra("ouid"));
        // A row view is made straight from the adapter to reach its follow button; the click
        // should set the item's isattention to 0.
        View rowView = adapter.getView(row, null, listView);
        rowView.findViewById(ResourceUtil.getId(list, "text_view_follow")).performClick();
        waitUntil(() -> "0".equals(adapter.getItem(row).getIsattention()));

        // A second screen loads the list again from the same server, so only user 2 is left once
        // user 3 has been unfollowed.
        UserFollowListActivity again = Robolectric.buildActivity(UserFollowListActivity.class, mine).setup().get();
        UserListAdapter after = wrapped((PTRListView) view(again, "list_view"));
        waitUntil(() -> after.getCount() == 1);
        assertEquals("2", after.getItem(0).getUid());
    }

    /**
     * Opens user 1's fans list while signed out: the follow click must lead to sign-in, and after
     * signing in the same button must follow as the reader.
     */
    @Test
    public void followingFromAListAfterSigningInThereFollowsAsTheSignedInUser() throws Exception {
        Intent fans = new Intent(context, UserFollowListActivity.class).putExtra("mode", "mode_fans").putExtra("ouid", "1");
        UserFollowListActivity list = Robolectric.buildActivity(UserFollowListActivity.class, fans).setup().get();
        PTRListView listView = view(list, "list_view");
        UserListAdapter adapter = wrapped(listView);
        waitUntil(() -> adapter.getCount() == 2);
        int row = "3".equals(adapter.getItem(0).getUid()) ? 0 : 1;
        // The same button view is clicked both times, so its handler has to read the signed-in
        // state at click time, not when the row was made.
        View follow = adapter.getView(row, null, listView).findViewById(ResourceUtil.getId(list, "text_view_follow"));
        follow.performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        signInAsReader();
        follow.performClick();
        waitUntil(() -> "1".equals(adapter.getItem(row).getIsattention()));
    }

    /**
     * Opens a user's book list and checks that a row opens that book's detail screen. It then uses
     * the action row to enter edit mode, select the first row and delete it.
     */
    @Test
    public void bookListRowIsRemovedInEditMode() throws Exception {
        signInAsReader();
        Intent intent = new Intent(context, UserBookListActivity.class).putExtra("uid", "1");
        UserBookListActivity books = Robolectric.buildActivity(UserBookListActivity.class, intent).setup().get();
        PTRListView listView = view(books, "list_view");
        BookListAdapter adapter = wrapped(listView);
        waitUntil(() -> adapter.getCount() == 2);
        listView.performItemClick(null, listView.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(books).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The adapter's item wraps the server's entry in its item field, and that entry's book id
        // must match the one handed to the detail screen.
        assertEquals(((UserBookListItem) adapter.getItem(0).item).getBookid(), ((StoreBook) detail.getParcelableExtra("store_book")).getBookid());
        ListLayout actions = view(books, "layout_actions");
        actions.getChildAt(0).performClick();
        assertTrue(adapter.isEditMode());
        // In edit mode the same click selects the row instead of starting a screen.
        listView.performItemClick(null, listView.getHeaderViewsCount(), 0);
        assertTrue(adapter.getItem(0).isSelected);
        ((ListLayout) view(books, "layout_actions")).getChildAt(0).performClick();
        // The first action now deletes the selection, and the wait covers the round trip until the
        // row count drops to 1.
        waitUntil(() -> adapter.getCount() == 1);
    }

    /**
     * Finds a profile row by the text of its text_left label and fails the test when no row has
     * that title, so a renamed row gives a clear error.
     */
    private static View row(UserInfoActivity profile, String title) {
        ListLayout rows = view(profile, "list_layout_one");
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView left = (TextView) rows.getChildAt(i).findViewById(ResourceUtil.getId(profile, "text_left"));
            if (left != null && title.equals(left.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Checks that the profile's counts and rows open the right screens with the right extras, then
     * signs out through the confirmation dialog.
     */
    @Test
    public void signOutClearsTheUser() throws Exception {
        signInAsReader();
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // the counts open the own lists, 修改个人资料 the editor
        view(profile, "layout_fans").performClick();
        assertEquals("mode_fans", shadowOf(profile).getNextStartedActivity().getStringExtra("mode"));
        view(profile, "layout_book_list").performClick();
        assertEquals("1", shadowOf(profile).getNextStartedActivity().getStringExtra("uid"));
        row(profile, "修改个人资料").performClick();
        assertEquals("todo_modify_user_info", shadowOf(profile).getNextStartedActivity().getStringExtra("todo"));

        row(profile, "注销").performClick();
        // getLatestDialog returns the dialog that the sign-out row showed; clicking its btn_left
        // is expected to finish the profile and clear the user.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        prompt.findViewById(ResourceUtil.getId(profile, "btn_left")).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(AppHelper.isSignedIn(context));
    }

    /**
     * Checks that the version check shows a dialog with a message, that a link in the text copies
     * a number after the prompt is confirmed, and that the site link opens WebActivity.
     */
    @Test
    public void aboutCheckOffersTheNewerVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        view(about, "layout_check_new_version").performClick();
        // The activity's own dialog field is read, and the wait runs the looper until the server's
        // reply has shown it.
        waitUntil(() -> about.dialog != null && about.dialog.isShowing());
        TextView msg = (TextView) about.dialog.findViewById(ResourceUtil.getId(about, "text_msg"));
        assertTrue(msg.getText().length() > 0);

        // a QQ group is copied after the prompt
        TextView qq = view(about, "text_qq");
        ((Spanned) qq.getText()).getSpans(0, qq.length(), ClickableSpan.class)[0].onClick(qq);
        about.dialog.findViewById(ResourceUtil.getId(about, "btn_left")).performClick();
        assertEquals("10000001", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // the site link opens in the in-app browser
        view(about, "text_host").performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://www.reader.example", site.getStringExtra("url"));
    }
}
