package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookRankActivityTest {
	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void aRankedListPagesAndARowOpensTheDetail() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookRankActivity.class);
		intent.putExtra("id", "1");
		intent.putExtra("title", "人气榜");
		BookRankActivity activity = Robolectric.buildActivity(BookRankActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(ResourceUtil.getId(activity, "list_view"));
		waitUntil(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= 4);

		// the end of the list asks for the next page
		list.setSelection(list.getCount() - 1);
		waitUntil(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 6);

		int position = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		StoreBook first = detail.getParcelableExtra("store_book");
		assertEquals("山海异闻录", first.getTitle());
	}
}
