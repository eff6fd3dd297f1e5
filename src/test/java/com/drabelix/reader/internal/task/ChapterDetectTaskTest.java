/*
 * Runs ChapterDetectTask over a small text file written in UTF-8 and in GBK. It then reads the
 * detected catalog back from BookCatalogCache and checks each chapter's title, byte position and
 * byte length. The file is added to the shelf before the task is queued on the task manager. A
 * download listener records the task's change so the test can wait for it before reading the
 * catalog.
 */
package com.drabelix.reader.internal.task;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.download.DownloadListener;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.GsonBuilder;
import com.lanlemex.util.IOUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChapterDetectTaskTest {
    /**
     * A header line before the first chapter heading; it belongs to no chapter.
     */
    private static final String HEAD = "书名：雨夜\r\n";
    private static final String ONE = "第一章 雨\r\n雨下了一夜，街上没有人。\r\n";
    /**
     * The second heading starts with a full-width space, and the third line starts like a heading
     * but is not one. So the file has exactly two chapters, and the space is not part of the
     * title.
     */
    private static final String TWO = "　第二章 夜\r\n夜很长。\r\n第二章节的注释" + "很长".repeat(20) + "。\r\n";

    /** Detects the chapters of a file in the charset and checks each one's byte place and length. */
    private void detect(String charset) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Charset cs = Charset.forName(charset);
        File file = new File(app.getFilesDir(), charset + ".txt");
        IOUtil.writeBytesToFile((HEAD + ONE + TWO).getBytes(cs), file);
        ShelfBook book = ShelfBook.fromNativeBook(file.getPath());
        BookCatalogCache.getInstance(app).addShelfBook(book);
        // A thread-safe list lets the listener add records while the test thread polls it.
        final List<DownloadRecord> done = new CopyOnWriteArrayList<DownloadRecord>();
        AppHolder.getInstance(app).getTaskManager().addListener(new DownloadListener() {
            @Override
            public void onDownloadChanged(DownloadRecord record) {
                done.add(record);
            }

            @Override
            public void onDownloadProgress(DownloadRecord record, Object extra) {
            }
        });

        AppHolder.getInstance(app).getTaskManager().addTask(new ChapterDetectTask(app, book));
        // Any change the task manager reports counts as the task being done.
        TestSupport.waitUntil(() -> !done.isEmpty());

        BookCatalog catalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(BookCatalogCache.getInstance(app).getCatalogContent(book.getBookid()), BookCatalog.class);
        List<BookCatalogItem> chapters = catalog.getChapterList();
        assertEquals(2, chapters.size());
        // A chapter's position is the byte offset of its heading line. In UTF-8 the header is 17
        // bytes (two 3-byte chars, a 3-byte full-width colon, two more 3-byte chars, CR LF); in
        // GBK it is 12.
        int one = HEAD.getBytes(cs).length;
        int two = one + ONE.getBytes(cs).length;
        assertEquals("第一章 雨", chapters.get(0).getChapterTitle());
        assertEquals(one, chapters.get(0).getPosition());
        // Chapter one ends where chapter two's heading begins, so its length is the byte size of
        // ONE.
        assertEquals(two - one, chapters.get(0).getLength());
        assertEquals("第二章 夜", chapters.get(1).getChapterTitle());
        // Chapter two's position is the start of its line, leading full-width space included, and
        // its length runs to the end of the file.
        assertEquals(two, chapters.get(1).getPosition());
        assertEquals(TWO.getBytes(cs).length, chapters.get(1).getLength());
    }

    @Test
    public void findsTheChaptersOfAUtf8File() throws Exception {
        detect("UTF-8");
    }

    @Test
    public void findsTheChaptersOfAGbkFile() throws Exception {
        detect("GBK");
    }
}
