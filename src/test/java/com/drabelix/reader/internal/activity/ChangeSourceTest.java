/*
 * Follows a change of source from start to end. A book found by a sougou search is put on the
 * shelf and opened in the reader. The source list is opened from the reader's menu, and the row
 * not marked in use is picked. Its md must then be stored as book_new_md. The catalog screen the
 * reader starts next is used to pick the second chapter. The test then waits until the reader's
 * page starts with the text fetched directly from that chapter's URL.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.SouGouBookContent;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.BookSearchUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanlemex.util.ResourceUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zspace.plus.reader.Page;

@RunWith(RobolectricTestRunner.class)
public class ChangeSourceTest {
    /**
     * Read by the waitUntil conditions below.
     */
    private BookReaderActivity reader;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void theReaderReadsTheChapterPickedFromTheNewSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first hit supplies id, title and md, so the shelf book matches an entry the search
        // really returns.
        SouGouBook found = BookSearchUtil.searchSouGou("雾城夜话", 1).getList().get(0);
        ShelfBook book = new ShelfBook();
        book.setBookid(found.getBookid());
        book.setTitle(found.getBookname());
        book.setServertag("sougou");
        book.setBookmd(found.getMd());
        BookCatalogCache.getInstance(app).addShelfBook(book);
        reader = Robolectric.buildActivity(BookReaderActivity.class, new Intent(app, BookReaderActivity.class)
                .putExtra("from", "from_book_shelf").putExtra("shelf_book", book)).setup().get();
        // Waits for the reader's page state to reach 5, the same value awaited again before the
        // page text is compared.
        TestSupport.waitUntil(() -> reader.readerView.pageState.state == 5);

        view(reader, "menu_huanyuan").performClick();
        final BookServerBranchActivity sources = TestSupport.startedForResult(reader, BookServerBranchActivity.class);
        final ListView sourceList = (ListView) view(sources, "list_view");
        // Exactly two sources are expected: the one in use and one other.
        TestSupport.waitUntil(() -> TestSupport.rows(sourceList) == 2);
        int other = -1;
        // Each row is built fresh from the adapter, and positions are offset by the header count.
        // The row whose text_in_use marker is not visible becomes the one to pick.
        for (int i = 0; i < 2; i++) {
            View row = sourceList.getAdapter().getView(sourceList.getHeaderViewsCount() + i, null, sourceList);
            if (row.findViewById(ResourceUtil.getId(sources, "text_in_use")).getVisibility() != View.VISIBLE) other = i;
        }
        sourceList.performItemClick(null, sourceList.getHeaderViewsCount() + other, other);
        // The picked source's md comes back in the result intent. It must differ from the search's
        // md, which shows another source was chosen.
        String newMd = shadowOf(sources).getResultIntent().getStringExtra("md");
        assertNotEquals(found.getMd(), newMd);
        // Delivering the result lets the reader store the new md and start the catalog screen used
        // next.
        TestSupport.returnResult(reader, sources);
        assertEquals(newMd, BookCatalogCache.getInstance(app).getField(book.getBookid(), "book_new_md"));

        final BookCatalogActivity catalog = TestSupport.startedForResult(reader, BookCatalogActivity.class);
        final ListView chapters = (ListView) view(catalog, "list_view");
        TestSupport.waitUntil(() -> TestSupport.rows(chapters) >= 2);
        // One past the headers is the second chapter, matching index 1 of the cached catalog read
        // below.
        chapters.performItemClick(null, chapters.getHeaderViewsCount() + 1, 1);
        TestSupport.returnResult(reader, catalog);

        // The cached catalog JSON is parsed with only @Expose fields, to read the second chapter's
        // URL.
        BookCatalogItem second = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                BookCatalogCache.getInstance(app).getCatalogContent(book.getBookid()), BookCatalog.class).getChapterList().get(1);
        // The URL must carry the new md, so the chapter comes from the new source.
        assertTrue(second.getUrl().contains("md=" + newMd));
        // The expected text is fetched directly with the same utility, apart from the reader.
        String text = BookSearchUtil.fetch(second.getUrl(), TypeToken.get(SouGouBookContent.class)).getBlock();
        // Passes once the page state is 5 and the page has lines. The fetched block must also
        // start with the trimmed chars of the first line.
        TestSupport.waitUntil(() -> {
            Page page = reader.readerView.getCurrentPage();
            return reader.readerView.pageState.state == 5 && page != null && !page.lines.isEmpty()
                    && text.startsWith(new String(page.lines.get(0).node.chars).trim());
        });
        assertFalse(reader.isFinishing());
    }
}
