/*
 * Checks the list widgets' listener contracts through direct calls and synthetic touch events.
 * ContentWidget switches among its content, loading and empty views and asks for a reload when the
 * empty view is tapped, unless reload was turned off. PTRListView and PTRScrollView call
 * onPTRRefresh after a long enough downward pull that ends in an up or a cancel. The list also
 * calls onPTRMore when it is laid out with hasMore set. touch sends events straight to
 * onTouchEvent, while intercept sends a down only to onInterceptTouchEvent, as when a child takes
 * it.
 */
package com.lanlemex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void tappingTheEmptyViewReloadsThroughTheListener() {
		ContentWidget contentWidget = new ContentWidget(activity);
		TextView content = new TextView(activity);
		// The added view is the content that showContent and showEmpty show and hide.
		contentWidget.addView(content);
		final int[] reloads = { 0 };
		contentWidget.setOnContentListener(new ContentWidget.OnContentListener() {
			@Override
			public void onContentReload() {
				reloads[0]++;
			}
		});
		View loading = contentWidget.findViewById(ResourceUtil.getId(activity, "content_loading"));
		View empty = contentWidget.findViewById(ResourceUtil.getId(activity, "content_empty"));
		TextView emptyText = (TextView) contentWidget.findViewById(ResourceUtil.getId(activity, "empty_text"));

		// With false as the second argument the empty view ignores taps, so no reload is asked
		// for.
		contentWidget.showEmpty("Network error", false);
		empty.performClick();
		assertEquals(0, reloads[0]);

		contentWidget.showContent();
		assertEquals(View.VISIBLE, content.getVisibility());
		contentWidget.showEmpty();
		assertEquals(View.GONE, content.getVisibility());
		// With no message given, the empty text falls back to the default_content_empty string.
		assertEquals(activity.getString(ResourceUtil.getStringId(activity, "default_content_empty")),
				emptyText.getText().toString());
		empty.performClick();
		assertEquals(1, reloads[0]);
		// A reload tap swaps the empty view for the loading view.
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void pullingDownRefreshesAndReachingTheEndAsksForMore() {
		PTRListView list = new PTRListView(activity);
		final int[] refreshes = { 0 };
		final int[] mores = { 0 };
		list.setOnRefreshListener(new PTRListView.OnRefreshListener() {
			@Override
			public void onPTRMore() {
				mores[0]++;
			}

			@Override
			public void onPTRRefresh() {
				refreshes[0]++;
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "one", "two", "three" }));
		// Refresh is enabled and hasMore set before the list is attached and laid out.
		list.setEnableRefresh(true);
		list.setHasMore(true);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// The first layout of a list with more to load asks for it once.
		assertEquals(1, mores[0]);

		touch(list, MotionEvent.ACTION_DOWN, 10);
		// Together the two moves pull 390 px down from the down at 10, enough to start a refresh.
		touch(list, MotionEvent.ACTION_MOVE, 40);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		assertEquals(1, refreshes[0]);
		TextView indicator = (TextView) list.findViewById(ResourceUtil.getId(activity, "ptr_indicator"));
		// While refreshing, the indicator shows the ptr_refreshing text.
		assertEquals(activity.getString(ResourceUtil.getStringId(activity, "ptr_refreshing")),
				indicator.getText().toString());
		// Ends the refresh so that the next pull can start another.
		list.notifyRefreshComplete();
		// A short pull begun on a row's button, which took the down, starts where that down was.
		intercept(list, 380);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		// The pull is only 20 px from the intercepted down at 380, so no refresh; measured from
		// the earlier down at 10 it would have counted.
		assertEquals(1, refreshes[0]);
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 40);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		// A cancel ends the pull just as an up does, so this 390 px pull still refreshes.
		touch(list, MotionEvent.ACTION_CANCEL, 400);
		assertEquals(2, refreshes[0]);
		list.notifyRefreshComplete();

		list.notifyMoreComplete();
		list.setHasMore(true);
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		// After notifyMoreComplete and setting hasMore again, the next layout asks for more a
		// second time.
		assertEquals(2, mores[0]);
	}

	@Test
	public void aScrollViewPullBegunOnAChildOrCancelledIsReleased() {
		PTRScrollView scroll = new PTRScrollView(activity);
		final int[] refreshes = { 0 };
		scroll.setOnRefreshListener(new PTRScrollView.OnRefreshListener() {
			@Override
			public void onPTRRefresh() {
				refreshes[0]++;
			}
		});
		scroll.setEnableRefresh(true);
		// A tap, then a pull begun on a child that took the down.
		touch(scroll, MotionEvent.ACTION_DOWN, 380);
		// The tap ends at 380 without a refresh.
		touch(scroll, MotionEvent.ACTION_UP, 380);
		// This down reaches only onInterceptTouchEvent, at 10. The pull is measured from there
		// rather than from the tap's 380, so the move to 400 refreshes.
		intercept(scroll, 10);
		touch(scroll, MotionEvent.ACTION_MOVE, 40);
		touch(scroll, MotionEvent.ACTION_MOVE, 400);
		touch(scroll, MotionEvent.ACTION_UP, 400);
		assertEquals(1, refreshes[0]);
		scroll.notifyRefreshComplete();

		touch(scroll, MotionEvent.ACTION_DOWN, 10);
		touch(scroll, MotionEvent.ACTION_MOVE, 40);
		touch(scroll, MotionEvent.ACTION_MOVE, 400);
		// A cancelled pull still refreshes.
		touch(scroll, MotionEvent.ACTION_CANCEL, 400);
		assertEquals(2, refreshes[0]);
	}

	/** The down as a parent sees it when a child takes it. */
	private static void intercept(ViewGroup view, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, y, 0);
		view.onInterceptTouchEvent(event);
		event.recycle();
	}

	/**
	 * Sends one event at (50, y) straight to onTouchEvent, bypassing dispatch and interception,
	 * and recycles it afterwards.
	 */
	private static void touch(View view, int action, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}
}
