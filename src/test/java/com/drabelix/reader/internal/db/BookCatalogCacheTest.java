/*
 * One Robolectric test checking how the catalog cache derives a shelf book's remaining chapter
 * count from the chapter last read and a supplied catalog. The `catalog` helper builds catalogs
 * with sequential chapter ids.
 */
package com.drabelix.reader.internal.db;

import static org.junit.Assert.assertEquals;

import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookCatalogCacheTest {

    /**
     * Chapter ids run "1" to `chapters` in order, so an id's position in the list equals its
     * number.
     */
    private static BookCatalog catalog(int chapters) {
        List<BookCatalogItem> list = new ArrayList<BookCatalogItem>();
        for (int i = 1; i <= chapters; i++) {
            list.add(new Gson().fromJson("{\"chapterid\":\"" + i + "\"}", BookCatalogItem.class));
        }
        BookCatalog catalog = new BookCatalog();
        catalog.setChapterList(list);
        return catalog;
    }

    @Test
    public void readingCatalogCountsTheChaptersLeft() {
        BookCatalogCache cache = BookCatalogCache.getInstance(RuntimeEnvironment.getApplication());
        ShelfBook book = new ShelfBook();
        book.setBookid("1001");
        cache.addShelfBook(book);

        // Reading chapter "3" of a 10-chapter catalog leaves 10 − 3 = 7 chapters, stored as the
        // string "7".
        cache.updateReadingCatalog("1001", "3", catalog(10));
        assertEquals("7", cache.getShelfBook("1001").getChapterCountRemain());
        cache.updateReadingCatalog("1001", null, catalog(10));   // not started: all are left
        assertEquals("10", cache.getShelfBook("1001").getChapterCountRemain());
        cache.updateReadingCatalog("1001", "10", null);          // no catalog: unchanged
        assertEquals("10", cache.getShelfBook("1001").getChapterCountRemain());
    }
}
