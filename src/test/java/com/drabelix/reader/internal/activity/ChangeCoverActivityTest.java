/*
 * Checks the cover-change screen when the shadowed connectivity service reports no active network.
 * The book is added to the shelf cache and passed as the "item" extra. On setup the screen must
 * show the net_error toast and its empty view. After the network is put back, a tap on the empty
 * view must fill the grid.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.shelfBook;
import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeCoverActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void offlineItSaysSoAndATapOnTheEmptyViewLoadsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so the same one can be restored before the retry tap.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network must be gone before buildActivity, so that setup takes the offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShelfBook book = shelfBook("1003", "刀客与酒");
        BookCatalogCache.getInstance(app).addShelfBook(book);
        ChangeCoverActivity activity = Robolectric.buildActivity(ChangeCoverActivity.class,
                new Intent(app, ChangeCoverActivity.class).putExtra("item", book)).setup().get();
        // The string is looked up by resource name at run time, so the toast is compared with
        // whatever net_error holds.
        assertEquals(app.getString(ResourceUtil.getStringId(app, "net_error")), ShadowToast.getTextOfLatestToast());
        View empty = view(activity, "content_empty");
        assertEquals(View.VISIBLE, empty.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        empty.performClick();
        final GridView grid = (GridView) view(activity, "grid_view");
        // Loading ends away from the test thread, so the test polls until the grid's adapter holds
        // five covers.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 5);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }
}
