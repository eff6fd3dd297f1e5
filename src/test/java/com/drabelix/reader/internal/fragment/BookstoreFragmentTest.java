/*
 * Clicks each entry of the store screen inside the tab host and checks which activity the
 * resulting intent targets, plus the extras some entries carry. Every click goes through open,
 * which finds the view by its resource name and takes the next started intent from the activity's
 * shadow, so the entries are checked one at a time, in order.
 */
package com.drabelix.reader.internal.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.BookBaiDuChannelActivity;
import com.drabelix.reader.internal.activity.BookCategoryQiDianActivity;
import com.drabelix.reader.internal.activity.BookRankActivity;
import com.drabelix.reader.internal.activity.BookSearchActivity;
import com.drabelix.reader.internal.activity.BookSouGouChannelActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookstoreFragmentTest {

	/** Clicks the entry and returns the intent it started. */
	private static Intent open(TabHostActivity activity, String entry) {
		// Looks the view up by its resource name at run time; an unknown name gives no view and
		// the click fails with an error.
		activity.findViewById(ResourceUtil.getId(activity, entry)).performClick();
		// Takes the intent off the shadow's queue, so each call sees only the intent its own click
		// started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theStoreTabsEntriesOpenTheirScreens() {
		TabHostActivity activity = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		// Runs the main looper's pending tasks so that work posted during setup is done before any
		// entry is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BookSearchActivity.class.getName(), open(activity, "text_search").getComponent().getClassName());

		Intent rank = open(activity, "text_rank_4");
		assertEquals(BookRankActivity.class.getName(), rank.getComponent().getClassName());
		// The rank entry passes its list id and its title as string extras.
		assertEquals("4", rank.getStringExtra("id"));
		assertEquals("完本榜", rank.getStringExtra("title"));

		Intent baidu = open(activity, "text_baidu_category");
		assertEquals(BookBaiDuChannelActivity.class.getName(), baidu.getComponent().getClassName());
		// Both channel screens learn which channel to show from the "channel" extra.
		assertEquals("channel_category", baidu.getStringExtra("channel"));

		Intent sougou = open(activity, "text_sougou_new");
		assertEquals(BookSouGouChannelActivity.class.getName(), sougou.getComponent().getClassName());
		assertEquals("channel_new", sougou.getStringExtra("channel"));

		assertEquals(BookCategoryQiDianActivity.class.getName(), open(activity, "text_qidian").getComponent().getClassName());
	}
}
