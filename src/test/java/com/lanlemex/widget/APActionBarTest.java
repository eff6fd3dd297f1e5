/*
 * Builds an APActionBar with a title, an up button and a menu holding one text item and one icon
 * item. It clicks both items and the up area, then checks that the listener saw each click in
 * order.
 */
package com.lanlemex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APActionBarTest {

	@Test
	public void menuItemsAndUpReachTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APActionBar actionBar = new APActionBar(activity);
		activity.setContentView(actionBar);
		final StringBuilder events = new StringBuilder();
		actionBar.setOnActionBarListener(new APActionBar.OnActionBarListener() {
			@Override
			public void onAction(APActionBar bar, int itemId, View itemView) {
				events.append("action ").append(itemId).append(';');
			}

			@Override
			public void onActionUp(APActionBar bar) {
				events.append("up;");
			}
		});
		actionBar.setTitle("History");
		actionBar.setDisplayHomeAsUpEnabled(true);
		APMenu menu = new APMenu();
		// This item has id 1011 and -1 as its icon id and is shown as text; the next one uses a
		// drawable looked up by name and is shown as an icon.
		menu.add(1011, -1, "Exact").showAsText();
		menu.add(1017, ResourceUtil.getDrawableId(activity, "ap_action_up"), "OK").showAsIcon();
		actionBar.setMenu(menu);

		// The menu items become child views of the layout_actions list, in menu order.
		ListLayout actions = (ListLayout) actionBar.findViewById(ResourceUtil.getId(activity, "layout_actions"));
		View textItem = actions.getChildAt(0);
		assertEquals("Exact", ((TextView) textItem.findViewById(ResourceUtil.getId(activity, "text"))).getText().toString());
		textItem.performClick();
		// item, divider, item
		actions.getChildAt(2).performClick();
		actionBar.findViewById(ResourceUtil.getId(activity, "layout_up")).performClick();

		// Each item click reports its id through onAction, and the up area reports through
		// onActionUp.
		assertEquals("action 1011;action 1017;up;", events.toString());
	}
}
