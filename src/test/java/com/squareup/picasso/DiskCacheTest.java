/*
 * Checks under Robolectric that setting the same key twice in the disk cache leaves one file in
 * its image directory.
 */
package com.squareup.picasso;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

	@Test
	public void settingACachedKeyAgainLeavesOneFile() {
		DiskCache cache = new DiskCache(RuntimeEnvironment.getApplication());
		Bitmap cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		cache.set("http://covers.example/1.jpg", cover);
		cache.set("http://covers.example/1.jpg", cover);
		// The count covers every entry in that directory, so the second set must replace the first
		// file rather than add one.
		assertEquals(1, new File(cache.getImagePath()).list().length);
	}
}
