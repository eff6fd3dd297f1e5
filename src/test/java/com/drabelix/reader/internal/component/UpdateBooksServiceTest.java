/*
 * Robolectric tests for the nightly book update service and for the boot receiver that starts it.
 * Books are put on the shelf with a one-chapter catalog, and the default time zone is shifted so
 * the device clock reads a chosen time of day. The service then runs its check by itself on
 * creation. The tests poll the catalog cache for the new-chapter flag, then read the run flag in
 * preferences and the notification. They finish by sending the notification's intent to a running
 * main screen, which is expected to switch to the shelf tab.
 */
package com.drabelix.reader.internal.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateBooksServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Each call adds the book and stores a catalog whose only chapter carries `lastChapterId`, so
     * the service's comparison with the server starts after that chapter.
     */
    private static void shelve(BookCatalogCache cache, String bookid, String lastChapterId) {
        cache.addShelfBook(TestSupport.shelfBook(bookid, "book " + bookid));
        BookCatalogItem chapter = new GsonBuilder().create().fromJson("{\"chapterid\":\"" + lastChapterId + "\"}", BookCatalogItem.class);
        BookCatalog catalog = new BookCatalog();
        catalog.setChapterList(Collections.singletonList(chapter));
        // The catalog is written with a Gson that keeps only exposed fields, matching the form the
        // cache stores.
        cache.updateCatalogContent(bookid, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog), null);
    }

    /** Sets the default time zone so that the clock reads the given time of day now. */
    private static void clockAt(int hour, int minute) {
        long day = 24 * 3600 * 1000L;
        // Adding `day` before the final modulo keeps the result in 0 to `day - 1` even when the
        // target time is earlier. For example, at 10:00 UTC with a target of 21:30 the offset is
        // (77,400,000 − 36,000,000 + 86,400,000) mod 86,400,000 = 41,400,000 ms, or +11:30, which
        // fits in an int.
        long offset = ((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void nightlyCheckMarksBooksWithNewChapters() throws Exception {
        // The default zone is process-wide, so it is saved and restored in `finally` to avoid
        // leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            checkAtNine();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void checkAtNine() throws Exception {
        BookCatalogCache cache = BookCatalogCache.getInstance(RuntimeEnvironment.getApplication());
        shelve(cache, "1001", "1");     // the server has more chapters
        shelve(cache, "1002", "99");    // no chapter after this one on the server
        clockAt(21, 30);
        // the service's own check finds it is 21:xx and runs the update once
        ServiceController<UpdateBooksService> controller = Robolectric.buildService(UpdateBooksService.class).create();
        UpdateBooksService service = controller.get();
        TestSupport.waitUntil(() -> "1".equals(cache.getField("1001", "hasnew")));
        SharedPreferences prefs = service.getSharedPreferences("pref_local", Context.MODE_PRIVATE);
        // The preference `is_run` is set to 1 once the check has run during that hour.
        assertEquals(1, prefs.getInt("is_run", 0));
        // Book "1002" already holds the last chapter the server has, so its flag stays "0".
        assertEquals("0", cache.getField("1002", "hasnew"));
        // after that hour the flag is cleared, so the next evening checks again
        clockAt(22, 30);
        // The schedule check is called directly at 22:30 to show that the flag is reset outside
        // the 21:00 hour.
        UpdateBooksService.checkSchedule(service);
        assertEquals(0, prefs.getInt("is_run", 1));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted from background work, so the test polls for its id.
        TestSupport.waitUntil(() -> shadowOf(manager).getNotification(10002) != null);
        Notification notification = shadowOf(manager).getNotification(10002);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TabHostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("todo_start_bookshelf", open.getStringExtra("todo"));
        controller.destroy();

        // the running main screen (on the store tab) turns to the shelf
        ActivityController<TabHostActivity> tabs = Robolectric.buildActivity(TabHostActivity.class).setup();
        assertTrue(tabs.get().getSupportFragmentManager().findFragmentByTag("tag_bookstore").isVisible());
        // Delivering the notification's intent to the existing activity through `newIntent` must
        // switch it from the store tab to the shelf.
        tabs.newIntent(open);
        assertTrue(tabs.get().getSupportFragmentManager().findFragmentByTag("tag_bookshelf").isVisible());
    }

    @Test
    public void bootStartsTheCheckWhenAutoUpdateIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // With auto update in its default state, the boot broadcast is expected to start the
        // update service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateBooksService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AppHelper.setAutoUpdateEnabled(app, false);
        // Once auto update is turned off, the same broadcast starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
