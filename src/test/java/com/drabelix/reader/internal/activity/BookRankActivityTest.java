/*
 * A Robolectric test for the ranking list, run against the local server. It checks that the list
 * pages when scrolled to its end, that a row opens the book's detail, and that pulling down at the
 * top reloads the first page. The list grows from four to six rows and then drops back to four, so
 * a refresh replaces the list rather than adding to it.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static com.drabelix.reader.internal.TestSupport.clickRow;
import static com.drabelix.reader.internal.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BookRankActivityTest {
	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
	}

	@Test
	@Config(qualifiers = "h300dp") // the end of a first page stays out of sight until scrolled to
	public void aRankedListPagesAndARowOpensTheDetail() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookRankActivity.class);
		// The rank id and title are the extras the screen is built from.
		intent.putExtra("id", "1");
		intent.putExtra("title", "人气榜");
		BookRankActivity activity = Robolectric.buildActivity(BookRankActivity.class, intent).setup().get();
		final ListView list = (ListView) view(activity, "list_view");
		// The first page arrives asynchronously with four book rows.
		waitUntil(() -> rows(list) == 4);

		// the end of the list asks for the next page
		list.setSelection(list.getCount() - 1);
		waitUntil(() -> rows(list) == 6);

		// Row 0 is the first book, which carries the expected title into the detail screen.
		clickRow(list, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		StoreBook first = detail.getParcelableExtra("store_book");
		assertEquals("山海异闻录", first.getTitle());

		// pulling down at the top loads the first page again in place of the list
		list.setSelection(0);
		// Selecting the top takes effect later, so the test waits until position 0 is really in
		// view before pulling.
		waitUntil(() -> list.getFirstVisiblePosition() == 0);
		// A press at y 10, a small move to 40 and a drag to 400 ending there make the pull that
		// triggers the reload.
		pull(list, MotionEvent.ACTION_DOWN, 10);
		pull(list, MotionEvent.ACTION_MOVE, 40);
		pull(list, MotionEvent.ACTION_MOVE, 400);
		pull(list, MotionEvent.ACTION_UP, 400);
		waitUntil(() -> rows(list) == 4);
	}

	/**
	 * Feeds one touch straight to the list's onTouchEvent at x 50, with down time and event time
	 * both set to now. The event is recycled afterward because MotionEvent objects come from a
	 * pool.
	 */
	private static void pull(ListView list, int action, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
		list.onTouchEvent(event);
		event.recycle();
	}
}
