/*
 * Robolectric tests for importing a local text file. The screen browses external storage as a list
 * of FileItems: a folder row enters that folder, back goes up a level, and a text file row puts
 * the book on the shelf and opens the reader. setUp writes a small two-chapter file into a
 * "novels" folder before each test. Both tests therefore start at the storage root with that
 * folder present.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.local.file.FileItem;
import com.lanlemex.util.IOUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookImportActivityTest {
    private Application app;
    private File txt;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted so that the storage directory counts as available to
        // the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "novels");
        dir.mkdirs();
        txt = new File(dir, "雨夜.txt");
        // Two chapter headings in UTF-8 give the queued chapter detection something to find.
        IOUtil.writeBytesToFile("第一章 雨\n雨下了一夜。\n第二章 夜\n夜很长。\n".getBytes(StandardCharsets.UTF_8), txt);
    }

    /**
     * Searches the adapter in order for the FileItem whose name matches exactly and clicks it,
     * passing its index as both position and id. It fails the test with an AssertionError when no
     * row has that name.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileItem) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void importingATextFilePutsItOnTheShelfAndOpensTheReader() {
        BookImportActivity activity = Robolectric.buildActivity(BookImportActivity.class,
                new Intent(app, BookImportActivity.class)).setup().get();
        ListView list = (ListView) view(activity, "list_view");
        TextView path = (TextView) view(activity, "text_path");
        String root = Environment.getExternalStorageDirectory().getPath();

        tap(list, "novels");
        // Entering the folder shows its full path in text_path.
        assertEquals(txt.getParent(), path.getText().toString());
        // Back inside a folder goes up one level to the root instead of closing the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(root, path.getText().toString());
        tap(list, "novels");
        tap(list, "雨夜.txt");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), started.getComponent().getClassName());
        // A text file is opened in the reader as a shelf book, with the file's own path.
        assertEquals("from_book_shelf", started.getStringExtra("from"));
        ShelfBook book = started.getParcelableExtra("shelf_book");
        assertEquals(txt.getPath(), book.getPath());
        assertNotNull(BookCatalogCache.getInstance(app).getShelfBook(book.getBookid()));
        // The import stores the book in the shelf cache, flags the shelf as changed, queues one
        // chapter-detection task and finishes the import screen.
        assertTrue(AppHolder.getInstance(app).isShelfChanged());
        assertEquals(1, AppHolder.getInstance(app).getTaskManager().getTasks("type_detect_chapter").size());
        assertTrue(activity.isFinishing());

        // a book already on the shelf just opens
        AppHolder.getInstance(app).setShelfChanged(false);
        // The flag is reset first, so the last assertion can tell whether the second import
        // touched the shelf.
        activity = Robolectric.buildActivity(BookImportActivity.class, new Intent(app, BookImportActivity.class)).setup().get();
        list = (ListView) view(activity, "list_view");
        tap(list, "novels");
        tap(list, "雨夜.txt");
        // The second import opens the book with the same id instead of creating a new entry, and
        // the shelf flag stays false.
        assertEquals(book.getBookid(), ((ShelfBook) shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra("shelf_book")).getBookid());
        assertFalse(AppHolder.getInstance(app).isShelfChanged());
    }

    @Test
    public void backAtTheRootCloses() {
        BookImportActivity activity = Robolectric.buildActivity(BookImportActivity.class,
                new Intent(app, BookImportActivity.class)).setup().get();
        // At the root there is no folder to go up to, so back finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
