/*
 * Robolectric tests for the book detail screen and the screens it leads to, each run against a
 * local server that the rule provides per test. Most tests build the activity through open, which
 * waits for the asynchronous detail load. They then click a view found by its resource name and
 * check the next started intent, the shown text or a toast. Results of child screens are fed back
 * by hand, so the order is: click, take the started intent, build the child from it, then deliver
 * its result with receiveResult. Shelf, download and history state live in the app's shared cache
 * and task manager.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.text;
import static com.drabelix.reader.internal.TestSupport.signInAsReader;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static com.drabelix.reader.internal.TestSupport.clickRow;
import static com.drabelix.reader.internal.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.component.DownloadBooksService;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.BookDetailResponse;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookSearchUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import zspace.plus.reader.db.ChapterTable;

/** The detail screen of a store book the local server holds ("星河旅人", 1001, five reviews). */
@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {
	/**
	 * An ExternalResource from TestSupport; JUnit runs its before and after hooks around every
	 * test in this class.
	 */
	@Rule
	public final ExternalResource server = TestSupport.freshServer();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a store book with only id, title and server tag set. A null tag is used for books the
	 * local server holds, while a tag names another source, as the foreign-book test shows.
	 */
	private static StoreBook book(String bookid, String title, String servertag) {
		StoreBook book = new StoreBook();
		book.setBookid(bookid);
		book.setTitle(title);
		book.setServertag(servertag);
		return book;
	}

	/** The detail screen of the book, once its detail (and for 1001 its reviews) has loaded. */
	private BookDetailActivity open(StoreBook book) throws Exception {
		Intent intent = new Intent(app, BookDetailActivity.class);
		intent.putExtra("store_book", book);
		final BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
		// The test takes the last-chapter button turning visible as the sign that the asynchronous
		// detail has arrived and filled the screen.
		waitUntil(() -> activity.lastChapterButton.getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void theServerDetailShowsWithRelatedBooksAndReviews() throws Exception {
		final BookDetailActivity activity = open(book("1001", "星河旅人", null));
		// Reviews fill list_comment after the detail itself, so the test waits for them separately
		// before checking both.
		waitUntil(() -> ((ListLayout) view(activity, "list_comment")).getChildCount() > 0);

		assertEquals("林子墨", text(activity, "text_author"));
		// Views keep their full figure here (12800) even though it is above ten thousand, unlike
		// the like count in the next test.
		assertEquals("人气: 12800", text(activity, "text_totalviews"));
		assertEquals("状态: 连载中", text(activity, "text_finishflag"));
		assertEquals("点赞 120", text(activity, "text_like"));
		assertEquals("扔鸡蛋 3", text(activity, "text_dislike"));
		assertEquals("共5条", text(activity, "text_comment_count"));
		assertTrue(text(activity, "text_description").startsWith("货运飞船"));
		assertEquals(View.VISIBLE, view(activity, "layout_recommend").getVisibility());
		assertTrue(((ListLayout) view(activity, "list_recommend")).getChildCount() > 0);
		assertEquals(View.VISIBLE, view(activity, "layout_more_comment").getVisibility());
	}

	@Test
	public void countsOverTenThousandShowInWholeWan() throws Exception {
		BookDetailActivity activity = open(book("1002", "青石巷", null));
		// Book 1002's likes are above ten thousand and show in whole wan as "2万", while its 8
		// dislikes stay a plain number.
		assertEquals("点赞 2万", text(activity, "text_like"));
		assertEquals("扔鸡蛋 8", text(activity, "text_dislike"));
	}

	@Test
	public void aDetailLoadedAgainWithABlankUpdateTimeShowsAndKeepsOneAd() throws Exception {
		BookDetailActivity activity = open(book("1001", "星河旅人", null));
		// Feeds a second detail answer straight into the task callback, as if the detail load had
		// finished again. Its empty update time must not break the last-chapter label, and the ad
		// container must still hold one child rather than two.
		activity.onAsyncTaskFinish("detail", TestSupport.answer("{\"ret\":\"0\",\"author\":\"林子墨\","
				+ "\"lastupdateinfo\":{\"updatetime\":\"\",\"chapterid\":\"2\",\"chaptertitle\":\"第二章\"}}", BookDetailResponse.class));
		assertEquals("第二章", activity.lastChapterButton.getText().toString());
		assertEquals(1, ((ViewGroup) view(activity, "layout_ads_container")).getChildCount());
	}

	@Test
	public void foreignBooksShowTheirSourceCatalogAndAFailedBaiduLoadOffersASearch() throws Exception {
		// a sougou book as the search finds it (with its md)
		StoreBook sougou = BookConverter.fromSouGouBooks(BookSearchUtil.searchSouGou("雾城夜话", 1).getList()).get(0);
		// The search result is converted to a store book first, so the detail screen gets the same
		// fields a search would hand it.
		BookDetailActivity activity = open(sougou);
		assertEquals("沈青", text(activity, "text_author"));
		// For this source the test expects the last chapter id to equal the number of chapters in
		// the loaded catalog, and the options row to be hidden.
		assertEquals(activity.catalog.getChapterList().size(), Integer.parseInt(activity.lastChapterId));
		assertEquals(View.GONE, view(activity, "layout_options").getVisibility());

		activity = open(book("b01", "云海仙途", "baidu"));
		// For a book under this tag the star line starts with the keywords label.
		assertTrue(text(activity, "text_star").startsWith("关键字: "));
		// a luoqiu book as the search finds it, its finish state in words
		StoreBook luoqiu = null;
		// Keeps the last search result with the matching tag; if none matches, luoqiu stays null
		// and opening it fails the test.
		for (StoreBook found : BookSearchUtil.search("机关城")) if ("luoqiu".equals(found.getServertag())) luoqiu = found;
		activity = open(luoqiu);
		assertEquals(activity.catalog.getChapterList().size(),
				Integer.parseInt(activity.lastChapterId));
		// This source shows its finish state in the text_totalviews view, where the local books
		// show their views.
		assertEquals("状态: 连载中", text(activity, "text_totalviews"));

		Intent intent = new Intent(app, BookDetailActivity.class);
		intent.putExtra("store_book", book("nope", "不存在的书", "baidu"));
		// open would wait on the last-chapter button, so the screen is built directly here and the
		// test waits for the dialog raised by the failed load.
		final BookDetailActivity failed = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		// The dialog's left button turns the failed load into a search for the book's title.
		ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId(failed, "btn_left")).performClick();
		Intent search = shadowOf(failed).getNextStartedActivity();
		assertEquals(BookSearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("不存在的书", search.getStringExtra("key_search"));
	}

	@Test
	public void readOpensTheReaderOnline() throws Exception {
		BookDetailActivity activity = open(book("1001", "星河旅人", null));
		view(activity, "btn_book_read").performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
		// The reader gets the "from_book_online" marker and the store book itself, the same extras
		// the reader tests use for a book not yet on the shelf.
		assertEquals("from_book_online", reader.getStringExtra("from"));
		assertEquals("1001", ((StoreBook) reader.getParcelableExtra("store_book")).getBookid());
	}

	@Test
	public void theNewestChapterAndTheChapterPickedInTheCatalogOpenTheReaderThere() throws Exception {
		BookDetailActivity activity = open(book("1001", "星河旅人", null));
		view(activity, "btn_last_chapter").performClick();
		Intent newest = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookReaderActivity.class.getName(), newest.getComponent().getClassName());
		// The newest-chapter button passes lastChapterId as the reader's chapter_id.
		assertEquals(activity.lastChapterId, newest.getStringExtra("chapter_id"));

		view(activity, "btn_catalog").performClick();
		Intent catalogIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookCatalogActivity.class.getName(), catalogIntent.getComponent().getClassName());
		// The catalog is built from the very intent the detail screen started, so it gets exactly
		// the extras the detail screen put in.
		BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, catalogIntent).setup().get();
		final ListView chapters = (ListView) view(catalog, "list_view");
		// Chapters load asynchronously; at least two rows must be present before row 1 can be
		// clicked.
		waitUntil(() -> rows(chapters) > 1);
		clickRow(chapters, 1);
		// Picking row 1 finishes the catalog with result code 4001 and a result intent naming the
		// chosen chapter.
		assertEquals(4001, shadowOf(catalog).getResultCode());

		// receiveResult delivers onActivityResult with the original request intent, so the detail
		// screen treats it as the answer to its catalog request and opens the reader at chapter
		// "2".
		shadowOf(activity).receiveResult(catalogIntent, 4001, shadowOf(catalog).getResultIntent());
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("2", reader.getStringExtra("chapter_id"));
	}

	@Test
	public void shareOffersTheShareText() throws Exception {
		BookDetailActivity activity = open(book("1001", "星河旅人", null));
		view(activity, "text_share").performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share goes out as a chooser; the wrapped intent carries the share_content string as
		// its text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(ResourceUtil.getStringId(activity, "share_content")),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aRelatedBookOpensItsDetail() throws Exception {
		BookDetailActivity activity = open(book("1001", "星河旅人", null));
		ListLayout related = (ListLayout) view(activity, "list_recommend");
		related.getChildAt(0).performClick();
		StoreBook book = shadowOf(activity).getNextStartedActivity().getParcelableExtra("store_book");
		// Row order in list_recommend follows relatedBooks, so the first row opens the first
		// related book.
		assertEquals(activity.relatedBooks.get(0).getBookid(), book.getBookid());
	}

	@Test
	public void addingToTheOwnBookListSignsInFirst() throws Exception {
		BookDetailActivity activity = open(book("1002", "青石巷", null));
		view(activity, "text_add_book_list").performClick();
		Intent sign = shadowOf(activity).getNextStartedActivity();
		// Signed out, adding to the book list first opens the sign-in screen.
		assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());

		signInAsReader();
		// After signing in, returning RESULT_OK lets the screen carry on with the add, which ends
		// in the success toast.
		shadowOf(activity).receiveResult(sign, Activity.RESULT_OK, null);
		waitUntil(() -> "加入书单成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theShelfButtonAddsWithItsCatalogAndRemoves() throws Exception {
		BookDetailActivity activity = open(book("1002", "青石巷", null));
		// The shelf is the app-wide cache instance, so it sees what the activity wrote.
		final BookCatalogCache shelf = BookCatalogCache.getInstance(app);
		view(activity, "btn_book_favorite").performClick();
		assertTrue(shelf.containsBook("1002"));
		assertEquals("移出书架", text(activity, "btn_book_favorite"));
		assertEquals("已加入书架", ShadowToast.getTextOfLatestToast());
		// ShelfAddTask stores the catalog with the shelf book
		waitUntil(() -> shelf.getCatalogContent("1002") != null && shelf.getCatalogContent("1002").contains("chapterid"));

		// A second tap undoes the first: the book leaves the shelf and the button label and toast
		// switch back.
		view(activity, "btn_book_favorite").performClick();
		assertFalse(shelf.containsBook("1002"));
		assertEquals("加入书架", text(activity, "btn_book_favorite"));
		assertEquals("已移出书架", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWholeBookDownloadStoresEveryChapter() throws Exception {
		final BookDetailActivity activity = open(book("1003", "刀客与酒", null));
		view(activity, "btn_book_download").performClick();
		// The download puts the book on the shelf at once, so the favorite button already offers
		// removal.
		assertTrue(BookCatalogCache.getInstance(app).containsBook("1003"));
		assertEquals("移出书架", text(activity, "btn_book_favorite"));

		// Exactly one download task is queued for the book; the test waits for it to finish before
		// checking stored chapters.
		final List<DownloadBookTask> tasks = AppHolder.getInstance(app).getTaskManager().getTasks(DownloadBookTask.TYPE);
		assertEquals(1, tasks.size());
		waitUntil(() -> tasks.get(0).isFinished());

		ChapterTable table = ChapterTable.from(app, BookHelper.getBookDownloadDir(app), BookHelper.getBookDownloadName("1003"));
		int chapters = Integer.parseInt(activity.lastChapterId);
		// Every chapter id from 1 up to lastChapterId must have non-empty stored content in the
		// book's chapter table.
		for (int i = 1; i <= chapters; i++) {
			assertFalse("chapter " + i, table.queryContent(String.valueOf(i)).isEmpty());
		}
		table.close();
	}

	@Test
	public void aSecondDownloadTapWhileTheFirstIsUnfinishedSaysSo() throws Exception {
		BookDetailActivity activity = open(book("1004", "月下长歌", null));
		// no server any more: the download can't complete, so it stays unfinished
		System.setProperty("http.proxyPort", "1");
		view(activity, "btn_book_download").performClick();
		view(activity, "btn_book_download").performClick();
		// The second tap comes while the first download cannot finish, and it answers with the
		// "正在下载" toast.
		assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void booksLeftDownloadingAreDownloadedByTheService() throws Exception {
		StoreBook book = book("1005", "山海异闻录", null);
		// The book is put on the shelf before the service runs, and it is handed to the service in
		// the "book_list" extra.
		BookCatalogCache.getInstance(app).addShelfBook(ShelfBook.fromStoreBook(book));
		ArrayList<ShelfBook> books = new ArrayList<ShelfBook>();
		books.add(ShelfBook.fromStoreBook(book));
		Intent intent = new Intent(app, DownloadBooksService.class);
		intent.putParcelableArrayListExtra("book_list", books);
		final DownloadBooksService service = Robolectric.buildService(DownloadBooksService.class, intent).create().get();
		// create() does not deliver the intent, so onStartCommand is called by hand with start id
		// 1.
		service.onStartCommand(intent, 0, 1);
		// The test polls until the service calls stopSelf, then checks that the task finished and
		// chapter 1 was stored.
		waitUntil(() -> shadowOf(service).isStoppedBySelf());

		List<DownloadBookTask> tasks = AppHolder.getInstance(app).getTaskManager().getTasks(DownloadBookTask.TYPE);
		assertTrue(tasks.get(0).isFinished());
		ChapterTable table = ChapterTable.from(app, BookHelper.getBookDownloadDir(app), BookHelper.getBookDownloadName("1005"));
		assertFalse(table.queryContent("1").isEmpty());
		table.close();
	}

	@Test
	public void aLikeRaisesTheCountOnceSignedIn() throws Exception {
		final BookDetailActivity signedOut = open(book("1001", "星河旅人", null));
		view(signedOut, "text_like").performClick();
		// Signed out, a like opens the sign-in screen instead of counting.
		assertEquals(SignActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

		signInAsReader();
		// A new screen is opened after signing in, so the like is made in the signed-in state.
		final BookDetailActivity activity = open(book("1001", "星河旅人", null));
		view(activity, "text_like").performClick();
		// The count goes from 120 to 121 once the server has taken the like; the test polls for
		// the new label.
		waitUntil(() -> "点赞 121".equals(text(activity, "text_like")));
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
		// 121 likes against 3 eggs: five stars
		assertEquals(5f, activity.ratingBar.getRating(), 0f);
	}

	@Test
	public void aPostedReviewAppearsInTheLists() throws Exception {
		signInAsReader();
		final BookDetailActivity activity = open(book("1001", "星河旅人", null));
		view(activity, "btn_add_comment").performClick();
		Intent addIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddCommentForBookActivity.class.getName(), addIntent.getComponent().getClassName());

		final AddCommentForBookActivity add = Robolectric.buildActivity(AddCommentForBookActivity.class, addIntent).setup().get();
		view(add, "btn_submit").performClick();
		// An empty submit is refused with a toast and leaves the screen open.
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) view(add, "editor_content")).setText("领航员好样的");
		// The second submit posts the text asynchronously; the screen finishes with RESULT_OK once
		// the review is accepted.
		view(add, "btn_submit").performClick();
		waitUntil(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("发表评论成功", ShadowToast.getTextOfLatestToast());

		// Returning OK makes the detail screen reload its reviews: the count goes from 5 to 6 and
		// the new review heads the list.
		shadowOf(activity).receiveResult(addIntent, Activity.RESULT_OK, null);
		waitUntil(() -> "共6条".equals(text(activity, "text_comment_count")));
		ListLayout comments = (ListLayout) view(activity, "list_comment");
		assertEquals("领航员好样的", text((View) comments.getChildAt(0), "text_content"));

		// 更多评论: the paged list, headed by the loaded detail
		view(activity, "btn_more_comment").performClick();
		Intent moreIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookCommentListActivity.class.getName(), moreIntent.getComponent().getClassName());
		final BookCommentListActivity more = Robolectric.buildActivity(BookCommentListActivity.class, moreIntent).setup().get();
		final PTRListView list = (PTRListView) view(more, "list_view");
		// The first page of the paged list holds four reviews; selecting the last row asks for the
		// rest, giving all six.
		waitUntil(() -> rows(list) == 4);
		assertEquals("作者: 林子墨", text(more, "text_author"));
		assertEquals("共6条", text(more, "text_comment_count"));
		list.setSelection(list.getCount() - 1);
		waitUntil(() -> rows(list) == 6);
	}

	@Test
	public void theAuthorOpensTheSearchForTheAuthor() throws Exception {
		BookDetailActivity activity = open(book("1001", "星河旅人", null));
		view(activity, "text_author").performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookSearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("林子墨", search.getStringExtra("key_search"));
		// The author search carries search_type "1" along with the author's name as its key.
		assertEquals("1", search.getStringExtra("search_type"));
	}

	@Test
	public void theHistoryListsOpenedBooksNewestFirstAndClears() throws Exception {
		// Opening two books records both in the reading history, in that order.
		open(book("1001", "星河旅人", null));
		open(book("1004", "月下长歌", null));

		BookHistoryActivity history = Robolectric.buildActivity(BookHistoryActivity.class).setup().get();
		ListView list = (ListView) view(history, "list_view");
		assertEquals(2, list.getAdapter().getCount());
		// The book opened last is listed first.
		assertEquals("月下长歌", ((StoreBook) list.getAdapter().getItem(0)).getTitle());
		// Position 1 is the book opened first, and clicking it opens its detail again.
		list.performItemClick(null, 1, 1);
		assertEquals("1001", ((StoreBook) shadowOf(history).getNextStartedActivity().getParcelableExtra("store_book")).getBookid());

		ListLayout actions = (ListLayout) view(history, "layout_actions");
		// The first history action asks for confirmation, and the dialog's left button clears the
		// list.
		actions.getChildAt(0).performClick();
		APPromptDialog dialog = (APPromptDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(ResourceUtil.getId(history, "btn_left")).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("没有数据", text(history, "empty_text"));

		// A freshly built history screen is still empty, so the clearing was stored and not only
		// shown.
		history = Robolectric.buildActivity(BookHistoryActivity.class).setup().get();
		assertEquals("没有数据", text(history, "empty_text"));
	}
}
