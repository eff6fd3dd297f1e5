/*
 * Checks the baidu and sougou store channels against the local server. Each test starts a channel
 * activity with a "channel" extra and waits for its list. It then clicks a row through clickRow
 * and follows the started intent into the next screen. Category picks open a list of that
 * category's books, and book rows open BookDetailActivity. The server is started before every test
 * rather than once per class.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static com.drabelix.reader.internal.TestSupport.clickRow;
import static com.drabelix.reader.internal.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The baidu and sougou channels, through their activities and fragments. */
@RunWith(RobolectricTestRunner.class)
public class StoreChannelsTest {
	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
	}

	/**
	 * Extras come in name and value pairs; for example, ("channel", "channel_new") becomes one
	 * string extra.
	 */
	private static <T extends Activity> T start(Class<T> type, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void aBaiduCategoryListsItsBooks() throws Exception {
		BookBaiDuChannelActivity channel = start(BookBaiDuChannelActivity.class, "channel", "channel_category");
		final ListView categories = (ListView) view(channel, "list_view");
		waitUntil(() -> rows(categories) > 0);
		// clickRow returns the clicked row's item; here the first category's item is the string
		// "玄幻".
		assertEquals("玄幻", clickRow(categories, 0));
		Intent pick = shadowOf(channel).getNextStartedActivity();
		assertEquals(BookCategoryActivity.class.getName(), pick.getComponent().getClassName());

		BookCategoryActivity category = Robolectric.buildActivity(BookCategoryActivity.class, pick).setup().get();
		final ListView books = (ListView) view(category, "list_view");
		waitUntil(() -> rows(books) > 0);
		// This category holds exactly one book, a baidu one.
		assertEquals(1, rows(books));
		StoreBook book = (StoreBook) clickRow(books, 0);
		assertEquals("云海仙途", book.getTitle());
		assertEquals("baidu", book.getServertag());
		assertEquals(BookDetailActivity.class.getName(),
				shadowOf(category).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSougouChannelListsAndPages() throws Exception {
		BookSouGouChannelActivity channel = start(BookSouGouChannelActivity.class, "channel", "channel_new");
		final ListView list = (ListView) view(channel, "list_view");
		// Four rows means the first page has loaded; selecting the last row asks for the next
		// page.
		waitUntil(() -> rows(list) >= 4);
		list.setSelection(list.getCount() - 1);
		waitUntil(() -> rows(list) > 4);
		StoreBook book = (StoreBook) clickRow(list, 0);
		assertEquals("sougou", book.getServertag());
		// Sougou channel books carry a last chapter.
		assertTrue(book.getLastChapter() != null);
		assertEquals(BookDetailActivity.class.getName(),
				shadowOf(channel).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theBaiduRecommendedBooksOpenTheirBaiduDetail() throws Exception {
		BookBaiDuChannelActivity channel = start(BookBaiDuChannelActivity.class, "channel", "channel_recommend");
		final ListView list = (ListView) view(channel, "list_view");
		waitUntil(() -> rows(list) > 0);
		StoreBook book = (StoreBook) clickRow(list, 0);
		assertEquals("baidu", book.getServertag());
		Intent detail = shadowOf(channel).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the same book as the parcelable "store_book".
		assertEquals(book.getBookid(), ((StoreBook) detail.getParcelableExtra("store_book")).getBookid());
	}

	@Test
	public void aSougouCategoryPickListsThatCategorysBooks() throws Exception {
		BookSouGouChannelActivity channel = start(BookSouGouChannelActivity.class, "channel", "channel_category");
		final ListView categories = (ListView) view(channel, "list_view");
		waitUntil(() -> rows(categories) > 0);
		// Row 2 is "武侠". The channel then starts itself again with "channel_sub_category" to list
		// that category.
		assertEquals("武侠", clickRow(categories, 2));
		Intent pick = shadowOf(channel).getNextStartedActivity();
		assertEquals("channel_sub_category", pick.getStringExtra("channel"));

		BookSouGouChannelActivity category = Robolectric.buildActivity(BookSouGouChannelActivity.class, pick).setup().get();
		final ListView books = (ListView) view(category, "list_view");
		waitUntil(() -> rows(books) > 0);
		assertEquals(2, rows(books));
		// Adapter positions include headers, so getItem at the header count reads the first book.
		assertEquals("剑歌行", ((StoreBook) books.getAdapter().getItem(books.getHeaderViewsCount())).getTitle());
	}
}
