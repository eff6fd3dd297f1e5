/*
 * Tests the search screen: empty-keyword rejection, launching the results screen, the history list
 * and the fuzzy/exact type switch. Each test builds several activity instances one after another.
 * The history and the chosen type are stored by one instance and read back by the next, so
 * assertions on a later instance prove the value was saved and not only shown. Robolectric gives
 * each test fresh app data, so every test starts with an empty history.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookSearchActivityTest {

	@Test
	public void anEmptyKeywordToastsAndAKeywordOpensTheResultsAndEntersTheHistory() {
		BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
		// An empty keyword must be refused with a toast and must start no activity.
		view(activity, "image_search").performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		EditText edit = (EditText) view(activity, "edit_search");
		// The surrounding spaces are deliberate: the extra asserted below is "韩九", so the keyword
		// is trimmed before use.
		edit.setText(" 韩九 ");
		// The keyboard's search action must search just as the search icon does.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent results = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookSearchResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("韩九", results.getStringExtra("key_search"));
		// The search screen closes itself once the results screen is launched.
		assertTrue(activity.isFinishing());

		// A new instance must show the keyword the previous one saved, at position 0 as the
		// newest.
		BookSearchActivity again = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
		ListLayout history = (ListLayout) view(again, "list_layout");
		assertEquals("韩九", history.getAdapter().getItem(0));
		// Tapping a history row searches again with that row's keyword.
		history.getChildAt(0).performClick();
		assertEquals("韩九", shadowOf(again).getNextStartedActivity().getStringExtra("key_search"));
	}

	@Test
	public void theSearchTypePickedIsKeptAndClearingEmptiesTheHistory() {
		BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
		TextView type = (TextView) view(activity, "action_search_type");
		assertEquals("精确搜索", type.getText().toString());
		type.performClick();
		// The type menu is read from the activity's menuPopup field, because the popup's content
		// is not part of the activity's view tree.
		ListView menu = (ListView) activity.menuPopup.getContentView().findViewById(ResourceUtil.getId(activity, "list_view"));
		// Picking position 1 must switch the label to "模糊搜索".
		menu.performItemClick(null, 1, 1);
		assertEquals("模糊搜索", type.getText().toString());

		BookSearchActivity again = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
		// The choice survives into a new instance, and the next search carries it as
		// is_fuzzy=true.
		assertEquals("模糊搜索", ((TextView) view(again, "action_search_type")).getText().toString());
		((EditText) view(again, "edit_search")).setText("林");
		view(again, "image_search").performClick();
		assertTrue(shadowOf(again).getNextStartedActivity().getBooleanExtra("is_fuzzy", false));

		BookSearchActivity third = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
		ListLayout history = (ListLayout) view(third, "list_layout");
		// Only "林" was searched in this test, so the history holds one row.
		assertEquals(1, history.getChildCount());
		view(third, "text_view_clear_history").performClick();
		assertEquals(0, history.getChildCount());
		// A fourth instance also shows no rows, so clearing removed the saved history and not only
		// the displayed rows.
		assertEquals(0, ((ListLayout) Robolectric.buildActivity(BookSearchActivity.class).setup().get()
				.findViewById(ResourceUtil.getId(activity, "list_layout"))).getChildCount());
	}

	@Test
	public void theHistoryKeepsTheTenNewestKeywordsEachOnce() {
		// There are eleven distinct keywords plus a repeat of 书5. The cap of ten drops the oldest,
		// 书0. The repeated 书5 moves to the front instead of being added twice. Newest first, the
		// list is therefore 书5, 书10, 书9, 书8, 书7, 书6, 书4, 书3, 书2, 书1.
		for (String keyword : new String[] {"书0", "书1", "书2", "书3", "书4", "书5", "书6", "书7", "书8", "书9", "书10", "书5"}) {
			// Each keyword goes through a separate instance's startSearch, so every step reloads
			// and resaves the history.
			Robolectric.buildActivity(BookSearchActivity.class).setup().get().startSearch(keyword);
		}
		BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
		ListLayout history = (ListLayout) view(activity, "list_layout");
		assertEquals(10, history.getChildCount());
		assertEquals("书5", history.getAdapter().getItem(0));
		assertEquals("书10", history.getAdapter().getItem(1));
		assertEquals("书1", history.getAdapter().getItem(9));
	}
}
