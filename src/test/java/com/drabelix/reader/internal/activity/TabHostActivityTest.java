/*
 * Robolectric tests for the main tabbed screen, each building the activity through `start()`
 * against the application held in `app`. The tests cover four behaviours: tab switching and
 * recolouring, hiding the bottom bar on a broadcast, the two-press back exit that hands saved
 * downloads to a service, and the startup version check. The version tests depend on the server
 * that `TestSupport` starts once for the class. They observe background work only by polling, with
 * `TestSupport.waitUntil` or by draining the main looper. Shared singletons such as `AppHolder`
 * are set up before the activity is created, because the activity reads them while it starts.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.shelfBook;
import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.component.DownloadBooksService;
import com.drabelix.reader.internal.component.PhoneStateService;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.ResourceUtil;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, before any test, so each test that reaches the network finds
        // the server already up.
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private TabHostActivity start() {
        // `setup()` drives create, start, post-create and resume, so the views and the initial
        // fragment exist when the tests look them up.
        return Robolectric.buildActivity(TabHostActivity.class, new Intent(app, TabHostActivity.class)).setup().get();
    }

    @Test
    public void tabClickSwitchesAndRecolours() {
        TabHostActivity activity = start();
        // The fragment reference is kept so the test can later check by identity that switching
        // back reuses this object.
        Fragment store = activity.getSupportFragmentManager().findFragmentByTag("tag_bookstore");
        view(activity, "tab_forum").performClick();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag_forum").isVisible());
        assertTrue(store.isDetached());
        // The selected colour is resolved by resource name at run time; the unselected tab is
        // expected to use a fixed opaque colour literal instead.
        int selected = activity.getResources().getColor(ResourceUtil.getColorId(activity, "bg_actionbar"));
        assertEquals(selected, ((TextView) view(activity, "text_forum")).getCurrentTextColor());
        assertEquals(0xFF4D4D4D, ((TextView) view(activity, "text_bookstore")).getCurrentTextColor());

        // back on the first tab, its fragment is attached again, not made anew
        view(activity, "tab_bookstore").performClick();
        assertSame(store, activity.getSupportFragmentManager().findFragmentByTag("tag_bookstore"));
        assertTrue(store.isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag_forum").isDetached());
    }

    @Test
    public void tabBarFollowsTheToggleBroadcast() {
        TabHostActivity activity = start();
        // The hidden flag is set on the shared holder before the broadcast, because the test
        // expects the receiver to read the flag rather than simply flip the bar.
        AppHolder.getInstance(activity).setTabBottomHidden(true);
        activity.sendBroadcast(new Intent("com.drabelix.action.broadcast_toggle_tab_bottom"));
        // Broadcasts are delivered on the main looper, so it must be idled before the visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(activity, "tab_group").getVisibility());

        AppHolder.getInstance(activity).setTabBottomHidden(false);
        activity.sendBroadcast(new Intent("com.drabelix.action.broadcast_toggle_tab_bottom"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(activity, "tab_group").getVisibility());
    }

    @Test
    public void backTwiceFinishesAndHandsPendingDownloadsOn() {
        ShelfBook book = shelfBook("1002", "青石巷");
        // an unfinished download saved in the registry
        AppHolder.getInstance(app).getTaskManager().updateRecord(new DownloadBookTask(app, book));
        AppHolder.release(); // the record is read back from its store, as after a restart

        TabHostActivity activity = start();
        // Creating the activity is expected to start the phone state service first, before
        // anything else is queued.
        assertEquals(PhoneStateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed but only shows the exit hint; the activity keeps
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(ResourceUtil.getStringId(activity, "hint_exit")), ShadowToast.getTextOfLatestToast());

        // A second press right after the first finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
        // Finishing stops the phone state service that creation started.
        assertEquals(PhoneStateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent download = null;
        // The whole started-service queue is drained, keeping the last `DownloadBooksService`
        // intent, because other services may have been queued before it.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (DownloadBooksService.class.getName().equals(intent.getComponent().getClassName())) download = intent;
        }
        assertNotNull(download);
        ArrayList<ShelfBook> books = download.getParcelableArrayListExtra("book_list");
        // Book "1002" was saved in the registry before the restart, so the handed-on list is
        // expected to contain it first.
        assertEquals("1002", books.get(0).getBookid());
    }

    @Test
    public void newerVersionOnTheServerIsOffered() throws Exception {
        TabHostActivity activity = start();
        // The version check answers on a background thread, so the test polls until a dialog
        // appears rather than checking once.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // the first request registered the install and keeps its token for the next ones
        assertFalse(AppHelper.getToken(app).isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View update = null;
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            // The update button is found by its exact visible text among the touchable views; if
            // none matches, `update` stays null and the click below fails the test.
            if (v instanceof TextView && "立即更新".contentEquals(((TextView) v).getText())) update = v;
        }
        update.performClick();

        Intent service = null;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (UpgradeAPKService.class.getName().equals(intent.getComponent().getClassName())) service = intent;
        }
        // The upgrade service receives the download address, which must point at an `.apk` file.
        assertTrue(service.getStringExtra("url").endsWith(".apk"));
        // Choosing to update also dismisses the prompt.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionShowsNoPrompt() throws Exception {
        // The installed version name is set to "1.1" before the activity starts, which this test
        // expects to match the version the server reports.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        // No dialog will ever appear to wait for, so the test tracks the shared task pool instead.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) APThreadPool.getTaskInstance().getExecutor();
        long done = tasks.getCompletedTaskCount();
        start();
        // the check has been answered (and its result posted) once every task started so far is done
        TestSupport.waitUntil(() -> tasks.getCompletedTaskCount() > done && tasks.getCompletedTaskCount() == tasks.getTaskCount());
        // The posted result runs only when the main looper is idled, so the dialog check comes
        // after this call.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
