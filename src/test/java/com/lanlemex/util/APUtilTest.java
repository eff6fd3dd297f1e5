/*
 * Builds a small zip holding a top-level file, a directory entry and a nested file. It checks that
 * APUtil.uncompressZip and uncompressZipStream both return 0 and write the entries next to the
 * archive, keeping their folders.
 */
package com.lanlemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bothUnzipMethodsExtractSubfoldersInsideTheArchivesFolder() throws IOException {
		// Each archive gets its own new folder so the two methods' outputs don't mix.
		File first = archive(tmp.newFolder());
		assertEquals(0, APUtil.uncompressZip(first));
		assertTrue(new File(first.getParentFile(), "fonts/serif/a.txt").isFile());

		File second = archive(tmp.newFolder());
		assertEquals(0, APUtil.uncompressZipStream(second));
		assertTrue(new File(second.getParentFile(), "cover.txt").isFile());
		assertTrue(new File(second.getParentFile(), "fonts/serif/a.txt").isFile());
	}

	/**
	 * Writes book.zip into the folder with one byte per file; the "fonts/" entry is a directory
	 * with no data.
	 */
	private static File archive(File folder) throws IOException {
		File zip = new File(folder, "book.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("cover.txt"));
		out.write('a');
		out.putNextEntry(new ZipEntry("fonts/"));
		out.putNextEntry(new ZipEntry("fonts/serif/a.txt"));
		out.write('b');
		out.close();
		return zip;
	}
}
