package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.shelfBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.lanlemex.util.ResourceUtil;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    /** Launches the launcher activity, lets 3 s pass and returns the intent it started. */
    private static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's own launch intent is used, so whichever activity the manifest marks as
        // launcher is the one started.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Idling 2900 ms and then 200 more brackets the three-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse("the splash waits 3 s", splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String selectedTab(Intent intent) {
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, intent).setup().get();
        // The selected tab's label takes the bg_actionbar colour, and exactly one label may match.
        int selected = tabs.getResources().getColor(ResourceUtil.getColorId(tabs, "bg_actionbar"));
        String result = null;
        for (String name : new String[] { "bookshelf", "bookstore", "forum", "user" }) {
            TextView label = (TextView) tabs.findViewById(ResourceUtil.getId(tabs, "text_" + name));
            if (label.getCurrentTextColor() == selected) {
                assertNull("one selected tab", result);
                result = name;
            }
        }
        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("tag_" + result).isVisible());
        return result;
    }

    @Test
    public void emptyShelfOpensTheStoreTab() {
        Intent next = launch();
        assertEquals(TabHostActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("todo"));
        // Read with a default of 1, so 0 shows the splash wrote the flag.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("pref_local", Context.MODE_PRIVATE)
                .getInt("is_first_install", 1));
        assertEquals("bookstore", selectedTab(next));
    }

    @Test
    public void shelfWithABookOpensTheShelfTab() {
        BookCatalogCache.getInstance(RuntimeEnvironment.getApplication()).addShelfBook(shelfBook("1001", "星河旅人"));

        Intent next = launch();
        assertEquals("todo_book_shelf", next.getStringExtra("todo"));
        assertEquals("bookshelf", selectedTab(next));
    }
}
