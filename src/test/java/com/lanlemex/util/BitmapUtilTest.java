/*
 * Checks that BitmapUtil.saveIntoFile throws IOException when the target's parent is a regular
 * file.
 */
package com.lanlemex.util;

import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savingWhereNoFolderCanBeMadeFails() throws IOException {
		File notAFolder = tmp.newFile();
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The target path lies under a file, not a folder, so its parent folder can't be made.
		assertThrows(IOException.class,
				() -> BitmapUtil.saveIntoFile(bitmap, new File(notAFolder, "wallpaper"), 80));
	}
}
