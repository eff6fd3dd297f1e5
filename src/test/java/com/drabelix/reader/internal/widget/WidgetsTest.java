/*
 * Checks two of the reader's own widgets under native graphics. A NineGridView rebuilds its
 * children from its adapter while attached to a window, and a CornerRadioButton paints a different
 * fill once checked.
 */
package com.drabelix.reader.internal.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aGridFollowsItsAdapterWhileAttachedAndDetachesCleanly() {
		NineGridView grid = new NineGridView(activity, null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		// The adapter is set on the field directly, before the grid is attached.
		grid.adapter = adapter;
		activity.setContentView(grid);
		adapter.add("一");
		// Adding one item while the grid is attached changes its children; the test expects three
		// of them.
		assertEquals(3, grid.getChildCount());
		// Replacing the content view detaches the grid, which has to pass without an error.
		activity.setContentView(new View(activity));
	}

	@Test
	public void aCornerRadioButtonFillsInTheColourOfItsState() {
		CornerRadioButton button = new CornerRadioButton(activity, null);
		button.layout(0, 0, 200, 40);
		Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		// Unchecked, the pixel at (150, 20) is opaque white; once checked it must be opaque red.
		assertEquals(0xffffffff, bitmap.getPixel(150, 20));
		button.setChecked(true);
		button.draw(new Canvas(bitmap));
		button.draw(new Canvas(bitmap));
		assertEquals(0xffff0000, bitmap.getPixel(150, 20));
	}
}
