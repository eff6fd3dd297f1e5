/*
 * Checks that settings changed on the settings screen, reached from the reader's menu, take effect
 * in the reader once the screen's result returns. The settings covered are flip animation,
 * volume-key paging, wake time, tap-anywhere paging and a downloaded typeface. Before each test, a
 * text file with a heading and 300 lines is written, added to the shelf as a native book and
 * opened. The test then waits until the book spans more than one page. open and back pair
 * startedForResult with returnResult, so every change reaches the reader as an activity result.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.util.DrawableUtil;
import com.lanlemex.util.IOUtil;
import com.lanlemex.util.ResourceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import zspace.plus.reader.Page;
import zspace.plus.reader.PageController;

/** The reader's settings, typefaces and change of source, reached from the reader's own menu. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    private Application app;
    /**
     * Kept so the wake-time test can pause and resume the reader.
     */
    private ActivityController<BookReaderActivity> readerController;
    private BookReaderActivity reader;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "长夜.txt");
        StringBuilder text = new StringBuilder("第一章 长夜\n");
        // Three hundred numbered lines make the book long enough to span several pages.
        for (int i = 0; i < 300; i++) text.append("这是第").append(i).append("行，夜还很长，路也很长。\n");
        IOUtil.writeBytesToFile(text.toString().getBytes(StandardCharsets.UTF_8), file);
        ShelfBook book = ShelfBook.fromNativeBook(file.getPath());
        BookCatalogCache.getInstance(app).addShelfBook(book);
        readerController = Robolectric.buildActivity(BookReaderActivity.class, new Intent(app, BookReaderActivity.class)
                .putExtra("from", "from_book_shelf").putExtra("shelf_book", book)).setup();
        reader = readerController.get();
        TestSupport.waitUntil(() -> reader.readerView.getPageCount() > 1);
    }

    /** Clicks the reader's menu entry and starts the screen it asked for, with its real intent. */
    private <T extends Activity> T open(String menuId, Class<T> screen) {
        view(reader, menuId).performClick();
        return TestSupport.startedForResult(reader, screen);
    }

    /** The screen closes and its result reaches the reader. */
    private void back(Activity screen) {
        // The screen is finished before its result is handed to the reader, as a real close would
        // do.
        screen.finish();
        TestSupport.returnResult(reader, screen);
    }

    /** Picks the action with the text in the dialog shown last. */
    private static void pickAction(String text) {
        ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(
                ResourceUtil.getId(RuntimeEnvironment.getApplication(), "list_layout"));
        // Scans the rows of list_layout and clicks the first whose "text" label equals the given
        // text. Rows without that label are skipped, and no match fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(ResourceUtil.getId(list.getContext(), "text"));
            if (label != null && text.equals(label.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    @Test
    public void theFlipModePickedIsTheReadersAfterReturn() {
        BookReaderSettingActivity settings = open("menu_more", BookReaderSettingActivity.class);
        view(settings, "layout_page_flip").performClick();
        pickAction("平移");
        assertEquals("平移", ((TextView) view(settings, "text_desc_page_flip")).getText().toString());
        back(settings);
        // pageController is a private field, so it is read by reflection.
        PageController controller = ReflectionHelpers.getField(reader, "pageController");
        // The "平移" choice maps to Page.Animation.slide.
        assertEquals(Page.Animation.slide, controller.getAnimation());
    }

    @Test
    public void volumeKeysTurnPagesOnlyWhileTheSwitchIsOn() {
        BookReaderSettingActivity settings = open("menu_more", BookReaderSettingActivity.class);
        // This click turns the switch on; the same click later turns it off again.
        view(settings, "switch_volume_next_page").performClick();
        back(settings);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // With the switch on, one volume-down press moves from page 1 to page 2.
        assertEquals(2, reader.readerView.getPageNumber());

        settings = open("menu_more", BookReaderSettingActivity.class);
        view(settings, "switch_volume_next_page").performClick();
        back(settings);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // With the switch off, the same key leaves the page at 2.
        assertEquals(2, reader.readerView.getPageNumber());
    }

    @Test
    public void theScreenStaysOnForTheTimePicked() {
        BookReaderSettingActivity settings = open("menu_more", BookReaderSettingActivity.class);
        view(settings, "layout_brightness_wake_time").performClick();
        pickAction("2分钟");
        assertEquals("2分钟", ((TextView) view(settings, "text_desc_brightness_wake_time")).getText().toString());
        back(settings);
        // Pausing and resuming makes the reader take the wake lock read next, under the new time.
        readerController.pause().resume();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock is still held at 119 s and released by 121 s, which brackets the two-minute
        // choice of 120 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(lock.isHeld());
    }

    @Test
    public void aTapAnywhereTurnsForwardWhenFullScreenPagingIsOn() {
        BookReaderSettingActivity settings = open("menu_more", BookReaderSettingActivity.class);
        view(settings, "switch_full_screen_next_page").performClick();
        back(settings);
        View page = view(reader, "view_text_page");
        // Taps at x = 10, near the left edge, and at the page's middle. Each tap is a down and an
        // up at y = 100, 50 ms apart.
        for (float x : new float[] { 10, page.getWidth() / 2f }) {
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 100, 0));
        }
        // Both taps turn forward, from page 1 to page 3, and the middle tap does not bring up the
        // menu bar.
        assertEquals(3, reader.readerView.getPageNumber());
        assertNotEquals(View.VISIBLE, view(reader, "menubar_set").getVisibility());
    }

    @Test
    public void aDownloadedFaceBecomesTheReadersTypeface() throws Exception {
        BookReaderSettingActivity settings = open("menu_more", BookReaderSettingActivity.class);
        view(settings, "layout_type_face").performClick();
        final BookReaderTypeFaceActivity faces = Robolectric.buildActivity(BookReaderTypeFaceActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) view(faces, "list_view");
        // The kaiti face is expected to be downloaded to this path.
        final File font = new File(DrawableUtil.getTypeFacePath(app, "type_face_kaiti"));

        // Row 3 is the kaiti face. The first click starts its download, and the state label then
        // reads 已下载.
        list.getAdapter().getView(3, null, list).performClick();
        TestSupport.waitUntil(() -> "已下载".equals(((TextView) list.getAdapter().getView(3, null, list)
                .findViewById(ResourceUtil.getId(faces, "text_state"))).getText().toString()));
        assertTrue(font.isFile());
        // A second click on the downloaded face selects it, saves its name and closes the face
        // list.
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals("type_face_kaiti", AppHelper.getTypeFace(app));
        assertTrue(faces.isFinishing());

        back(settings);
        // After the settings result reaches the reader, its text paint must use a typeface other
        // than the default normal one.
        PageController controller = ReflectionHelpers.getField(reader, "pageController");
        Typeface face = controller.style.textPaint.getTypeface();
        assertNotNull(face);
        assertNotEquals(Typeface.defaultFromStyle(Typeface.NORMAL), face);
    }
}
