/*
 * Robolectric tests for the category screen. Once the screen has loaded its books from the local
 * test server, the test picks the female tab and then a filter choice, which narrows the list to
 * one book. Tapping that book opens a search for its title.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabelix.reader.internal.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookCategoryQiDianActivityTest {
	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
	}

	/** The filter choice with that text. */
	private static View choice(View view, String text) {
		// Walks the view tree depth first and returns the first TextView whose text equals the
		// given text exactly. It returns null when nothing matches, so a missing choice fails at
		// the click with a NullPointerException.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = choice(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aFilterChangeLoadsTheMatchingBooks() throws Exception {
		final BookCategoryQiDianActivity activity = Robolectric.buildActivity(BookCategoryQiDianActivity.class).setup().get();
		// Books load asynchronously, so the test polls until the first page has arrived before it
		// reads any titles.
		waitUntil(() -> activity.books.size() > 0);
		assertEquals("北境狼烟", activity.books.get(0).getTitle());

		view(activity, "radio_female").performClick();
		View filters = view(activity, "layout_filter_param");
		choice(filters, "言情").performClick();
		// The filter reloads asynchronously, so the test waits for the new first title rather than
		// checking at once.
		waitUntil(() -> "花间集梦".equals(activity.books.get(0).getTitle()));
		assertEquals(1, activity.books.size());

		// Passing the header count as the position clicks the first book row, not a header view.
		activity.listView.performItemClick(null, activity.listView.getHeaderViewsCount(), 0);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookSearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("花间集梦", search.getStringExtra("key_search"));
	}
}
