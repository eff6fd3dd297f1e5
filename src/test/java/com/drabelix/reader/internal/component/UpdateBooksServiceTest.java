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
import android.os.Looper;

import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.GsonBuilder;

import java.util.Collections;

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

    private static void shelve(BookCatalogCache cache, String bookid, String lastChapterId) {
        ShelfBook book = new ShelfBook();
        book.setBookid(bookid);
        book.setTitle("book " + bookid);
        cache.addShelfBook(book);
        BookCatalogItem chapter = new GsonBuilder().create().fromJson("{\"chapterid\":\"" + lastChapterId + "\"}", BookCatalogItem.class);
        BookCatalog catalog = new BookCatalog();
        catalog.setChapterList(Collections.singletonList(chapter));
        cache.updateCatalogContent(bookid, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog), null);
    }

    @Test
    public void nightlyCheckMarksBooksWithNewChapters() throws Exception {
        ServiceController<UpdateBooksService> controller = Robolectric.buildService(UpdateBooksService.class).create();
        UpdateBooksService service = controller.get();
        BookCatalogCache cache = BookCatalogCache.getInstance(service);
        shelve(cache, "1001", "1");     // the server has more chapters
        shelve(cache, "1002", "99");    // no chapter after this one on the server

        service.handler.sendEmptyMessage(2); // what the 21:00 check sends
        TestSupport.waitUntil(() -> "1".equals(cache.getField("1001", "hasnew")));
        assertEquals(1, service.getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("is_run", 0));
        assertEquals("0", cache.getField("1002", "hasnew"));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitUntil(() -> shadowOf(manager).getNotification(10002) != null);
        Notification notification = shadowOf(manager).getNotification(10002);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TabHostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("todo_start_bookshelf", open.getStringExtra("todo"));
        controller.destroy();

        // the running main screen (on the store tab) turns to the shelf
        ActivityController<TabHostActivity> tabs = Robolectric.buildActivity(TabHostActivity.class).setup();
        assertTrue(tabs.get().getSupportFragmentManager().findFragmentByTag("tag_bookstore").isVisible());
        tabs.newIntent(open);
        assertTrue(tabs.get().getSupportFragmentManager().findFragmentByTag("tag_bookshelf").isVisible());
    }

    @Test
    public void bootStartsTheCheckWhenAutoUpdateIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateBooksService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AppHelper.setAutoUpdateEnabled(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
