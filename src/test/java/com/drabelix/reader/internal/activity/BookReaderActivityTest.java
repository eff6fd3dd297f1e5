/*
 * Robolectric tests for the reading screen, run with native graphics so drawn pixels can be
 * compared, and with a local server acting as proxy for server books. Each test opens the reader
 * through open, which waits until the reader view's page state is 5. The book is either a
 * generated three-chapter text file handed over by ACTION_VIEW or a shelf book stored first. Taps
 * go to view_text_page at fractions of its size, and the main looper is idled so that posted work
 * runs. Page content is read back from the current page's lines, and timed features are advanced
 * by idling the looper for set durations.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static com.drabelix.reader.internal.TestSupport.shelfBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanlemex.util.IOUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.TestSupport;
import com.drabelix.reader.internal.component.RemoteControlReceiver;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.WallpaperReaderSet;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.ChapterBook;
import com.drabelix.reader.internal.util.BookSearchUtil;
import com.drabelix.reader.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import zspace.plus.reader.Page;
import zspace.plus.reader.db.ChapterTable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReaderActivityTest {
	/**
	 * A server is started before each test and stopped after it, so no test sees another test's
	 * server.
	 */
	private LocalServer server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		server = LocalServer.start();
		// Makes the local server the proxy for the app's requests, which the server-book tests
		// rely on for catalogs and chapters.
		server.useAsProxy();
		app = RuntimeEnvironment.getApplication();
		// A known system brightness of 100 is the base for the brightness test, where one step up
		// gives 101.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A .txt of three chapters, each long enough for several pages. */
	private File makeBook() throws Exception {
		// Three chapters, headed 第一章 to 第三章, each with thirty numbered paragraphs of the same
		// sentence. That is long enough to span several pages, and it lets page turns and chapter
		// jumps be checked by their text.
		StringBuilder text = new StringBuilder();
		for (int chapter = 1; chapter <= 3; chapter++) {
			// The chapter number picks its numeral from "一二三" by index, so chapter 1 takes the
			// character at index 0.
			text.append("第").append("一二三".charAt(chapter - 1)).append("章 雨夜\n");
			for (int i = 1; i <= 30; i++) {
				text.append("这是第").append(chapter).append("章第").append(i).append("段，雨一直下到天亮，街上的灯一盏盏熄了。\n");
			}
		}
		// The file goes to the app's files dir under a fixed name, so making it twice in one test
		// gives the same file.
		File file = new File(app.getFilesDir(), "雨夜.txt");
		IOUtil.writeBytesToFile(text.toString().getBytes(StandardCharsets.UTF_8), file);
		return file;
	}

	private static ActivityController<BookReaderActivity> open(Intent intent) throws Exception {
		ActivityController<BookReaderActivity> controller = Robolectric.buildActivity(BookReaderActivity.class, intent).setup();
		final BookReaderActivity activity = controller.get();
		// Reading starts asynchronously; the controller is handed back only once the page state
		// has reached 5, so every test starts from the same point.
		waitUntil(() -> activity.readerView.pageState.state == 5);
		return controller;
	}

	private ActivityController<BookReaderActivity> openFile(File file) throws Exception {
		// A file URI with ACTION_VIEW, the form in which another app hands over a file to open.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		intent.setClass(app, BookReaderActivity.class);
		return open(intent);
	}

	private ActivityController<BookReaderActivity> openShelfBook(ShelfBook book) throws Exception {
		// The book is stored on the shelf before the reader opens it as a shelf book.
		BookCatalogCache.getInstance(app).addShelfBook(book);
		Intent intent = new Intent(app, BookReaderActivity.class);
		intent.putExtra("from", "from_book_shelf");
		intent.putExtra("shelf_book", book);
		return open(intent);
	}

	private static String pageText(BookReaderActivity activity) {
		StringBuilder text = new StringBuilder();
		// Joins each line's span of chars, from start to end, across the current page without
		// adding line breaks. A heading therefore runs straight into its paragraph, as in "第一章
		// 雨夜这是第1章…".
		for (Page.Line line : activity.readerView.getCurrentPage().lines) {
			text.append(line.node.chars, line.start, line.end - line.start);
		}
		return text.toString();
	}

	private static String chapterId(BookReaderActivity activity) {
		// The current chapter's book is cast to ChapterBook, so this helper only works for books
		// split into chapters.
		return ((ChapterBook) activity.readerView.pageState.chapter.book).getChapterId();
	}

	/** A tap at the given fraction of the page's width, halfway down. */
	private static void tap(BookReaderActivity activity, float xFraction) {
		tap(activity, xFraction, 0.5f);
	}

	private static void tap(BookReaderActivity activity, float xFraction, float yFraction) {
		View page = view(activity, "view_text_page");
		float x = page.getWidth() * xFraction, y = page.getHeight() * yFraction;
		// Down at time 0 and up at 10 ms at the same point make a short tap rather than a drag.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper runs what the tap posted, such as a page turn, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTextFileHandedOverOpensOnItsFirstPageAndTurnsByTouchAndVolumeKeys() throws Exception {
		// Page turning by volume key is switched on before the reader opens, so the reader has it
		// from the start.
		AppHelper.edit(app).putInt("is_volume_key_next_page", 1).commit();
		BookReaderActivity activity = openFile(makeBook()).get();
		String first = pageText(activity);
		assertTrue(first.startsWith("第一章 雨夜这是第1章第1段"));
		assertTrue(BookCatalogCache.getInstance(app).containsBook(activity.shelfBook.getBookid()));

		tap(activity, 0.1f);
		// On the first page, a tap on the left tenth only raises the first-page toast.
		assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
		tap(activity, 0.9f);
		assertEquals(2, activity.readerView.getPageNumber());
		// After one turn forward the page starts past byte 0 of the file, and its text is not part
		// of the first page.
		assertTrue(activity.readerView.pageState.start.node.byteIndex > 0);
		assertFalse(first.contains(pageText(activity)));

		// With volume-key turning on, volume up goes back to the first page.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(first, pageText(activity));

		// a tap in the middle opens the menu, back closes it and stays in the book
		tap(activity, 0.5f);
		// A tap at the middle of the page shows menubar_set, and back then hides it without
		// finishing the screen.
		assertEquals(View.VISIBLE, view(activity, "menubar_set").getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotEquals(View.VISIBLE, view(activity, "menubar_set").getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theChaptersFoundInAFileSeenFirstAreTurnedToFromTheMenu() throws Exception {
		BookReaderActivity activity = openFile(makeBook()).get();
		// the chapter detection queued for the new file reports to the open reader
		waitUntil(() -> activity.nativeCatalog != null);
		// Once the catalog is found, next chapter from the menu jumps to each chapter's heading
		// page in turn.
		view(activity, "menu_chapter_next_in_bottom_set").performClick();
		assertTrue(pageText(activity).startsWith("第二章 雨夜"));
		view(activity, "menu_chapter_next_in_bottom_set").performClick();
		assertTrue(pageText(activity).startsWith("第三章 雨夜"));
		// page turns go on from the chapter's first page: back to the end of chapter 2
		tap(activity, 0.1f);
		assertTrue(pageText(activity).endsWith("第2章第30段，雨一直下到天亮，街上的灯一盏盏熄了。"));
		// A right tap from there returns to chapter three's heading page.
		tap(activity, 0.9f);
		assertTrue(pageText(activity).startsWith("第三章 雨夜"));
	}

	@Test
	public void aFileHandedOverAgainHasItsCatalogAndJumpsToAChaptersHeading() throws Exception {
		File file = makeBook();
		ActivityController<BookReaderActivity> first = openFile(file);
		// Detection must finish before the first reader closes, so the catalog is stored by the
		// time the file is opened again.
		waitUntil(() -> first.get().nativeCatalog != null);
		// The first reader goes through pause, stop and destroy before the same file is opened a
		// second time.
		first.pause().stop().destroy();

		BookReaderActivity activity = openFile(file).get();
		view(activity, "menu_catalog").performClick();
		BookCatalogActivity catalog = TestSupport.startedForResult(activity, BookCatalogActivity.class);
		// Row 1 of the catalog started for a result is the second chapter; its result brings the
		// reader to that chapter's heading.
		TestSupport.clickRow((ListView) view(catalog, "list_view"), 1);
		TestSupport.returnResult(activity, catalog);
		assertTrue(pageText(activity).startsWith("第二章 雨夜"));
		// the stored catalog serves the menu's chapter turns too
		view(activity, "menu_chapter_next_in_bottom_set").performClick();
		assertTrue(pageText(activity).startsWith("第三章 雨夜"));
	}

	@Test
	public void aServerBookFetchesItsCatalogAndMissingChapterAndStoresThem() throws Exception {
		BookReaderActivity activity = openShelfBook(shelfBook("1001", "星河旅人")).get();
		// Opened without a stored position, the server book starts at chapter "1", fetched from
		// the local server.
		assertEquals("1", chapterId(activity));
		assertTrue(pageText(activity).startsWith("港口的灯一盏接一盏地亮起来"));
		// The fetched chapter is written to the book's chapter table in the download dir, and the
		// catalog is kept in the shelf cache.
		ChapterTable table = ChapterTable.from(app, BookHelper.getBookDownloadDir(app), BookHelper.getBookDownloadName("1001"));
		assertTrue(table.queryContent("1").startsWith("港口的灯"));
		table.close();
		assertNotNull(BookCatalogCache.getInstance(app).getCatalogContent("1001"));

		// the next chapter, turned to from the menu, is fetched the same way
		view(activity, "menu_chapter_next_in_bottom_set").performClick();
		// Chapter 2 is fetched asynchronously, so the wait needs both page state 5 and chapter id
		// "2".
		waitUntil(() -> activity.readerView.pageState.state == 5 && "2".equals(chapterId(activity)));

		// pre-download: all chapters (the third action; dividers lie between them)
		view(activity, "menu_cache").performClick();
		Dialog cache = ShadowDialog.getLatestDialog();
		((ListLayout) cache.findViewById(ResourceUtil.getId(activity, "list_layout"))).getChildAt(4).performClick();
		// Pre-download ends with the "预读完成" toast, after which chapter 3, never opened, is in the
		// chapter table too.
		waitUntil(() -> "预读完成".equals(ShadowToast.getTextOfLatestToast()));
		table = ChapterTable.from(app, BookHelper.getBookDownloadDir(app), BookHelper.getBookDownloadName("1001"));
		assertFalse(table.queryContent("3").isEmpty());
		table.close();

		view(activity, "menu_refresh").performClick();
		// Refreshing the catalog from the menu ends with its own toast.
		waitUntil(() -> "目录已更新".equals(ShadowToast.getTextOfLatestToast()));
		view(activity, "menu_info").performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		// Book info opens the detail screen for the same book id.
		assertEquals(BookDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", ((StoreBook) details.getParcelableExtra("store_book")).getBookid());
	}

	@Test
	public void aForeignSourcesChapterIsReadFromItsPage() throws Exception {
		ShelfBook book = shelfBook("s01", "雾城夜话");
		book.setServertag("sougou");
		// The book gets this source's tag and the md taken from the source's search result, the
		// same fields a search would supply.
		book.setBookmd(BookSearchUtil.searchSouGou("雾城夜话", 1).getList().get(0).getMd());
		BookReaderActivity activity = openShelfBook(book).get();
		assertEquals("1", chapterId(activity));
		assertTrue(activity.readerView.foreignServer);
		assertFalse(pageText(activity).isEmpty());

		// the source link at the top right offers the chapter's page
		tap(activity, 0.98f, 0.01f);
		APPromptDialog dialog = (APPromptDialog) ShadowDialog.getLatestDialog();
		// The dialog's right button opens the current chapter's own URL in the web screen.
		dialog.findViewById(ResourceUtil.getId(activity, "btn_right")).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(((ChapterBook) activity.readerView.pageState.chapter.book).getUrl(), web.getStringExtra("url"));
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void theCatalogJumpsToAChapterAndMarksTheStoredOnes() throws Exception {
		BookReaderActivity activity = openShelfBook(shelfBook("1003", "刀客与酒")).get();
		view(activity, "menu_catalog").performClick();
		// getNextStartedActivityForResult gives the request the reader made, so the catalog is
		// built from the exact same intent.
		Intent catalogIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, catalogIntent).setup().get();
		PTRListView list = (PTRListView) view(catalog, "list_view");
		int header = list.getHeaderViewsCount();
		// the chapter read is shown first, below the pull-to-refresh header
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(header, list.getFirstVisiblePosition());
		// Four chapters lie between the header and footer views.
		assertEquals(4, list.getCount() - header - list.getFooterViewsCount());
		View first = list.getAdapter().getView(header, null, list);
		View third = list.getAdapter().getView(header + 2, null, list);
		// The first chapter, already read and so stored, is marked downloaded; the third is not.
		assertEquals(View.VISIBLE, first.findViewById(ResourceUtil.getId(catalog, "text_downloaded")).getVisibility());
		assertEquals(View.GONE, third.findViewById(ResourceUtil.getId(catalog, "text_downloaded")).getVisibility());

		catalog.onAction(null, 1009, null);
		// After action 1009 the first row holds chapter "4", the last of the four, so the list now
		// runs from last to first.
		assertEquals("4", catalog.chapters.get(0).getChapterId());
		catalog.onAction(null, 1010, null);

		// Clicking header + 2 later leads to chapter "3", so after action 1010 the rows are back
		// in ascending order.
		list.performItemClick(third, header + 2, header + 2);
		assertEquals(4001, shadowOf(catalog).getResultCode());
		shadowOf(activity).receiveResult(catalogIntent, 4001, shadowOf(catalog).getResultIntent());
		// Delivering the catalog's 4001 result moves the reader to chapter "3" once its page state
		// is 5 again.
		waitUntil(() -> activity.readerView.pageState.state == 5 && "3".equals(chapterId(activity)));
	}

	@Test
	public void aBookmarkAddedIsListedAndJumpsBack() throws Exception {
		BookReaderActivity activity = openFile(makeBook()).get();
		// The bookmark is made on page 2.
		tap(activity, 0.9f);
		view(activity, "menu_add_bookmark").performClick();
		assertEquals("已加入书签", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(activity, "image_view_has_bookmark").getVisibility());
		// Turning back to page 1 hides the bookmark mark, which belongs to the marked page only.
		tap(activity, 0.1f);
		assertEquals(View.GONE, view(activity, "image_view_has_bookmark").getVisibility());

		view(activity, "menu_catalog").performClick();
		Intent catalogIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, catalogIntent).setup().get();
		((RadioButton) view(catalog, "radio_bookmark")).setChecked(true);
		ListView bookmarks = (ListView) view(catalog, "list_view_bookmark");
		assertEquals(View.VISIBLE, bookmarks.getVisibility());
		// The bookmark tab lists exactly the one bookmark just made.
		assertEquals(1, bookmarks.getCount());
		bookmarks.performItemClick(bookmarks.getAdapter().getView(0, null, bookmarks), 0, 0);
		// Clicking the bookmark and delivering the catalog's result returns the reader to page 2,
		// with the mark shown again.
		shadowOf(activity).receiveResult(catalogIntent, 4001, shadowOf(catalog).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.readerView.getPageNumber());
		assertEquals(View.VISIBLE, view(activity, "image_view_has_bookmark").getVisibility());
	}

	@Test
	public void fontSizeAndNightModeChangeWhatIsDrawn() throws Exception {
		BookReaderActivity activity = openFile(makeBook()).get();
		// The page count and background color are read before the changes so they can be compared
		// after.
		int pages = activity.readerView.getPageCount();
		int background = activity.readerView.getBackgroundColor();
		for (int i = 0; i < 4; i++) view(activity, "menu_font_size_plus").performClick();
		// Four presses of font plus end at size 22, and the larger text needs more pages for the
		// same book.
		assertEquals(22, AppHelper.getTextSize(activity));
		assertTrue(activity.readerView.getPageCount() > pages);

		view(activity, "menu_night_mode").performClick();
		// Night mode changes the background color and relabels its button "日间"; a second press
		// restores the first color.
		assertNotEquals(background, activity.readerView.getBackgroundColor());
		assertEquals("日间", ((TextView) view(activity, "menu_night_mode")).getText().toString());
		view(activity, "menu_night_mode").performClick();
		assertEquals(background, activity.readerView.getBackgroundColor());
	}

	/** The page as drawn. */
	private static Bitmap drawn(BookReaderActivity activity) {
		View page = view(activity, "view_text_page");
		// Draws the page view into an ARGB_8888 bitmap of its own size; the class's native
		// graphics mode makes those pixels real.
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void anOwnPictureBecomesTheBackgroundUntilItIsDeleted() throws Exception {
		BookReaderActivity activity = openFile(makeBook()).get();
		ListLayout wallpapers = (ListLayout) view(activity, "list_layout_wallpaper");
		// Child 18 of the wallpaper row asks for an image through ACTION_GET_CONTENT.
		wallpapers.getChildAt(18).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
		// The picked image comes back as a content URI with RESULT_OK.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		// the picture is kept as a file of the app's and drawn under the text
		String saved = WallpaperReaderSet.readFromLocal(app).getWallpaperList().get(0).path;
		// The pixel at (2, 2) of the drawn page equals the top-left pixel of the picture the app
		// saved.
		assertEquals(BitmapFactory.decodeFile(saved).getPixel(0, 0), drawn(activity).getPixel(2, 2));
		// With the picture added the row has 21 children; after the deletion it is back to 20 and
		// the stored list is empty.
		assertEquals(21, wallpapers.getChildCount());

		// A long press on the picture asks for confirmation, and the dialog's left button deletes
		// it.
		wallpapers.getChildAt(18).performLongClick();
		((APPromptDialog) ShadowDialog.getLatestDialog()).findViewById(ResourceUtil.getId(activity, "btn_left")).performClick();
		// With the picture gone, the page is drawn on the plain color #efe7cf.
		assertEquals(Color.parseColor("#efe7cf"), drawn(activity).getPixel(2, 2));
		assertEquals(20, wallpapers.getChildCount());
		assertTrue(WallpaperReaderSet.readFromLocal(app).getWallpaperList().isEmpty());
	}

	@Test
	public void theScreenStaysOnForTheTimeSetAndTheStatusBarShowsTheBattery() throws Exception {
		// Keeps the screen awake for two minutes after the last activity.
		AppHelper.setBrightnessWakeTime(app, "brightness_wake_time_two_minutes");
		BookReaderActivity activity = openFile(makeBook()).get();
		// The reader holds a wake lock as soon as it opens.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		// Tapping after 90 s restarts the two-minute count. At 180 s from opening, only 90 s have
		// passed since the tap, so the lock is still held; 40 s later, 130 s after the tap, it is
		// released.
		tap(activity, 0.9f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertFalse(lock.isHeld());

		// the battery level follows the time at the bottom left
		Bitmap before = drawn(activity);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		activity.sendBroadcast(battery.putExtra("level", 40).putExtra("scale", 100));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap after = drawn(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		Paint paint = new Paint();
		paint.setTextSize(12 * density);
		// left is 16 dp plus the width of "00:00 " at 12 dp text, and bottom is 8 dp above the
		// page's bottom. At density 2, for example, left is 32 px plus "00:00 " measured at 24 px,
		// and bottom is the height minus 16 px.
		int left = (int) (16 * density + paint.measureText("00:00 ")), bottom = (int) (after.getHeight() - 8 * density);
		boolean changed = false;
		for (int x = left; x < after.getWidth() / 2; x++) {
			for (int y = bottom - (int) (12 * density); y < bottom; y++) {
				// Any pixel that differs in the band from left to mid-width, 12 dp high above
				// bottom, counts as the battery being redrawn.
				changed |= before.getPixel(x, y) != after.getPixel(x, y);
			}
		}
		assertTrue(changed);
	}

	@Test
	public void theReadingPositionIsRestoredOnReopening() throws Exception {
		ActivityController<BookReaderActivity> controller = openFile(makeBook());
		BookReaderActivity activity = controller.get();
		tap(activity, 0.9f);
		tap(activity, 0.9f);
		// The start byte and text of page 3 are kept for comparison after reopening.
		int byteIndex = activity.readerView.pageState.start.node.byteIndex;
		String text = pageText(activity);
		// The reader goes through pause, stop and destroy, after which the shelf entry holds the
		// position that the reopen checks.
		controller.pause().stop().destroy();

		// The reopened reader gets the stored shelf entry, not the object held by the first
		// activity.
		ShelfBook book = BookCatalogCache.getInstance(app).getShelfBook(activity.shelfBook.getBookid());
		Intent intent = new Intent(app, BookReaderActivity.class);
		intent.putExtra("from", "from_book_shelf");
		intent.putExtra("shelf_book", book);
		BookReaderActivity reopened = open(intent).get();
		assertEquals(byteIndex, reopened.readerView.pageState.start.node.byteIndex);
		assertEquals(text, pageText(reopened));
	}

	@Test
	public void readingAloudTurnsThePageUntilAMediaButtonStopsIt() throws Exception {
		BookReaderActivity activity = openFile(makeBook()).get();
		view(activity, "menu_speak").performClick();
		// Reading aloud starts from the menu.
		assertTrue(activity.isSpeaking());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Two minutes of looper time while speaking carry the reader past page 1.
		assertTrue(activity.readerView.getPageNumber() > 1);

		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
		press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		// The receiver is called directly with a headset-hook press, which stops the speaking.
		new RemoteControlReceiver().onReceive(app, press);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isSpeaking());

		// unplugging the headset stops it too
		view(activity, "menu_speak").performClick();
		assertTrue(activity.isSpeaking());
		// The broadcast is sent through the application, so the reader's own registered receiver
		// gets it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isSpeaking());
	}

	@Test
	public void theMenuSetsBrightnessFullScreenOrientationAndAutoRead() throws Exception {
		BookReaderActivity activity = openFile(makeBook()).get();
		view(activity, "menu_brightness_plus").performClick();
		// The system brightness of 100 plus one step gives 101, so the window brightness is 101 /
		// 255 ≈ 0.396 and the app no longer follows the system setting.
		assertFalse(AppHelper.isSystemBrightness(app));
		assertEquals(101 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		view(activity, "menu_switch_system_brightness").performClick();
		assertTrue(AppHelper.isSystemBrightness(app));
		// A negative screenBrightness leaves the window on the system brightness again.
		assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);

		view(activity, "menu_fullscreen").performClick();
		// Full screen sets FLAG_FULLSCREEN on the window, and the orientation button asks for
		// landscape.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		view(activity, "menu_orientation").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// auto-read turns a page at once, then one every 5 s at the default speed, until stopped
		view(activity, "menu_auto_read").performClick();
		// Starting auto-read turns to page 2 at once, and 5 s more reach page 3.
		assertEquals(2, activity.readerView.getPageNumber());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, activity.readerView.getPageNumber());
		view(activity, "menu_stop_auto_read").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// After stopping, a full minute passes with no further turn.
		assertEquals(3, activity.readerView.getPageNumber());
	}

	@Test
	public void leavingAStoreBookOffersTheShelfAndAddsItThere() throws Exception {
		// A store book that is not on the shelf, opened for reading online.
		StoreBook book = new StoreBook();
		book.setBookid("1002");
		book.setTitle("青石巷");
		Intent intent = new Intent(app, BookReaderActivity.class);
		intent.putExtra("from", "from_book_online");
		intent.putExtra("store_book", book);
		BookReaderActivity activity = open(intent).get();
		// Back asks whether to add the book to the shelf instead of closing at once.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		APPromptDialog dialog = (APPromptDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否加入书架?", ((TextView) dialog.findViewById(ResourceUtil.getId(activity, "text_msg"))).getText().toString());
		dialog.findViewById(ResourceUtil.getId(activity, "btn_left")).performClick();
		// The left button adds the book and finishes. The new shelf entry starts at chapter "1",
		// and its catalog is stored.
		assertTrue(activity.isFinishing());
		ShelfBook added = BookCatalogCache.getInstance(app).getShelfBook("1002");
		assertEquals("1", added.getLastpositionChapterId());
		assertNotNull(BookCatalogCache.getInstance(app).getCatalogContent("1002"));
	}
}
