/*
 * Checks what the shelf picker returns. Before each test two books are added to the shelf cache
 * and the picker is started. complete() taps the finish button, asserts RESULT_OK and returns the
 * books sent back under "book_list".
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.shelfBook;
import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectBookShelfActivityTest {
    private SelectBookShelfActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        for (String[] b : new String[][] { { "1001", "星河旅人" }, { "1002", "青石巷" } }) {
            BookCatalogCache.getInstance(app).addShelfBook(shelfBook(b[0], b[1]));
        }
        activity = Robolectric.buildActivity(SelectBookShelfActivity.class,
                new Intent(app, SelectBookShelfActivity.class)).setup().get();
    }

    private ArrayList<ShelfBook> complete() {
        view(activity, "text_view_complete").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableArrayListExtra("book_list");
    }

    @Test
    public void aPickedBookIsReturned() {
        ListView list = (ListView) view(activity, "list_view");
        // Clicks toggle a row: row 0 on, row 1 on, then row 0 off again, so only the second book
        // stays picked.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        // The expected id is read from row 1 of the adapter, so the check does not depend on the
        // order the shelf lists books in.
        String second = ((StateShelfBook) list.getAdapter().getItem(1)).shelfBook.getBookid();
        ArrayList<ShelfBook> books = complete();
        assertEquals(1, books.size());
        assertEquals(second, books.get(0).getBookid());
    }

    @Test
    public void selectAllReturnsTheWholeShelf() {
        // Select all marks both shelf books, so both come back.
        view(activity, "text_view_select_all").performClick();
        assertEquals(2, complete().size());
    }
}
