/*
 * Drives the page engine through the app's ReaderView. Plain text files are opened as a
 * NativeBook, and chapter content stored in a ChapterTable is read back through OfflineBook and
 * DefaultBookProvider. setUp wires a laid-out TextPageView and a PageController to a fresh reader;
 * each test then opens a book and inspects reader.pageState and the pages the reader hands out.
 * The tests check paragraph byte offsets in GBK and UTF-8, that pages fit the view and follow one
 * another without gaps, that flipping crosses chapter boundaries, and that books and chapters
 * survive a Parcel round trip.
 */
package com.drabelix.reader.internal.reader.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;

import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.ChapterBook;
import com.drabelix.reader.internal.reader.book.NativeBook;
import com.drabelix.reader.internal.reader.book.OfflineBook;
import com.lanlemex.util.IOUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import zspace.plus.reader.Page;
import zspace.plus.reader.PageController;
import zspace.plus.reader.db.ChapterTable;
import zspace.plus.reader.layout.text.TextNode;
import zspace.plus.reader.layout.text.TextPosition;
import zspace.plus.reader.view.TextPageView;

/** The page engine's rules the reader rests on, through the app's reader view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderViewTest {
	private Application app;
	private ReaderView reader;
	private TextPageView pageView;
	private PageController controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pageView = new TextPageView(app);
		// Gives the view a 480x800 size; without it there is no text area to lay pages out in.
		pageView.layout(0, 0, 480, 800);
		controller = new PageController(app);
		// The controller gets the page view first and then the reader it lays pages out for.
		controller.setPageView(pageView);
		reader = new ReaderView(app);
		controller.setReader(reader);
	}

	/**
	 * Encodes the text in the given charset and names the file after that charset, so the GBK and
	 * UTF-8 runs write separate files.
	 */
	private File write(String text, String charset) throws Exception {
		File file = new File(app.getFilesDir(), charset + ".txt");
		IOUtil.writeBytesToFile(text.getBytes(charset), file);
		return file;
	}

	/**
	 * Opens the file as a native book, passing null as the second argument, which makes its text
	 * the reader's current chapter.
	 */
	private void openFile(File file) {
		NativeBook book = new NativeBook(file.getName());
		book.setFilePath(file.getPath());
		reader.openBook(book, null);
	}

	/**
	 * Builds count numbered paragraphs, each ending in a newline; 60 of them fill several pages.
	 */
	private static String paragraphs(int count) {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			text.append("第").append(i).append("段：风从山口吹来，吹过了整片的麦田和远处的小镇。\n");
		}
		return text.toString();
	}

	@Test
	public void paragraphsKeepTheirByteOffsetsInGbkAndUtf8Files() throws Exception {
		String first = "第一章 开端\n", second = "中文段落一\n\n", third = "中文段落二\n";
		for (String charset : new String[] { "GBK", "UTF-8" }) {
			openFile(write(first + second + third, charset));
			// The blank line inside the second part adds no node, which is why three parts give
			// three nodes.
			List<TextNode> nodes = reader.pageState.chapter.nodes;
			assertEquals(3, nodes.size());
			assertEquals(0, nodes.get(0).byteIndex);
			// byteIndex counts bytes in the file, not chars. In UTF-8 the first line is 17 bytes
			// (three 3-byte chars, a space, two more 3-byte chars, a newline); in GBK it is 12.
			assertEquals(first.getBytes(charset).length, nodes.get(1).byteIndex);
			// The third node starts after both newlines of the second part: 17 + 17 = 34 bytes in
			// UTF-8 and 12 + 12 = 24 in GBK. Its chars hold the text without the newline.
			assertEquals((first + second).getBytes(charset).length, nodes.get(2).byteIndex);
			assertEquals("中文段落二", new String(nodes.get(2).chars));
		}
	}

	@Test
	public void pagesFitTheViewAndFollowOneAnother() throws Exception {
		openFile(write(paragraphs(60), "UTF-8"));
		Rect area = new Rect();
		// getTextArea fills the rect with the area text may use and has to report success before
		// the rect is relied on.
		assertTrue(pageView.getTextArea(area));
		Paint paint = controller.style.textPaint;
		TextPosition previousEnd = null;
		int pages = 0;
		do {
			Page page = reader.getCurrentPage();
			if (previousEnd != null) {
				TextPosition start = page.start;
				// A page starts in one of two places: inside the node where the last page ended,
				// at or after its char index, or in the next node when the last page ended exactly
				// at its node's length.
				assertTrue(start.node == previousEnd.node ? start.charIndex >= previousEnd.charIndex
						: start.node.index == previousEnd.node.index + 1 && previousEnd.charIndex == previousEnd.node.length());
			}
			for (Page.Line line : page.lines) {
				// Each line's baseline plus the paint's descent must lie within the bottom of the
				// text area.
				assertTrue(line.y + paint.descent() <= area.bottom);
				// Measures the line's chars from start to end with the page paint; the width may
				// not exceed the area's width.
				assertTrue(paint.measureText(line.node.chars, line.start, line.end - line.start) <= area.width());
			}
			previousEnd = page.end;
			pages++;
		} while (reader.flipTo(Page.PageIndex.next));
		assertTrue(pages > 2);
		// After the last flip the page number equals the page count, so page numbers start at 1.
		assertEquals(reader.getPageCount(), reader.getPageNumber());
	}

	@Test
	public void chaptersGoOnIntoTheirNeighboursAndStopAtTheEnds() throws Exception {
		// The table is stored where BookHelper keeps downloads for book "b1", which is where the
		// OfflineBook below finds its chapters.
		ChapterTable table = ChapterTable.from(app, BookHelper.getBookDownloadDir(app), BookHelper.getBookDownloadName("b1"));
		List<BookCatalogItem> chapters = new ArrayList<BookCatalogItem>();
		for (String id : new String[] { "1", "2" }) {
			BookCatalogItem item = new BookCatalogItem();
			item.setChapterId(id);
			item.setChapterTitle("第" + id + "章");
			chapters.add(item);
			table.saveContent(id, paragraphs(30));
		}
		table.close();
		OfflineBook book = new OfflineBook(app, "b1");
		book.setChapterList(chapters);
		DefaultBookProvider provider = new DefaultBookProvider(app, book, reader);
		reader.setBookProvider(provider);
		// Loads chapter "1" into the reader, starting on its first page.
		provider.jumpToChapter("1", null);

		ChapterBook first = (ChapterBook) reader.pageState.chapter.book;
		// hasNeighbor with false asks for a previous chapter and with true for a next one; the
		// first chapter has only a next one.
		assertFalse(provider.hasNeighbor(first, false));
		assertTrue(provider.hasNeighbor(first, true));
		assertFalse(reader.flipTo(Page.PageIndex.previous));
		// Flipping forward stays in chapter 1 until its last page, and the next flip crosses into
		// page 1 of chapter 2.
		while (reader.pageState.chapter.book == first) {
			assertTrue(reader.flipTo(Page.PageIndex.next));
		}
		assertEquals("2", ((ChapterBook) reader.pageState.chapter.book).getChapterId());
		assertEquals(1, reader.getPageNumber());

		// back again lands on the previous chapter's last page
		assertTrue(reader.flipTo(Page.PageIndex.previous));
		assertEquals("1", ((ChapterBook) reader.pageState.chapter.book).getChapterId());
		assertEquals(reader.getPageCount(), reader.getPageNumber());

		// Jumps to the last chapter and pages to its end to show that next fails there and that it
		// has no next neighbour.
		provider.jumpToChapter("2", null);
		while (reader.getPageNumber() < reader.getPageCount()) reader.flipTo(Page.PageIndex.next);
		assertFalse(reader.flipTo(Page.PageIndex.next));
		assertNull(provider.getNeighbor(reader.pageState.chapter.book, true));
	}

	@Test
	public void anOfflineBookFromAParcelReadsItsChapterWhoseUrlSurvivesAParcelToo() throws Exception {
		ChapterTable table = ChapterTable.from(app, BookHelper.getBookDownloadDir(app), BookHelper.getBookDownloadName("b2"));
		table.saveContent("1", "第一章的正文");
		table.close();
		BookCatalogItem item = new BookCatalogItem();
		item.setChapterId("1");
		item.setUrl("http://api.reader.example/chapter?bookid=b2&chapterid=1");
		OfflineBook book = new OfflineBook(app, "b2");
		book.getChapterList().add(item);
		Parcel parcel = Parcel.obtain();
		book.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts from the first value written.
		parcel.setDataPosition(0);
		// The book read back from the parcel must still find its chapter text in the table saved
		// for book "b2".
		ChapterBook chapter = OfflineBook.CREATOR.createFromParcel(parcel).createChapterBook(app, "1");
		assertEquals("第一章的正文", chapter.getText());
		parcel.recycle();

		parcel = Parcel.obtain();
		chapter.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The chapter's own parcel keeps the url it took from its catalog item.
		assertEquals(item.getUrl(), ChapterBook.CREATOR.createFromParcel(parcel).getUrl());
		parcel.recycle();
	}
}
