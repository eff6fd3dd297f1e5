/*
 * Tests the search results screen against TestSupport's server, which is started before every
 * test. Two helpers launch the screen: search sets key_search and search_type "0", and fuzzySearch
 * sets is_fuzzy and waits for the first results. The tests read the activity's storeBooks list,
 * adapter and listView fields directly. They cover merging results from both sources, opening a
 * book's detail, loading the next page on scroll, switching off load-more when a new one-page
 * result arrives, the prompt to search fuzzily after an empty exact search, and showing the
 * server's refusal message.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static com.drabelix.reader.internal.TestSupport.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.SearchBookListResponse;
import com.drabelix.reader.internal.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookSearchResultActivityTest {
	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
	}

	private static BookSearchResultActivity search(String keyword) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookSearchResultActivity.class);
		intent.putExtra("key_search", keyword);
		intent.putExtra("search_type", "0");
		// The helper returns immediately after setup, so callers wait for results or a dialog
		// themselves.
		return Robolectric.buildActivity(BookSearchResultActivity.class, intent).setup().get();
	}

	/** The fuzzy search of the keyword, once its first results show. */
	private static BookSearchResultActivity fuzzySearch(String keyword) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookSearchResultActivity.class);
		intent.putExtra("key_search", keyword);
		intent.putExtra("is_fuzzy", true);
		final BookSearchResultActivity activity = Robolectric.buildActivity(BookSearchResultActivity.class, intent).setup().get();
		// The helper waits until at least one row is in the adapter, so callers always see a
		// loaded first page.
		waitUntil(() -> activity.adapter.getCount() > 0);
		return activity;
	}

	private static List<String> titles(BookSearchResultActivity activity) {
		List<String> titles = new ArrayList<String>();
		// Titles come from the backing storeBooks list, not the row views, so the order checked is
		// the data's order.
		for (StoreBook book : activity.storeBooks) {
			titles.add(book.getTitle());
		}
		return titles;
	}

	@Test
	public void theMatchingBooksOfEverySourceAreListedAndATapOpensTheDetail() throws Exception {
		final BookSearchResultActivity activity = search("韩九");
		waitUntil(() -> activity.adapter.getCount() > 0);
		// the sougou source's book first, then the server's; both by that author
		assertEquals("[剑歌行, 刀客与酒]", titles(activity).toString());

		ListView list = (ListView) view(activity, "list_view");
		// The row at position 1 is expected to hold the server's book, with bookid 1003, which
		// reaches the detail screen as the "store_book" parcelable.
		clickRow(list, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		StoreBook book = detail.getParcelableExtra("store_book");
		assertEquals("1003", book.getBookid());
	}

	@Test
	@Config(qualifiers = "h300dp") // the end of the first page stays out of sight until scrolled to
	public void scrollingToTheEndLoadsTheNextSougouPage() throws Exception {
		final BookSearchResultActivity activity = fuzzySearch("林");
		// the sougou source holds five books for it, four a page
		assertTrue(titles(activity).contains("灯下书"));
		assertFalse(titles(activity).contains("渡口"));

		// Selecting the last position scrolls the list to its end, which must request page two.
		// With four books a page, the fifth book, "渡口", only arrives there.
		activity.listView.setSelection(activity.listView.getCount() - 1);
		waitUntil(() -> titles(activity).contains("渡口"));
	}

	/** Load-more shows as the list's footer holding its view. */
	private static boolean offersMore(BookSearchResultActivity activity) {
		ListView list = activity.listView;
		// The last adapter position is taken to be the footer. It has child views only while
		// load-more is offered.
		return ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildCount() > 0;
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void aNewSearchOfOnePageTurnsOffTheEarlierSearchsLoadMore() throws Exception {
		BookSearchResultActivity activity = fuzzySearch("林");
		assertTrue(offersMore(activity));
		// The static result handler is called directly with a parsed one-book response, as if a
		// new search had answered. It must replace the earlier rows and, with a single page,
		// remove the load-more footer.
		BookSearchResultActivity.onSearchResult(activity, TestSupport.answer("{\"ret\":\"0\",\"searchbooklistinfo\":"
				+ "[{\"bookid\":\"1001\",\"title\":\"星河旅人\"}]}", SearchBookListResponse.class), null, null);
		assertEquals("[星河旅人]", titles(activity).toString());
		assertFalse(offersMore(activity));
	}

	@Test
	public void whenExactModeFindsNothingTheFuzzyPromptSearchesAgain() throws Exception {
		final BookSearchResultActivity activity = search("刀客");
		// An exact search for "刀客" finds nothing, so the test waits for the prompt dialog instead
		// of for rows.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(0, activity.adapter.getCount());
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The prompt's left button must rerun the search fuzzily, and that run finds "刀客与酒".
		prompt.findViewById(ResourceUtil.getId(activity, "btn_left")).performClick();
		waitUntil(() -> activity.adapter.getCount() > 0);
		assertTrue(titles(activity).contains("刀客与酒"));
	}

	@Test
	public void aRefusedKeywordShowsTheServersMessage() throws Exception {
		final BookSearchResultActivity activity = search("违禁小说");
		// The test waits for any toast at all, then checks that it carries the server's refusal
		// text and that no rows were added.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("搜索内容含有不允许的词语", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.adapter.getCount());
	}
}
