package com.drabelix.reader.internal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.lanlemex.util.ResourceUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeCoverActivityTest {
    private Application app;
    private ShelfBook book;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        book = new ShelfBook();
        book.setBookid("1003");
        book.setTitle("刀客与酒");
        BookCatalogCache.getInstance(app).addShelfBook(book);
    }

    private ChangeCoverActivity start() {
        return Robolectric.buildActivity(ChangeCoverActivity.class,
                new Intent(app, ChangeCoverActivity.class).putExtra("item", book)).setup().get();
    }

    @Test
    public void aPickedCoverIsStored() throws Exception {
        ChangeCoverActivity activity = start();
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

    @Test
    public void offlineItSaysSoAndATapOnTheEmptyViewLoadsAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ChangeCoverActivity activity = start();
        assertEquals(app.getString(ResourceUtil.getStringId(app, "net_error")), ShadowToast.getTextOfLatestToast());
        View empty = activity.findViewById(ResourceUtil.getId(activity, "content_empty"));
        assertEquals(View.VISIBLE, empty.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        empty.performClick();
        final GridView grid = (GridView) activity.findViewById(ResourceUtil.getId(activity, "grid_view"));
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 5);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }
}
