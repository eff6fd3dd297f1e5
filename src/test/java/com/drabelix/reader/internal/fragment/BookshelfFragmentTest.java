/*
 * Robolectric tests for the bookshelf tab, each starting the main screen on the shelf with book
 * "1001" already stored in the catalog cache. The tests cover opening a book in the reader and the
 * extra import cell, and picking a cover in edit mode, which appears after a pause and resume.
 * They also cover task state text that disappears once the holder is released, moving a book to
 * the top, and removing a book in edit mode while the tab bar is hidden. `startOnShelf` stores its
 * controller in `shelf` so a test can drive lifecycle steps on the same activity later.
 */
package com.drabelix.reader.internal.fragment;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.shelfBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.activity.BookImportActivity;
import com.drabelix.reader.internal.activity.BookReaderActivity;
import com.drabelix.reader.internal.activity.ChangeCoverActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.task.ChapterDetectTask;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BookshelfFragmentTest {
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with book "1001" on the shelf, so position 0 refers to it unless a
        // test adds another book.
        BookCatalogCache.getInstance(app).addShelfBook(shelfBook("1001", "星河旅人"));
    }

    /**
     * This field is set by each `startOnShelf` call and used to pause and resume that activity.
     */
    private ActivityController<TabHostActivity> shelf;

    private TabHostActivity startOnShelf() {
        Intent intent = new Intent(app, TabHostActivity.class).putExtra("todo", "todo_book_shelf");
        shelf = Robolectric.buildActivity(TabHostActivity.class, intent).setup();
        return shelf.get();
    }

    @Test
    public void listsTheStoredBookAndOpensItInTheReader() {
        // as a file handed over earlier in the same process leaves it
        AppHolder.getInstance(app).setShelfChanged(true);
        TabHostActivity activity = startOnShelf();
        View root = activity.getWindow().getDecorView();
        GridView grid = (GridView) view(root, "grid_view");
        // The grid holds the stored book plus one more cell at position 1, which opens the import
        // screen.
        assertEquals(2, grid.getAdapter().getCount());
        // Cells are built straight from the adapter, so their content can be checked without
        // laying out the grid.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("星河旅人", ((TextView) view(cell, "text_title")).getText().toString());

        grid.performItemClick(cell, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("from_book_shelf", started.getStringExtra("from"));
        assertEquals("1001", ((ShelfBook) started.getParcelableExtra("shelf_book")).getBookid());

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(BookImportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCoverPickedInEditModeShowsOnTheShelf() throws Exception {
        TabHostActivity activity = startOnShelf();
        View root = activity.getWindow().getDecorView();
        GridView grid = (GridView) view(root, "grid_view");
        // The long-click listener is invoked directly, putting the shelf into edit mode with book
        // 0 selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        view(root, "text_view_cover").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangeCoverActivity.class.getName(), started.getComponent().getClassName());
        ChangeCoverActivity covers = Robolectric.buildActivity(ChangeCoverActivity.class, started).setup().get();
        final GridView coverGrid = (GridView) view(covers.getWindow().getDecorView(), "grid_view");

        // one cover from each of the five sites
        TestSupport.waitUntil(() -> coverGrid.getAdapter().getCount() == 5);
        // Clicking position 2 selects the third of the five covers; its address is read from the
        // adapter for the later comparison.
        coverGrid.performItemClick(null, 2, 2);
        String picked = (String) coverGrid.getAdapter().getItem(2);
        ((ViewGroup) view(covers.getWindow().getDecorView(), "layout_actions")).getChildAt(0).performClick();
        assertTrue(covers.isFinishing());

        // The shelf reloads its books when it resumes, so a pause and resume makes it pick up the
        // new cover.
        shelf.pause().resume();
        assertEquals(picked, ((StateShelfBook) grid.getAdapter().getItem(0)).shelfBook.getImage());
    }

    @Test
    public void aRunningTaskShowsItsPercentAndOneThatEndedWithTheAppNothing() throws Exception {
        ShelfBook book = BookCatalogCache.getInstance(app).getShelfBook("1001");
        ChapterDetectTask detection = new ChapterDetectTask(app, book);
        // The detection task is queued through the shared task manager with an empty callback,
        // before the shelf exists, so the shelf must pick up a task that is already pending.
        AppHolder.getInstance(app).getTaskManager().submitTask(detection, task -> { });
        TabHostActivity activity = startOnShelf();
        final GridView grid = (GridView) view(activity.getWindow().getDecorView(), "grid_view");
        // A queued task that has not reported progress shows its waiting text.
        assertEquals("等待中", ((TextView) view(grid.getAdapter().getView(0, null, grid), "text_state")).getText().toString());
        AppHolder.getInstance(app).getTaskManager().notifyProgress(detection, 40);
        // The progress update reaches the cell asynchronously, so the test polls until the cell
        // shows "40%".
        TestSupport.waitUntil(() -> "40%".equals(((TextView) view(grid.getAdapter().getView(0, null, grid), "text_state"))
                .getText().toString()));

        // Releasing the holder drops its task manager, as when the app process ends; the restarted
        // shelf then shows no state for the book.
        AppHolder.release();
        activity = startOnShelf();
        GridView restarted = (GridView) view(activity.getWindow().getDecorView(), "grid_view");
        assertEquals(View.GONE, view(restarted.getAdapter().getView(0, null, restarted), "text_state").getVisibility());
    }

    @Test
    public void aBookSetOnTopComesFirst() {
        BookCatalogCache.getInstance(app).addShelfBook(shelfBook("1002", "青石巷"));
        // Setting the modification time of "1001" to "0" makes it the older of the two, so it is
        // expected to sort second.
        BookCatalogCache.getInstance(app).updateField("1001", "lastmodify", "0");
        TabHostActivity activity = startOnShelf();
        View root = activity.getWindow().getDecorView();
        GridView grid = (GridView) view(root, "grid_view");
        int older = "1001".equals(((StateShelfBook) grid.getAdapter().getItem(0)).shelfBook.getBookid()) ? 0 : 1;
        assertEquals(1, older);

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, older, older);
        view(root, "text_view_top").performClick();
        // The back press leaves edit mode, after which the book set on top is expected at position
        // 0.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("1001", ((StateShelfBook) grid.getAdapter().getItem(0)).shelfBook.getBookid());
    }

    @Test
    public void editModeHidesTheTabBarRemovesABookAndBackRestores() throws Exception {
        // An empty content file is created for the book so the test can confirm that removal
        // deletes it.
        File content = new File(BookHelper.getBookDownloadDir(app), BookHelper.getBookDownloadName("1001"));
        content.getParentFile().mkdirs();
        content.createNewFile();
        TabHostActivity activity = startOnShelf();
        View root = activity.getWindow().getDecorView();
        GridView grid = (GridView) view(root, "grid_view");

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Entering edit mode hides the tab bar once the main looper has run the posted change.
        assertEquals(View.GONE, view(root, "tab_group").getVisibility());

        view(root, "text_view_remove").performClick();
        assertNull(BookCatalogCache.getInstance(app).getShelfBook("1001"));
        assertFalse(content.exists());
        // While in edit mode after the removal, the grid shows no cells.
        assertEquals(0, grid.getAdapter().getCount());

        // Back is consumed to leave edit mode rather than to start the exit sequence, so the
        // activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(root, "tab_group").getVisibility());
        assertFalse(activity.isFinishing());
        // After leaving edit mode the grid again shows one cell, though the book is gone.
        assertEquals(1, grid.getAdapter().getCount());
    }
}
