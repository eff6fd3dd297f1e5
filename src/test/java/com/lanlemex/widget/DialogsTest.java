/*
 * Opens an APPromptDialog and an APActionDialog on a real activity and clicks their buttons and
 * rows. The prompt test checks that a plain click listener leaves the dialog open, while an
 * OnDialogClickListener is handed the dialog before its click runs. The action test checks that
 * the picked action's id arrives after the dialog has closed.
 */
package com.lanlemex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Resolves a view id from its resource name.
	 */
	private int id(String name) {
		return ResourceUtil.getId(activity, name);
	}

	/**
	 * Records the dialog it was given and dismisses it; the dialog field comes from
	 * OnDialogClickListener and is filled by the dialog before the click.
	 */
	static class DismissListener extends APPromptDialog.OnDialogClickListener {
		APPromptDialog clickedWith;

		@Override
		public void onClick(View v) {
			clickedWith = dialog;
			dialog.dismiss();
		}
	}

	@Test
	public void promptButtonsReachTheirListenersWithTheDialogSet() {
		final boolean[] plainClicked = { false };
		DismissListener right = new DismissListener();
		APPromptDialog dialog = APPromptDialog.Builder.from(activity)
				.setMsg("Clear history?")
				.setLeftButton("OK", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						plainClicked[0] = true;
					}
				})
				.setRightButton("Cancel", right)
				.create();
		dialog.show();
		assertEquals("Clear history?", ((TextView) dialog.findViewById(id("text_msg"))).getText().toString());
		assertEquals("OK", ((TextView) dialog.findViewById(id("btn_left"))).getText().toString());

		dialog.findViewById(id("btn_left")).performClick();
		assertTrue(plainClicked[0]);
		// The right button's listener has not run yet, so it has recorded no dialog.
		assertNull(right.clickedWith);
		// A plain View.OnClickListener does not close the dialog.
		assertTrue(dialog.isShowing());

		dialog.findViewById(id("btn_right")).performClick();
		// The dialog handed to the listener is the same instance the builder created.
		assertSame(dialog, right.clickedWith);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void actionDialogReportsThePickedActionIdAndCloses() {
		final int[] picked = { -1 };
		APActionDialog.Builder builder = new APActionDialog.Builder(activity);
		builder.setTitle("Screen off after");
		builder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {
			@Override
			public void onAction(APActionDialog dialog, int actionId) {
				// The dialog is already closed when onAction runs.
				assertFalse(dialog.isShowing());
				picked[0] = actionId;
			}
		});
		// Each action pairs an id with its label; the listener is given the id, not the row index.
		builder.addAction(3, "2 minutes");
		builder.addAction(5, "10 minutes");
		APActionDialog dialog = builder.build();
		dialog.show();

		ListLayout list = (ListLayout) dialog.findViewById(id("list_layout"));
		// rows are separated by a divider: row, divider, row
		View secondRow = list.getChildAt(2);
		assertEquals("10 minutes", ((TextView) secondRow.findViewById(id("text"))).getText().toString());
		secondRow.performClick();

		assertEquals(5, picked[0]);
		assertFalse(dialog.isShowing());
	}
}
