package com.drabelix.reader.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.server.LocalServer;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.GsonBuilder;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the local server (the app reaches it as its http proxy), waits on background work, finds views. */
public final class TestSupport {
    private static LocalServer server;
    /** The request each screen that startedForResult started answers. */
    private static final Map<Activity, ShadowActivity.IntentForResult> requests = new IdentityHashMap<>();

    private TestSupport() {
    }

    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = LocalServer.start();
        }
        server.useAsProxy();
    }

    /** A server of each test's own (@Rule), so that what one test's users write is gone for the next. */
    public static ExternalResource freshServer() {
        return new ExternalResource() {
            private LocalServer own;

            @Override
            protected void before() throws Throwable {
                own = LocalServer.start();
                own.useAsProxy();
            }

            @Override
            protected void after() {
                own.stop();
            }
        };
    }

    /** Runs the main looper until the condition holds, and fails the test when it doesn't within 30 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        if (!waitUntil(condition, 30000)) throw new AssertionError("timed out waiting");
    }

    /** Runs the main looper until the condition holds (what background threads post arrives there). */
    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String id) {
        return (T) activity.findViewById(ResourceUtil.getId(activity, id));
    }

    public static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(View root, String id) {
        return (T) root.findViewById(ResourceUtil.getId(root.getContext(), id));
    }

    public static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    /** The list's own rows, its header and footer views left out. */
    public static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Clicks the list's row (counted after its headers) with the view its adapter makes, and gives the row's item. */
    public static Object clickRow(ListView list, int row) {
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return list.getAdapter().getItem(position);
    }

    public static ShelfBook shelfBook(String bookid, String title) {
        ShelfBook book = new ShelfBook();
        book.setBookid(bookid);
        book.setTitle(title);
        return book;
    }

    /** Starts, with its real intent, the screen that the activity asked a result of last (the request is kept for returnResult). */
    public static <T extends Activity> T startedForResult(Activity from, Class<T> screen) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        requests.put(activity, started);
        return activity;
    }

    /** Hands the screen's result to the very request that startedForResult opened it for. */
    public static void returnResult(Activity from, Activity screen) {
        ShadowActivity.IntentForResult started = requests.remove(screen);
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A server answer, read as JsonRequest reads the app's server. */
    public static <T> T answer(String json, Class<T> type) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, type);
    }

    /** Signs in as the data's user 1, "reader". */
    public static void signInAsReader() {
        new UserInfo().setUid("1").setUsername("reader").setNickname("书虫小明").writeIntoLocal(RuntimeEnvironment.getApplication());
    }
}
