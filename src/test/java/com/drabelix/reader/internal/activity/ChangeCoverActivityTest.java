package com.drabelix.reader.internal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.lanlemex.util.ResourceUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangeCoverActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void aPickedCoverIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShelfBook book = new ShelfBook();
        book.setBookid("1003");
        book.setTitle("刀客与酒");
        BookCatalogCache.getInstance(app).addShelfBook(book);
        ChangeCoverActivity activity = Robolectric.buildActivity(ChangeCoverActivity.class,
                new Intent(app, ChangeCoverActivity.class).putExtra("item", book)).setup().get();
        final GridView grid = (GridView) activity.findViewById(ResourceUtil.getId(activity, "grid_view"));

        // one cover from each of the five sites
        assertTrue(TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 5, 20000));
        grid.performItemClick(null, 2, 2);
        String picked = (String) grid.getAdapter().getItem(2);
        ((ViewGroup) activity.findViewById(ResourceUtil.getId(activity, "layout_actions"))).getChildAt(0).performClick();

        assertEquals(picked, BookCatalogCache.getInstance(app).getShelfBook("1003").getImage());
        assertTrue(AppHolder.getInstance(app).isShelfChanged());
        assertTrue(activity.isFinishing());
    }
}
