/*
 * Shows one book for reading and runs the reading menus around it: settings, wallpapers and
 * colours, bookmarks, reading aloud and automatic paging. There are two kinds of book. A native
 * book is a local text file opened directly in ReaderView. A chapter book is served chapter by
 * chapter by a BookProvider. onCreate builds a TextPageView, a ReaderView and a PageController,
 * registers broadcast receivers, and then calls loadFromIntent. loadFromIntent picks the book
 * source and applies the stored preferences. The fields fromSource, isNativeBook, bookProvider,
 * shelfBook, storeBook and nativeCatalog decide which branch almost every handler takes. The
 * reading position goes to BookCatalogCache on pause, on exit and on destroy. A main-looper
 * Handler runs the speak timer, the screen-on timeout and chapter-detection results.
 */
package com.drabelix.reader.internal.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.BitmapUtil;
import com.lanlemex.util.FileUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionDialog;
import com.lanlemex.widget.APActionDialog.OnActionDialogListener;
import com.lanlemex.widget.APDialog;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ListLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iflytek.cloud.SpeechUtility;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.adapter.WallpaperAdapter;
import com.drabelix.reader.internal.component.RemoteControlReceiver;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.db.BookmarkStore;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.WallpaperReader;
import com.drabelix.reader.internal.json.entity.WallpaperReaderSet;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.ChapterBook;
import com.drabelix.reader.internal.reader.book.NativeBook;
import com.drabelix.reader.internal.reader.book.OfflineBook;
import com.drabelix.reader.internal.reader.impl.DefaultBookProvider;
import com.drabelix.reader.internal.reader.impl.ForeignBookProvider;
import com.drabelix.reader.internal.reader.impl.OnlineBookProvider;
import com.drabelix.reader.internal.reader.impl.ReaderView;
import com.drabelix.reader.internal.task.CatalogDownloadTask;
import com.drabelix.reader.internal.task.ChapterDetectTask;
import com.drabelix.reader.internal.download.DownloadListener;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.util.DrawableUtil;
import com.drabelix.reader.internal.util.SpeakHelper;
import com.drabelix.reader.internal.util.SpeakerItem;
import com.drabelix.reader.internal.widget.ColorPickerView;
import com.drabelix.reader.internal.widget.ToggleChangeListener;
import com.drabelix.reader.internal.widget.ToggleImageView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import zspace.plus.reader.Page;
import zspace.plus.reader.PageController;
import zspace.plus.reader.ReaderCallback;
import zspace.plus.reader.book.Book;
import zspace.plus.reader.book.BookProvider;
import zspace.plus.reader.db.ChapterTable;
import zspace.plus.reader.layout.text.ByteIndex;
import zspace.plus.reader.layout.text.ReaderPageState;
import zspace.plus.reader.layout.text.TextNode;
import zspace.plus.reader.layout.text.TextPosition;
import zspace.plus.reader.view.TextPageView;

/**
 * One instance handles menu clicks, the brightness toggle, wallpaper list taps, download-record
 * changes and reader events. onCreate registers it with the page view, the reader and the task
 * manager, and onDestroy removes it from each. The static nested classes below each keep a
 * reference to the activity and forward their callbacks to it.
 */
public class BookReaderActivity extends BaseActivity 
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
            ListLayout.OnItemClickListener, ListLayout.OnItemLongClickListener,
            DownloadListener, ToggleChangeListener, ReaderCallback {
    
    /**
     * Holds the last prompt dialog built, either for deleting a wallpaper or for offering to add
     * the book to the shelf; only the newest one is kept.
     */
    private APPromptDialog dialog;
    
    /**
     * Set by saveReadStateOnce. exitReader and onDestroy both call that method, so the position is
     * written once at the end of the activity. onPause calls saveReadState directly and is not
     * gated by this flag.
     */
    private boolean stateSaved;

    /**
     * True from a successful startAutoRead until stopAutoRead. autoReadPaused marks a pause that
     * onResume, a tap on the menu space, or a speed change undoes; both false means auto reading
     * is off.
     */
    private boolean autoReading;
    private boolean autoReadPaused;
    /**
     * Loaded by applyReaderSettings; dispatchKeyEvent reads it on every key event to decide
     * whether the volume keys turn pages.
     */
    private boolean volumeKeyPaging;
    /**
     * Name of the typeface last applied. applyReaderSettings compares the stored setting with it,
     * so the font file is loaded and the text laid out again only when the setting changes. It is
     * null until the first apply and is then treated as empty.
     */
    private String typefaceName;
    
    /**
     * Held only while the screen-on setting is nonzero. It is released on pause, when message 2004
     * arrives, or when the setting is 0.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * In-memory copy of the stored bookmarks for the open book. reloadBookmarks refills it and
     * findCurrentBookmark scans it.
     */
    private List<Bookmark> bookmarks;    
    
    /**
     * Kept so that onDestroy unregisters from AudioManager the same component onCreate registered.
     */
    private ComponentName mediaButtonComponent;
    
    /**
     * Created with the field initialisers, before onCreate runs, so timers and task callbacks can
     * post to it at any time after construction.
     */
    private Handler handler = new ReaderHandler(this);
    
    /**
     * The four receivers are built with the activity but registered only in onCreate, and each one
     * only forwards to activity methods.
     */
    private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

    private BroadcastReceiver mediaButtonReceiver = new MediaButtonReceiver(this);
    
    private BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver(this);
    
    private BroadcastReceiver audioNoisyReceiver = new AudioNoisyReceiver(this);

    /**
     * Returns -1 when the reading chapter is not a ChapterBook, has no id, the list is null, or no
     * item matches.
     */
    private static int findChapterIndexById(final ReaderPageState pageState,
            final List<BookCatalogItem> chapterList) {
        int index = -1;
        String chapterId = null;
        Book book = null;
        if (pageState.chapter != null) {
            book = pageState.chapter.book;
        }
        if (book != null && book instanceof ChapterBook) {
            ChapterBook chapterBook = (ChapterBook)book;
            chapterId = chapterBook.getChapterId();
        }
        // A linear scan in which the first item with an equal chapter id wins, so duplicate ids
        // resolve to the earliest entry.
        if (!TextUtils.isEmpty(chapterId) && (chapterList != null)) {
            for (int i = 0; i < chapterList.size(); i++) {
                BookCatalogItem chapterItem = chapterList.get(i);
                // equals is called on chapterId, which is already known to be non-empty, so an
                // item with a null chapter id never matches.
                if (chapterId.equals(chapterItem.getChapterId())) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    /**
     * Writes the reading position only on the first call in the activity's life. exitReader calls
     * it before finishing and onDestroy calls it again, so the second call does nothing.
     */
    private void saveReadStateOnce() {
        if (!stateSaved) {
            saveReadState();
            stateSaved = true;
        }
    }
    
    /**
     * Chooses the book source from the intent, installs it in readerView, then wires the menu
     * listeners and applies the saved settings. There are three sources: the shelf
     * ("from_book_shelf"), the store ("from_book_online"), or an ACTION_VIEW file, which becomes a
     * shelf entry and is handled as a shelf native book from then on. Any other intent, or a VIEW
     * intent whose path does not exist, finishes the activity before any listener is set.
     */
    private void loadFromIntent(Intent intent) {
        // Stored first, because saveReadState, reloadBookmarks and the menu handlers all branch on
        // this value.
        fromSource = intent.getStringExtra("from");
        if ("from_book_shelf".equals(fromSource)) {
            // Reads the parcel from getIntent(). onNewIntent calls setIntent before calling this
            // method, so it is always the same intent as the parameter.
            shelfBook = getIntent().getParcelableExtra("shelf_book");
            // The update flag is read from the parcel before shelfBook is replaced by the cached
            // copy, and restored after it. This way a request to refresh the catalog survives
            // the reload from BookCatalogCache.
            int needUpdate = shelfBook.getNeedUpdate();
            // From here on the shelf entry is the one stored in BookCatalogCache under the
            // parcel's id, with the stored catalog JSON attached to it.
            BookCatalogCache catalogCache = BookCatalogCache.getInstance(this);
            shelfBook = catalogCache.getShelfBook(shelfBook.getBookid());
            shelfBook.setCatalogcontent(catalogCache.getCatalogContent(shelfBook.getBookid()));
            shelfBook.setNeedUpdate(needUpdate);
            // A native book is a local file opened with readerView.openBook. Any other shelf book
            // gets a BookProvider that serves chapters.
            isNativeBook = shelfBook.getIsnative();
            if (!isNativeBook) {
                // isForeignServer chooses ForeignBookProvider, which also receives the ShelfBook,
                // over DefaultBookProvider. Both branches then load the catalog the same way.
                if (!shelfBook.isForeignServer()) {
                    OfflineBook book = new OfflineBook(this, shelfBook.getBookid());
                    book.setBookTitle(shelfBook.getTitle());
                    // Order: the provider is created, set on readerView, readerView is reset, and
                    // only then stored in bookProvider. The catalog handling below then positions
                    // the first page.
                    DefaultBookProvider provider = new DefaultBookProvider(this, book, readerView);
                    readerView.setBookProvider(provider);
                    readerView.reset();
                    bookProvider = provider;
                    String catalogcontent = shelfBook.getCatalogcontent();
                    // A stored catalog means the book has been opened before, so it is parsed and
                    // the reader jumps to the saved position. With no stored catalog,
                    // downloadCatalog fetches one instead.
                    if (!TextUtils.isEmpty(catalogcontent)) {
                        // Any chapter list the new OfflineBook already holds is emptied first. If
                        // parsing fails or yields no chapters, the book keeps that empty list.
                        if (provider.book.getChapterList() != null) {
                            provider.book.getChapterList().clear();
                        }
                        if (!TextUtils.isEmpty(catalogcontent)) {
                            try {
                                // Only fields marked @Expose are read. This matches the serialiser
                                // used when catalogs are written in onActivityResult and
                                // addToShelfAndFinish.
                                Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create();
                                BookCatalog catalog = gson.fromJson(catalogcontent, BookCatalog.class);
                                if (catalog != null && catalog.getChapterList() != null
                                        && catalog.getChapterList().size() > 0) {
                                    provider.book.setChapterList(catalog.getChapterList());
                                }
                            } catch (Exception e) {}
                        }
                        //jump to lastposition
                        provider.jumpToChapter(shelfBook.getLastpositionChapterId(),
                                new ByteIndex(shelfBook.getLastpositionByteIndex(),
                                        shelfBook.getLastpositionCharIndex()));
                        //update catalog if requested
                        // A value of 1 is the only one that triggers a catalog update.
                        if (1 == shelfBook.getNeedUpdate()) {
                            // Runs after the jump, so the catalog refresh starts with the reader
                            // already placed on the saved chapter. Any other value of the update
                            // flag skips the refresh.
                            provider.updateCatalog();
                        }
                    } else {
                        //download catalog
                        provider.downloadCatalog();
                    }
                } else {
                    // Same steps as the default branch, but with ForeignBookProvider and
                    // readerView.foreignServer set. This branch has no updateCatalog step, so the
                    // update flag has no effect for these books.
                    OfflineBook book = new OfflineBook(this, shelfBook.getBookid());
                    book.setBookTitle(shelfBook.getTitle());
                    ForeignBookProvider provider = new ForeignBookProvider(this, book, shelfBook, readerView);
                    readerView.setBookProvider(provider);
                    readerView.reset();
                    readerView.foreignServer = true;
                    bookProvider = provider;
                    String catalogcontent = shelfBook.getCatalogcontent();
                    if (!TextUtils.isEmpty(catalogcontent)) {
                        if (provider.book.getChapterList() != null) {
                            provider.book.getChapterList().clear();
                        }
                        if (!TextUtils.isEmpty(catalogcontent)) {
                            try {
                                Gson gson = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create();
                                BookCatalog catalog = gson.fromJson(catalogcontent, BookCatalog.class);
                                if (catalog != null && catalog.getChapterList() != null
                                        && catalog.getChapterList().size() > 0) {
                                    provider.book.setChapterList(catalog.getChapterList());
                                }
                            } catch (Exception e) {}
                        }
                        //jump to lastposition
                        provider.jumpToChapter(shelfBook.getLastpositionChapterId(),
                                new ByteIndex(shelfBook.getLastpositionByteIndex(),
                                        shelfBook.getLastpositionCharIndex()));
                    } else {
                        //download catalog
                        provider.downloadCatalog();
                    }
                }
            } else {
                //native book
                bookProvider = null;
                //clear last book
                readerView.setBookProvider(null);
                //try to find cached catalog
                nativeCatalog = null;
                // Uses the catalog attached from the cache above. nativeCatalog stays null when
                // that catalog is empty, unreadable or has no chapters, and the chapter buttons
                // then show a toast instead of jumping.
                String catalogcontent = shelfBook.getCatalogcontent();
                if (!TextUtils.isEmpty(catalogcontent)) {
                    try {
                        Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                        BookCatalog catalog = gson.fromJson(catalogcontent, BookCatalog.class);
                        if (catalog != null && catalog.getChapterList() != null
                                && catalog.getChapterList().size() > 0) {
                            nativeCatalog = catalog;
                        }
                    } catch (Exception e) {}
                }
                //load book
                NativeBook nativeBook = new NativeBook(shelfBook.getBookid());
                nativeBook.setTitle(shelfBook.getTitle());
                nativeBook.setFilePath(shelfBook.getPath());
                readerView.openBook(nativeBook, new ByteIndex(shelfBook.getLastpositionByteIndex(),
                        shelfBook.getLastpositionCharIndex()));
            }
        } else if ("from_book_online".equals(fromSource)) {
            // The optional chapter_id extra is stored on the provider as startChapterId before the
            // catalog download starts.
            storeBook = getIntent().getParcelableExtra("store_book");
            if (!storeBook.isForeignServer()) {
                String chapterId = getIntent().getStringExtra("chapter_id");
                OfflineBook book = new OfflineBook(this, storeBook.getBookid());
                book.setBookTitle(storeBook.getTitle());
                DefaultBookProvider provider = new DefaultBookProvider(this, book, readerView);
                provider.startChapterId = chapterId;
                readerView.setBookProvider(provider);
                readerView.reset();
                bookProvider = provider;
                provider.downloadCatalog();
            } else {
                String chapterId = getIntent().getStringExtra("chapter_id");
                OfflineBook book = new OfflineBook(this, storeBook.getBookid());
                book.setBookTitle(storeBook.getTitle());
                ForeignBookProvider provider = new ForeignBookProvider(this, book,
                        ShelfBook.fromStoreBook(storeBook), readerView);
                provider.startChapterId = chapterId;
                readerView.setBookProvider(provider);
                readerView.reset();
                readerView.foreignServer = true;
                bookProvider = provider;
                // A catalog left in the app cache under "book_catalog" is taken and removed in one
                // step, so a later open cannot pick it up again. Without such a catalog, the
                // catalog is downloaded instead.
                BookCatalog catalog = (BookCatalog)AppHolder.getInstance(this).getCache().get("book_catalog");
                AppHolder.getInstance(this).getCache().remove("book_catalog");
                if (catalog != null) {
                    book.setChapterList(catalog.getChapterList());
                    // Jumps with a null ByteIndex, so no offset within the chapter is given.
                    provider.jumpToChapter(chapterId, null);
                } else {
                    provider.downloadCatalog();
                }
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            boolean loadSuccess = false;
            if (data != null) {
                // The URI's path is used as a file path. A URI whose path is not an existing file
                // fails the exists check, and the activity finishes.
                String path = data.getPath();
                LogUtil.i("BookReaderActivity", "initFromExternal path: " + path);
                if (new File(path).exists()) {
                    // fromNativeBook builds the shelf entry and its id from the path, and that id
                    // decides whether the file is already on the shelf.
                    ShelfBook fileBook = ShelfBook.fromNativeBook(path);
                    BookCatalogCache catalogCache = BookCatalogCache.getInstance(this);
                    // A new file is added to the shelf, the shelf is marked changed, and a
                    // ChapterDetectTask is queued. Its result comes back later through
                    // onDownloadChanged and message 2006, which reloads nativeCatalog.
                    if (!catalogCache.containsBook(fileBook.getBookid())) {
                        this.shelfBook = fileBook;
                        catalogCache.addShelfBook(this.shelfBook);
                        AppHolder.getInstance(this).setShelfChanged(true);
                        ChapterDetectTask task = new ChapterDetectTask(this, fileBook);
                        AppHolder.getInstance(this).getTaskManager().addTask(task);
                    } else {
                        // A file already on the shelf reuses its stored entry and catalog, so its
                        // last position is restored.
                        this.shelfBook = catalogCache.getShelfBook(fileBook.getBookid());
                        this.shelfBook.setCatalogcontent(catalogCache.getCatalogContent(this.shelfBook.getBookid()));
                    }
                    // The catalog stored for the file, read as the shelf branch reads it.
                    loadNativeCatalog(this);
                    // From here on the file is treated as a shelf native book by every later check
                    // on fromSource and isNativeBook, including saveReadState.
                    fromSource = "from_book_shelf";
                    isNativeBook = true;
                    //clear last book
                    readerView.setBookProvider(null);
                    //load book
                    NativeBook nativeBook = new NativeBook(this.shelfBook.getBookid());
                    nativeBook.setTitle(this.shelfBook.getTitle());
                    nativeBook.setFilePath(this.shelfBook.getPath());
                    readerView.openBook(nativeBook, new ByteIndex(this.shelfBook.getLastpositionByteIndex(),
                            this.shelfBook.getLastpositionCharIndex()));
                    loadSuccess = true;
                }
            }
            if (!loadSuccess) {
                // Finishes and returns before any listener or setting is applied.
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
        //set listeners      
        menuSetLayout.setOnClickListener(this);
        menuSpaceView.setOnClickListener(this);
        menuUpButton.setOnClickListener(this);
        menuInfoButton.setOnClickListener(this);
        menuFullscreenButton.setOnClickListener(this);
        menuRefreshButton.setOnClickListener(this);
        menuBookmarkButton.setOnClickListener(this);
        tiebaText.setOnClickListener(this);
        switchSourceText.setOnClickListener(this);
        cacheText.setOnClickListener(this);
        nightModeText.setOnClickListener(this);
        catalogText.setOnClickListener(this);
        speakText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        moreText.setOnClickListener(this);
        chapterPrevText.setOnClickListener(this);
        chapterNextText.setOnClickListener(this);
        brightnessMinus.setOnClickListener(this);
        brightnessPlus.setOnClickListener(this);
        autoReadText.setOnClickListener(this);
        fontSizeMinus.setOnClickListener(this);
        fontSizePlus.setOnClickListener(this);
        // Gives the bold button a 1-pixel stroke border in a fixed colour, drawn with a
        // ShapeDrawable.
        ShapeDrawable boldBackground = DrawableUtil.createBorderDrawable(context);
        boldBackground.getPaint().setStyle(Paint.Style.STROKE);
        boldBackground.getPaint().setStrokeWidth(1f);
        boldBackground.getPaint().setColor(Color.parseColor("#d1d1d1"));
        boldText.setBackgroundDrawable(boldBackground);
        boldText.setOnClickListener(this);
        orientationButton.setOnClickListener(this);
        lineSpacing0.setOnClickListener(this);
        lineSpacing1.setOnClickListener(this);
        lineSpacing2.setOnClickListener(this);
        lineSpacing3.setOnClickListener(this);

        systemBrightnessToggle.setOnClickListener(this);
        stopSpeakingButton.setOnClickListener(this);
        addSpeakerButton.setOnClickListener(this);
        speakSpeedMinus.setOnClickListener(this);
        speakSpeedPlus.setOnClickListener(this);
        timerMinus.setOnClickListener(this);
        timerPlus.setOnClickListener(this);
        speakerPrevButton.setOnClickListener(this);
        speakerNextButton.setOnClickListener(this);
        stopAutoReadButton.setOnClickListener(this);
        autoReadSpeedMinus.setOnClickListener(this);
        autoReadSpeedPlus.setOnClickListener(this);

        //init layouts
        boolean firstRead = getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("is_first_read", 0) == 1;

        //speak speed and timer
        int speakSpeed = AppHelper.getSpeakSpeed(this);
        // Speak speed is 1-based and the SeekBar is 0-based: a stored speed of 5 shows the text 5
        // with progress 4. The listener is attached after setProgress, so this initial value is
        // not written back.
        speakSpeedText.setText(Integer.toString(speakSpeed));
        speakSpeedSeekBar.setProgress(speakSpeed - 1);
        speakSpeedSeekBar.setOnSeekBarChangeListener(new SpeakSpeedChangeListener(this));
        // Here the listener is attached first. When the stored minutes differ from the bar's
        // current value, setProgress runs it and fills timerText; fromUser is false, so nothing is
        // saved.
        timerSeekBar.setOnSeekBarChangeListener(new SpeakTimerChangeListener(this));
        int timerMinute = getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("speak_timer_minute", 0);
        timerSeekBar.setProgress(timerMinute);
        //auto read speed
        int autoReadSpeed = AppHelper.getAutoReadSpeed(this);
        // The stored auto-read speed is twice the progress: 10 gives progress 5. An odd value such
        // as 7 gives progress 3 and is later shown and applied as 6.
        autoReadSpeedText.setText(Integer.toString(autoReadSpeed));
        autoReadSpeedSeekBar.setProgress(autoReadSpeed / 2);
        autoReadSpeedSeekBar.setOnSeekBarChangeListener(new AutoReadSpeedChangeListener(this));
        
        //brightness
        boolean isSystemBrightness = AppHelper.isSystemBrightness(this);
        int brightness = 0;
        // In system mode the current screen brightness is only shown on the bar. In the reader's
        // own mode the stored value is also applied to the window.
        if (isSystemBrightness) {
            brightness = APUtil.getScreenBrightness(this);
        } else {
            brightness = AppHelper.getBrightness(this);
            APUtil.setBrightness(this, brightness);
        }
        // Brightness is 1-based on a 0-based bar: brightness 1 is progress 0. The bar listener is
        // attached afterwards, so this call is not treated as a user change.
        brightnessSeekBar.setProgress(brightness - 1);
        brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessChangeListener(this));
        // The toggle listener is attached only after setChecked.
        systemBrightnessToggle.setChecked(isSystemBrightness);
        systemBrightnessToggle.setOnToggleChangeListener(this);
        
        //night mode day mode
        boolean nightMode = AppHelper.isNightMode(this);
        readerView.setNightMode(nightMode);
        // In night mode the button offers day mode, and in day mode it offers night mode. onClick
        // and onItemClick set the same pair of drawable and string.
        if (nightMode) {
            nightModeText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_normal_normal")), null, null);
            nightModeText.setText(getResources().getString(ResourceUtil.getStringId(context, "day_mode_in_reader")));
        } else {
            nightModeText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_night_normal")), null, null);
            nightModeText.setText(getResources().getString(ResourceUtil.getStringId(context, "night_mode_in_reader")));
        }        
        
        //init font size
        int textSize = AppHelper.getTextSize(this);
        // Text size is in dip. The font-size buttons keep it within 8 to 48, and each button shows
        // its disabled icon at its limit.
        pageController.style.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        pageController.style.setBold(AppHelper.isBoldText(this));
        // Runs after the text size is set, because updateLineSpacing derives the spacing from the
        // text paint's size.
        updateLineSpacing();        
        //re-render
        readerView.relayout();
        pageView.refresh();        
        if (textSize > 8) {
            fontSizeMinus.setImageDrawable(
                getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_nor")));
        } else {
            fontSizeMinus.setImageDrawable(
                getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_dis")));
        }
        if (textSize < 48) {
            fontSizePlus.setImageDrawable(
                getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_nor")));
        } else {
            fontSizePlus.setImageDrawable(
                getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_dis")));
        }
        
        //load default wallpapers and local wallpaper set
        wallpapers = new ArrayList<WallpaperReader>();
        // Must run before the adapter is built, which receives this same list.
        loadWallpapers();
        wallpaperAdapter = new WallpaperAdapter(this, wallpapers);
        wallpaperList.setAdapter(wallpaperAdapter);
        wallpaperList.setOnItemClickListener(this);
        wallpaperList.setOnItemLongClickListener(this);
        //set reader background
        if (!nightMode) {
            boolean customColor = AppHelper.isCustomColor(this);
            if (customColor) {
                int textColor = AppHelper.getCustomTextColor(this);
                int backgroundColor = AppHelper.getCustomBackgroundColor(this);
                readerView.setColors(textColor, backgroundColor);
            } else {
                int wallpaperIndex = AppHelper.getWallpaperIndex(this);
                // Clamps the stored index into 0..size-1, so an index left by a removed local
                // wallpaper falls back to the last entry. For example, 20 with 19 entries becomes
                // 18.
                wallpaperIndex = Math.min(wallpaperIndex, wallpapers.size() - 1);
                wallpaperIndex = Math.max(wallpaperIndex, 0);
                WallpaperReader item = wallpapers.get(wallpaperIndex);
                readerView.setWallpaper(item);
                wallpaperAdapter.setSelectedIndex(wallpaperIndex);
                wallpaperAdapter.notifyDataSetChanged();
            }
            pageView.refresh();
        }
        
        //page flip mode
        String pageFlipMode = AppHelper.getPageFlipMode(this);
        setPageFlipMode(pageFlipMode);
        
        //read orientation
        boolean portrait = AppHelper.isPortrait(this);
        // A landscape preference is applied through toggleOrientation, and the text is then laid
        // out again.
        if (!portrait) {
            toggleOrientation();
            readerView.relayout();
            pageView.refresh();
        }
        
        //global settings
        applyReaderSettings();
        
        //hide menu items
        tiebaText.setVisibility(View.GONE);
        switchSourceText.setVisibility(View.GONE);
        cacheText.setVisibility(View.GONE);
        if ("from_book_shelf".equals(fromSource)) {
            // Native files have no detail page or catalog refresh, so those two buttons are
            // hidden.
            if (isNativeBook) {
                menuInfoButton.setVisibility(View.GONE);
                menuRefreshButton.setVisibility(View.GONE);
            } else {
                cacheText.setVisibility(View.VISIBLE);
            }
            if (shelfBook != null && shelfBook.isSouGouBook()) {
                switchSourceText.setVisibility(View.VISIBLE);
            }
        }
        
        // The page view asks BookmarkViewListener whether the current page is bookmarked. The
        // answer comes from findCurrentBookmark, which searches the list loaded below.
        pageView.setBookmarkView(bookmarkIcon, new BookmarkViewListener(this));
        
        if (firstRead) {
            //clear guide flag
            AppHelper.edit(this).putInt("is_first_read", 0).commit();
        }
        //load bookmarks
        reloadBookmarks();
    }

    /**
     * Called on the main thread for message 2006. The native catalog is reloaded only while the
     * reader still shows a shelf native book whose id matches the task's book; results for any
     * other book are dropped.
     */
    static void onChapterDetected(BookReaderActivity activity, ChapterDetectTask task) {
        if (task != null && "from_book_shelf".equals(activity.fromSource) && activity.isNativeBook
                && task.book.getBookid().equals(activity.shelfBook.getBookid())) {
            loadNativeCatalog(activity);
        }
    }

    /** Reads the open native book's catalog, as BookCatalogCache stores it, into nativeCatalog. */
    static void loadNativeCatalog(BookReaderActivity activity) {
        String catalogcontent = BookCatalogCache.getInstance(activity).getCatalogContent(activity.shelfBook.getBookid());
        // Cleared before parsing, so a failed or empty parse leaves no stale catalog behind.
        activity.nativeCatalog = null;
        if (!TextUtils.isEmpty(catalogcontent)) {
            try {
                Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
                BookCatalog catalog = gson.fromJson(catalogcontent, BookCatalog.class);
                if (catalog != null && catalog.getChapterList() != null
                        && catalog.getChapterList().size() > 0) {
                    activity.nativeCatalog = catalog;
                }
            } catch (Exception e) {}
        }
    }
  
    /**
     * The order matters: layout and fullscreen flag first, then the page view, reader and
     * controller, then the receivers and view lookups, and loadFromIntent last, because it uses
     * all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_reader"));
        boolean fullscreen = AppHelper.isFullscreen(this);
        setFullscreen(fullscreen);
        
        pageView = (TextPageView)findViewById(ResourceUtil.getId(context, "view_text_page"));
        // The page view draws pages and the ReaderView lays out text. Both report events through
        // ReaderCallback to onReaderAction, and PageController links the two.
        pageView.addReaderCallback(this);
        pageView.setOnTouchListener(new PageTouchListener(this));
        readerView = new ReaderView(this);
        readerView.addReaderCallback(this);
        pageController = new PageController(this);
        pageController.setPageView(pageView);
        pageController.setReader(readerView);
        // Reading aloud works on the same reader and page view, so speech follows the pages that
        // are shown.
        speakHelper = new SpeakHelper(this, readerView, pageView);
        
        //register receivers
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Phone state arrives as app-specific actions. PhoneStateReceiver stops reading aloud on
        // every one of them except the idle action.
        IntentFilter phoneStateIntentFilter = new IntentFilter();
        phoneStateIntentFilter.addAction("com.drabelix.action.phone_state_idle");
        phoneStateIntentFilter.addAction("com.drabelix.action.phone_state_offhook");
        phoneStateIntentFilter.addAction("com.drabelix.action.phone_state_ringing");
        registerReceiver(phoneStateReceiver, phoneStateIntentFilter);
        // Media buttons are routed through RemoteControlReceiver and reach this activity as the
        // "com.drabelix.action.mediabutton" broadcast handled by mediaButtonReceiver.
        mediaButtonComponent = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE))
            .registerMediaButtonEventReceiver(mediaButtonComponent);
        IntentFilter mediaIntentFilter = new IntentFilter();
        mediaIntentFilter.addAction("com.drabelix.action.mediabutton");
        registerReceiver(mediaButtonReceiver, mediaIntentFilter);
        // ACTION_AUDIO_BECOMING_NOISY is sent when audio output is about to move back to the
        // device speaker, for example when a headset is unplugged.
        registerReceiver(audioNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        
        //init layouts
        menuSetLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "menubar_set"));
        topMenuLayout = (RelativeLayout)findViewById(ResourceUtil.getId(context, "menubar_top"));
        menuSpaceView = (View)findViewById(ResourceUtil.getId(context, "menubar_space"));
        menuUpButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_up"));
        menuInfoButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_info"));
        menuFullscreenButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_fullscreen"));
        menuRefreshButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_refresh"));
        menuBookmarkButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_add_bookmark"));
        tiebaText = (TextView)findViewById(ResourceUtil.getId(context, "menu_tieba"));
        switchSourceText = (TextView)findViewById(ResourceUtil.getId(context, "menu_huanyuan"));
        cacheText = (TextView)findViewById(ResourceUtil.getId(context, "menu_cache"));
        bottomMenuLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "menubar_bottom"));
        nightModeText = (TextView)findViewById(ResourceUtil.getId(context, "menu_night_mode"));
        catalogText = (TextView)findViewById(ResourceUtil.getId(context, "menu_catalog"));
        speakText = (TextView)findViewById(ResourceUtil.getId(context, "menu_speak"));
        settingText = (TextView)findViewById(ResourceUtil.getId(context, "menu_setting"));
        moreText = (TextView)findViewById(ResourceUtil.getId(context, "menu_more"));
        chapterSelectLayout = (RelativeLayout)findViewById(ResourceUtil.getId(context, "menubar_chapter_select"));
        chapterPrevText = (TextView)findViewById(ResourceUtil.getId(context, "menu_chapter_previous_in_bottom_set"));
        chapterNextText = (TextView)findViewById(ResourceUtil.getId(context, "menu_chapter_next_in_bottom_set"));
        settingLayout = (RelativeLayout)findViewById(ResourceUtil.getId(context, "menubar_setting"));
        brightnessMinus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_brightness_minus"));
        brightnessPlus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_brightness_plus"));
        brightnessSeekBar = (SeekBar)findViewById(ResourceUtil.getId(context, "seekbar_brightness"));
        systemBrightnessToggle = (ToggleImageView)findViewById(ResourceUtil.getId(context, "menu_switch_system_brightness"));
        autoReadText = (TextView)findViewById(ResourceUtil.getId(context, "menu_auto_read"));
        fontSizeMinus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_font_size_minus"));
        fontSizePlus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_font_size_plus"));
        boldText = (TextView)findViewById(ResourceUtil.getId(context, "menu_font_bold"));
        orientationButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_orientation"));
        lineSpacing0 = (ImageView)findViewById(ResourceUtil.getId(context, "menu_line_spacing_0"));
        lineSpacing1 = (ImageView)findViewById(ResourceUtil.getId(context, "menu_line_spacing_1"));        
        lineSpacing2 = (ImageView)findViewById(ResourceUtil.getId(context, "menu_line_spacing_2"));        
        lineSpacing3 = (ImageView)findViewById(ResourceUtil.getId(context, "menu_line_spacing_3"));        
        wallpaperList = (ListLayout)findViewById(ResourceUtil.getId(context, "list_layout_wallpaper"));
        autoReadLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "menubar_auto_read"));
        autoReadSpeedText = (TextView)findViewById(ResourceUtil.getId(context, "text_auto_read_speed"));
        autoReadSpeedMinus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_auto_read_speed_minus"));
        autoReadSpeedPlus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_auto_read_speed_plus"));
        autoReadSpeedSeekBar = (SeekBar)findViewById(ResourceUtil.getId(context, "seekbar_auto_read_speed"));
        stopAutoReadButton = (Button)findViewById(ResourceUtil.getId(context, "menu_stop_auto_read"));
        speakingLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "menubar_in_speaking"));
        stopSpeakingButton = (Button)findViewById(ResourceUtil.getId(context, "menu_stop_speaking"));
        speakSpeedText = (TextView)findViewById(ResourceUtil.getId(context, "text_speak_speed"));
        speakSpeedMinus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_speak_speed_minus"));
        speakSpeedPlus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_speak_speed_plus"));
        speakSpeedSeekBar = (SeekBar)findViewById(ResourceUtil.getId(context, "seekbar_speak_speed"));
        timerText = (TextView)findViewById(ResourceUtil.getId(context, "text_timer"));
        timerMinus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_timer_minus"));
        timerPlus = (ImageView)findViewById(ResourceUtil.getId(context, "menu_timer_plus"));
        timerSeekBar = (SeekBar)findViewById(ResourceUtil.getId(context, "seekbar_timer"));
        speakerNameText = (TextView)findViewById(ResourceUtil.getId(context, "text_speak_man"));
        speakerPrevButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_speak_man_previous"));
        speakerNextButton = (ImageView)findViewById(ResourceUtil.getId(context, "menu_speak_man_next"));
        addSpeakerButton = (Button)findViewById(ResourceUtil.getId(context, "menu_add_speaker"));
        bookmarkIcon = (ImageView)findViewById(ResourceUtil.getId(context, "image_view_has_bookmark"));
        // Created before loadFromIntent, which ends by calling reloadBookmarks on this list.
        bookmarks = new ArrayList<Bookmark>();
        // The registry is listened to before that: chapter detection that loadFromIntent queues, or
        // that an import queued, may end while the book is laid out.
        AppHolder.getInstance(this).getTaskManager().addListener(this);
        loadFromIntent(getIntent());
    }

    /**
     * Dispatches on the request codes this class uses: 3001 for the catalog or bookmark screen,
     * 3002 for the image picker, 3004 for the source switch, 3005 for the catalog screen opened
     * after a switch, and 3006 for the settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (3001 == requestCode) {
            //catalog or bookmark selected
            if (4001 == resultCode && data != null) {
                BookCatalogItem catalogItem = data.getParcelableExtra("chapter");
                if (catalogItem != null) {
                    if ("from_book_online".equals(fromSource)) {
                        if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                            ((OnlineBookProvider)bookProvider).jumpToChapter(catalogItem.getChapterId(), null);
                        }
                    } else if ("from_book_shelf".equals(fromSource)) {
                        if (!isNativeBook) {
                            if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                                ((OnlineBookProvider)bookProvider).jumpToChapter(catalogItem.getChapterId(), null);
                            }
                        } else {
                            // A native catalog item stores its chapter's byte position in the
                            // file, so the reader jumps to that byte with char offset 0.
                            readerView.jumpTo(new ByteIndex(catalogItem.getPosition(), 0));
                        }
                    }
                } else {
                    Bookmark bookmark = data.getParcelableExtra("bookmark");
                    if (bookmark != null) {
                        if ("from_book_online".equals(fromSource)) {
                            // For chapter books, a bookmark without a chapter id is ignored,
                            // because the jump needs a chapter to open.
                            if (bookProvider != null && bookProvider instanceof OnlineBookProvider
                                    && !TextUtils.isEmpty(bookmark.getLastpositionChapterId())) {                            
                                ByteIndex byteIndex = new ByteIndex(bookmark.getLastpositionByteIndex(), bookmark.getLastpositionCharIndex());
                                ((OnlineBookProvider)bookProvider).jumpToChapter(bookmark.getLastpositionChapterId(), byteIndex);
                            }
                        } else if ("from_book_shelf".equals(fromSource)) {
                            if (!isNativeBook) {
                                if (bookProvider != null && bookProvider instanceof OnlineBookProvider
                                        && !TextUtils.isEmpty(bookmark.getLastpositionChapterId())) {
                                    ByteIndex byteIndex = new ByteIndex(bookmark.getLastpositionByteIndex(), bookmark.getLastpositionCharIndex());
                                    ((OnlineBookProvider)bookProvider).jumpToChapter(bookmark.getLastpositionChapterId(), byteIndex);
                                }
                            } else {
                                ByteIndex byteIndex = new ByteIndex(bookmark.getLastpositionByteIndex(), bookmark.getLastpositionCharIndex());
                                readerView.jumpTo(byteIndex);
                            }
                        }
                    }
                }
            }
            // Runs for every 3001 result, whatever the result code, so the in-memory list matches
            // the bookmark store again.
            reloadBookmarks();
        } else if (3002 == requestCode) {
            //wallpaper picked
            if (resultCode == RESULT_OK) {
                // The picked image is encoded at quality 80 into the app's external
                // image/wallpaper folder, under a name from APUtil.md5 of the current time. It is
                // added to the local wallpaper set and selected. Custom colours and night mode are
                // turned off, so the wallpaper is what shows.
                ContentResolver resolver = getContentResolver();
                Uri originalUri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                    String savePathname = APUtil.md5(Long.toString(System.currentTimeMillis()));
                    String targetPathname = FileUtil.concatPath(FileUtil.concatPath(FileUtil.getExternalPackageDir(this), "image/wallpaper"), savePathname);
                    BitmapUtil.saveIntoFile(bitmap, new File(targetPathname), 80);
                    // Recycled once it has been written, because only the saved file is used from
                    // here on.
                    bitmap.recycle();
                    AppHelper.setCustomColor(BookReaderActivity.this, false);
                    WallpaperReaderSet wallpaperSet = WallpaperReaderSet.readFromLocal(this);
                    wallpaperSet.insert(targetPathname);
                    wallpaperSet.writeIntoLocal(this);
                    loadWallpapers();
                    boolean nightMode = AppHelper.isNightMode(this);
                    if (nightMode) {
                        AppHelper.setNightMode(this, false);
                        readerView.setNightMode(false);
                    }
                    readerView.setWallpaperPath(targetPathname);
                    pageView.refresh();
                    // The last entry after the reload is taken to be the new file, and its index
                    // is selected and stored.
                    int wallpaperIndex = wallpapers.size() - 1;
                    wallpaperAdapter.setSelectedIndex(wallpaperIndex);
                    wallpaperAdapter.notifyDataSetChanged();
                    AppHelper.setWallpaperIndex(this, wallpaperIndex);
                } catch (Exception e) {
                    // Any exception in these steps ends in a toast. Steps already done, such as
                    // turning off custom colours, are not undone.
                    APUtil.toast(this, "\u8BBE\u7F6E\u80CC\u666F\u5931\u8D25", Toast.LENGTH_SHORT);
                }
            }
        } else if (3004 == requestCode) {
            //switch server request
            if (resultCode == RESULT_OK && data != null) {
                String newMd = data.getStringExtra("md");
                // md identifies the chosen source. Nothing happens when it equals the source in
                // use.
                if (shelfBook != null && newMd != null
                        && !newMd.equals(shelfBook.getBookmdUsed())) {         
                    shelfBook.setBooknewmd(newMd);
                    //delete cached catalog and chapters
                    BookCatalogCache catalogCache = BookCatalogCache.getInstance(this);
                    // Switching source drops the stored catalog and all downloaded chapters of
                    // this book. It then opens the catalog screen for the new source with request
                    // 3005.
                    catalogCache.updateCatalogContent(shelfBook.getBookid(), null, null);
                    catalogCache.updateField(shelfBook.getBookid(), "book_new_md", newMd);
                    ChapterTable chapterTable = ChapterTable.from(context,
                            BookHelper.getBookDownloadDir(context),
                            BookHelper.getBookDownloadName(shelfBook.getBookid()));
                    chapterTable.deleteAll();
                    // Removed so the catalog screen does not receive a catalog from the old
                    // source.
                    AppHolder.getInstance(this).getCache().remove("book_catalog");                        
                    Intent intent = new Intent(this, BookCatalogActivity.class);
                    intent.putExtra("from", "from_book_detail");
                    intent.putExtra("store_book", shelfBook.toStoreBook());
                    BookCatalogItem chapterItem = getCurrentChapter();
                    if (chapterItem != null) {
                        intent.putExtra("chapter_selected", chapterItem);
                    }
                    startActivityForResult(intent, 3005);
                }
            }
        } else if (3005 == requestCode) {
            //refresh request
            boolean success = false;
            if (4001 == resultCode) {
                // On 4001 the new catalog is expected in the app cache. It is taken and removed
                // whether or not the steps below succeed.
                BookCatalog catalog = (BookCatalog)AppHolder.getInstance(this).getCache().get("book_catalog");
                AppHolder.getInstance(this).getCache().remove("book_catalog");
                if (data != null) {
                    BookCatalogItem catalogItem = data.getParcelableExtra("chapter");
                    if (catalogItem != null && catalog != null) {
                        if (catalog.getChapterList() != null 
                                && catalog.getChapterList().size() > 0
                                && shelfBook != null && bookProvider != null
                                && bookProvider instanceof ForeignBookProvider) {
                            // Success needs a chapter, a non-empty catalog, a shelf book and a
                            // ForeignBookProvider. The chapter list is replaced, the reader jumps
                            // to the chosen chapter, and the catalog JSON and last chapter title
                            // are stored.
                            success = true;
                            //update chapter list
                            ForeignBookProvider provider = (ForeignBookProvider)bookProvider;
                            provider.book.setChapterList(catalog.getChapterList());
                            //update lastposition
                            provider.jumpToChapter(catalogItem.getChapterId(), null);
                            //update db
                            BookCatalogCache catalogCache = BookCatalogCache.getInstance(context);
                            Gson gson = new GsonBuilder()
                               .excludeFieldsWithoutExposeAnnotation()
                               .create();
                            String catalogcontent = gson.toJson(catalog);
                            // The last chapter title is that of the final entry, for example the
                            // 120th of 120 chapters.
                            String lastChapterTitle = catalog.getChapterList().get(
                                    catalog.getChapterList().size() - 1).getChapterTitle();
                            catalogCache.updateCatalogContent(shelfBook.getBookid(), catalogcontent, lastChapterTitle); 
                            // The reading catalog is updated with the last-position chapter id
                            // read back from the cache, not with the chapter just chosen.
                            String lastpositionChapterId = catalogCache.getField(shelfBook.getBookid(),
                                    "lastposition_chapter_id");
                            catalogCache.updateReadingCatalog(shelfBook.getBookid(), lastpositionChapterId, catalog);
                        }
                    }
                }
            }
            // On any failure a background catalog download is queued and the reader closes. The
            // stored catalog and chapters of this book were already deleted when the source was
            // switched.
            if (!success) {
                //download catalog if refresh failed
                if (shelfBook != null) {
                    CatalogDownloadTask task = new CatalogDownloadTask(context, shelfBook);
                    AppHolder.getInstance(context).getTaskManager().addTask(task);
                }
                finish();
            }
        } else if (3006 == requestCode) {
            // The settings screen may have changed the typeface, flip mode, status bar or
            // volume-key paging, so they are read again.
            applyReaderSettings();
        }
    }

    @Override
    public void onDestroy() {
        try {
            AppHolder.getInstance(this).getTaskManager().removeListener(this);
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(phoneStateReceiver);
            ((AudioManager)getSystemService(Context.AUDIO_SERVICE))
                .unregisterMediaButtonEventReceiver(mediaButtonComponent);
            unregisterReceiver(mediaButtonReceiver);
            unregisterReceiver(audioNoisyReceiver);
            pageView.removeReaderCallback(this);
            readerView.removeReaderCallback(this);
            speakHelper.release();
            saveReadStateOnce();
            if ("from_book_online".equals(fromSource)) {
                if (bookProvider != null) bookProvider.close();
            } else if ("from_book_shelf".equals(fromSource)) {
                if (!isNativeBook) {
                    if (bookProvider != null) bookProvider.close();
                }
            }
        } catch (Exception e) {
            LogUtil.x(e);
        }
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which loadFromIntent reads its parcel
        // extras from.
        setIntent(intent);
        // The book being replaced releases what it holds, as onDestroy would.
        if (bookProvider != null) bookProvider.close();
        // Sets the book, the listeners and the settings again on the views that already exist.
        loadFromIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            releaseWakeLock();
            saveReadState();
            if (autoReading && !autoReadPaused) {
                pauseAutoRead();
            }
        } catch (Exception e) {
            LogUtil.x(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Screen-on minutes: 0 releases the lock. A positive value holds a bright wake lock
            // and schedules its release, for example 5 minutes gives 300000 ms. A negative value
            // holds the lock with no timeout.
            int minutes = AppHelper.getScreenOnMinutes(this);
            if (minutes == 0) {
                releaseWakeLock();
            } else {
                // The pending timeout is cleared first, so at most one 2004 message is queued.
                handler.removeMessages(2004);
                // An existing lock is kept, so repeated resumes do not acquire it twice.
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wake_lock_ktreader");
                    wakeLock.acquire();
                }
                if (minutes > 0) {
                    handler.sendEmptyMessageDelayed(2004, minutes * 60 * 1000);
                }
            }
            if (autoReading && autoReadPaused) {
                // The speed is recomputed from the bar as progress times two, matching what the
                // speed listener stores.
                resumeAutoRead(autoReadSpeedSeekBar.getProgress() * 2);
            }
            //it should always re-render
            pageView.refresh();
        } catch (Exception e) {
            LogUtil.x(e);
        }
    }

    @Override
    public void onAsyncTaskFinish(String type, Object object) {
        if (isFinishing()) return;
    }

    @Override
    public void onItemClick(ListLayout listLayout, int index, View item) {
        boolean nightMode = AppHelper.isNightMode(this);
        if (index < wallpapers.size()) {
            // Night mode is turned off and its button relabelled before the chosen wallpaper is
            // applied.
            if (nightMode) {
                AppHelper.setNightMode(this, false);
                readerView.setNightMode(false);
                nightModeText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_night_normal")), null, null);
                nightModeText.setText(getResources().getString(ResourceUtil.getStringId(context, "night_mode_in_reader")));
            }
            //set reader background
            AppHelper.setWallpaperIndex(this, index);
            AppHelper.setCustomColor(this, false);
            WallpaperReader wallpaper = wallpapers.get(index);
            readerView.setWallpaper(wallpaper);
            pageView.refresh();
            wallpaperAdapter.setSelectedIndex(index);
            wallpaperAdapter.notifyDataSetChanged();
        } else if (index == wallpapers.size()) {
            //customize wallpaper
            hideMenu();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 3002);
        } else if (index == wallpapers.size() + 1) {
            //custom colors
            AppHelper.setCustomColor(this, true);
            if (nightMode) {
                AppHelper.setNightMode(this, false);
                readerView.setNightMode(false);
                nightModeText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_night_normal")), null, null);
                nightModeText.setText(getResources().getString(ResourceUtil.getStringId(context, "night_mode_in_reader")));
            }
            int textColor = AppHelper.getCustomTextColor(this);
            int backgroundColor = AppHelper.getCustomBackgroundColor(this);
            readerView.setColors(textColor, backgroundColor);            
            wallpaperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemLongClick(ListLayout listLayout, int index, View item) {
        // A long press deletes only local wallpapers, at index 18 and above, past the 8 drawable
        // and 10 colour entries from loadWallpapers. The index is kept in pendingWallpaperIndex
        // until the confirm listener runs.
        if (index < wallpapers.size()) {
            //only user wallpapers can be deleted
            if (index >= 18) {
                this.pendingWallpaperIndex = index;
                this.dialog = APPromptDialog.Builder.from(this)
                .setMsg("\u786E\u5B9A\u8981\u5220\u9664\u6B64\u80CC\u666F\u5417?")
                .setLeftButton("\u786E\u5B9A", new DeleteWallpaperConfirmListener(this))
                .setRightButton("\u53D6\u6D88", new DeleteWallpaperCancelListener(this))
                .create();
                this.dialog.show();
            }
        } else if (index == wallpapers.size() + 1) {
            //custom colors
            AppHelper.setCustomColor(this, true);
            if (AppHelper.isNightMode(this)) {
                AppHelper.setNightMode(this, false);
                readerView.setNightMode(false);
            }
            readerView.setColors(AppHelper.getCustomTextColor(this), AppHelper.getCustomBackgroundColor(this));
            hideMenu();
            APDialog colorPickerDialog = APDialog.Builder.from(this)
                    .setContentView(ResourceUtil.getLayoutId(context, "include_book_menubar_color_picker"))
                    .setGravity(Gravity.BOTTOM)
                    .setLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setDimAmount(0.0F)
                    .create();
            int textColor = AppHelper.getCustomTextColor(this);
            int backgroundColor = AppHelper.getCustomBackgroundColor(this);
            // Both colours start from the stored pair, so the colour not being edited keeps its
            // value in every preview.
            selectedColor = textColor;
            selectedBgColor = backgroundColor;
            colorPicker = (ColorPickerView)colorPickerDialog
                    .findViewById(ResourceUtil.getId(context, "color_picker"));
            colorPicker.setColor(textColor);
            colorPicker.setOnColorPickedListener(new ColorPickedListener(this));
            RadioGroup colorPickerRadioGroup = (RadioGroup)colorPickerDialog
                    .findViewById(ResourceUtil.getId(context, "radio_group_color_picker"));
            // Kept in a field, because its checked state decides whether a pick changes the text
            // or the background colour.
            textColorRadio = (RadioButton)colorPickerDialog.findViewById(ResourceUtil.getId(context, "radio_color_text"));
            colorPickerRadioGroup.setOnCheckedChangeListener(new ColorTargetChangedListener(this));
            colorPickerDialog.setCancelable(true);
            colorPickerDialog.setCanceledOnTouchOutside(true);
            colorPickerDialog.setOnCancelListener(new ColorPickerCancelListener(this));
            colorPickerDialog.show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {
        if (menuUpButton == v) {
            // Saves the position, then finishes or asks about adding the book to the shelf.
            exitReader();
        } else if (menuInfoButton == v) {
            hideMenu();
            // Opens book details only for shelf chapter books and store books. Shelf native books
            // have none, and their button is hidden as well.
            if ("from_book_shelf".equals(fromSource)) {
                if (!isNativeBook) {
                    Intent intent = new Intent(BookReaderActivity.this, BookDetailActivity.class);
                    intent.putExtra("store_book", shelfBook.toStoreBook());
                    startActivity(intent);
                }
            } else if ("from_book_online".equals(fromSource)) {
                if (storeBook != null) {                  
                    Intent intent = new Intent(BookReaderActivity.this, BookDetailActivity.class);
                    intent.putExtra("store_book", storeBook);
                    startActivity(intent);
                }
            }
        } else if (menuFullscreenButton == v) {
            hideMenu();
            // Flips the stored fullscreen flag, applies it, and saves it as 1 or 0 under
            // is_reader_fullscreen.
            boolean fullscreen = AppHelper.isFullscreen(this);
            fullscreen = !fullscreen;
            setFullscreen(fullscreen);            
            AppHelper.edit(this).putInt("is_reader_fullscreen", fullscreen ? 1 : 0).commit();
        } else if (menuRefreshButton == v) {
            hideMenu();
            // Only books served by an OnlineBookProvider can refresh their catalog.
            if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                ((OnlineBookProvider)bookProvider).refreshCatalog();
            }
        } else if (menuBookmarkButton == v) {
            hideMenu();
            toggleBookmark();
        } else if (tiebaText == v) {
            hideMenu();
            // The book title is URL-encoded into a forum search link. Nothing opens when there is
            // no chapter-book provider or the title is empty.
            String kw = "";
            if ("from_book_online".equals(fromSource)) {
                if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                    kw = ((OnlineBookProvider)bookProvider).book.getBookTitle();
                }
            } else if ("from_book_shelf".equals(fromSource)) {
                if (!isNativeBook) {
                    if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                        kw = ((OnlineBookProvider)bookProvider).book.getBookTitle();
                    }
                }
            }
            if (!TextUtils.isEmpty(kw)) {
                String url = "http://tieba.baidu.com/mo/m?kw=" + URLEncoder.encode(kw);
                DrawableUtil.openUrl(BookReaderActivity.this, url);
            }
        } else if (switchSourceText == v) {
            hideMenu();
            // Available only for shelf chapter books; the result returns with request 3004.
            if ("from_book_shelf".equals(fromSource)) {
                if (!isNativeBook && shelfBook != null) {
                    Intent intent = new Intent(BookReaderActivity.this, BookServerBranchActivity.class);
                    intent.putExtra("item", shelfBook);
                    startActivityForResult(intent, 3004);
                }
            }
        } else if (cacheText == v) {
            hideMenu();
            // Action ids 1019, 1020 and 1021 are handled by CacheChaptersListener.
            APActionDialog.Builder builder = new APActionDialog.Builder(context);
            builder.setTitle("\u9884\u8BFB\u7AE0\u8282\u9009\u62E9");
            builder.setOnActionDialogListener(new CacheChaptersListener(this));
            builder.addAction(1019, "\u540E\u976250\u7AE0");
            builder.addAction(1020, "\u540E\u9762\u5168\u90E8");
            builder.addAction(1021, "\u5168\u90E8");
            builder.build().show();
        } else if (menuSpaceView == v) {
            hideMenu();
            //resume auto read
            if (autoReading && autoReadPaused) {
                resumeAutoRead(autoReadSpeedSeekBar.getProgress() * 2);
            }
        } else if (nightModeText == v) {
            // Flips and stores night mode, then syncs the brightness bar with the system or stored
            // brightness. Leaving night mode restores the custom colours or the clamped wallpaper,
            // as loadFromIntent does at start.
            boolean nightMode = AppHelper.isNightMode(context);
            nightMode = !nightMode;
            AppHelper.setNightMode(this, nightMode);
            boolean isSystemBrightness = AppHelper.isSystemBrightness(context);
            if (isSystemBrightness) {
                int brightness = APUtil.getScreenBrightness(this);
                brightnessSeekBar.setProgress(brightness - 1);
                APUtil.setBrightness(this, -1);
            } else {
                int brightness = AppHelper.getBrightness(this);
                brightnessSeekBar.setProgress(brightness - 1);
                APUtil.setBrightness(this, brightness);
            }
            systemBrightnessToggle.setChecked(isSystemBrightness);
            this.readerView.setNightMode(nightMode);           
            if (!nightMode) {
                boolean customColor = AppHelper.isCustomColor(this);
                if (customColor) {
                    int textColor = AppHelper.getCustomTextColor(this);
                    int backgroundColor = AppHelper.getCustomBackgroundColor(this);
                    this.readerView.setColors(textColor, backgroundColor);
                } else {
                    int wallpaperIndex = AppHelper.getWallpaperIndex(this);
                    wallpaperIndex = Math.min(wallpaperIndex, wallpapers.size() - 1);
                    wallpaperIndex = Math.max(wallpaperIndex, 0);
                    WallpaperReader item = wallpapers.get(wallpaperIndex);
                    this.readerView.setWallpaper(item);
                }
            }
            pageView.refresh();
            if (nightMode) {
                this.nightModeText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_normal_normal")), null, null);
                this.nightModeText.setText(getResources().getString(ResourceUtil.getStringId(context, "day_mode_in_reader")));
            } else {
                this.nightModeText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_night_normal")), null, null);
                this.nightModeText.setText(getResources().getString(ResourceUtil.getStringId(context, "night_mode_in_reader")));
            }
        } else if (speakText == v) {
            hideMenu();
            // Speaking starts only if it is not already running. toggleSpeaking hides the menu
            // again and starts the stop timer.
            if (!speakHelper.isSpeaking()) {
                toggleSpeaking();
            }
        } else if (stopSpeakingButton == v) {
            hideMenu();
            stopSpeakingIfRunning();
        } else if (stopAutoReadButton == v) {
            hideMenu();
            stopAutoRead();
        } else if (settingText == v) {
            // Keeps the menu overlay shown, but swaps the top and bottom bars for the settings
            // panel.
            menuSetLayout.setVisibility(View.VISIBLE);
            topMenuLayout.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.VISIBLE);
            speakingLayout.setVisibility(View.GONE);
            autoReadLayout.setVisibility(View.GONE);
        } else if (moreText == v) {
            hideMenu();
            Intent intent = new Intent(context, BookReaderSettingActivity.class);
            startActivityForResult(intent, 3006);
        } else if (catalogText == v) {
            hideMenu();
            // The chapter list reaches BookCatalogActivity through the app cache under
            // "book_catalog", not through the intent. The current chapter is marked when it can be
            // found, and the choice returns as 3001.
            if ("from_book_online".equals(fromSource)) {
                List<BookCatalogItem> chapterList = null;
                if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                    chapterList = ((OnlineBookProvider)bookProvider).book.getChapterList();
                }
                if (chapterList != null && chapterList.size() > 0) {
                    BookCatalog catalog = new BookCatalog();
                    catalog.setChapterList(chapterList);
                    AppHolder.getInstance(this).getCache().put("book_catalog", catalog);
                    Intent intent = new Intent(this, BookCatalogActivity.class);
                    // Store books open the catalog as "from_book_detail" with the store book.
                    // Shelf books use "from_book_shelf" with the shelf book.
                    intent.putExtra("from", "from_book_detail");
                    intent.putExtra("store_book", storeBook);
                    int chapterIndex = findChapterIndexById(readerView.pageState, catalog.getChapterList());
                    if (chapterIndex != -1) {
                        BookCatalogItem chapterItem = catalog.getChapterList().get(chapterIndex);
                        intent.putExtra("chapter_selected", chapterItem);
                    }
                    startActivityForResult(intent, 3001);
                } else {
                    APUtil.toast(this, "\u6682\u65E0\u76EE\u5F55\u4FE1\u606F", Toast.LENGTH_SHORT);
                }
            } else if ("from_book_shelf".equals(fromSource)) {
                if (!isNativeBook) {
                    List<BookCatalogItem> chapterList = null;
                    if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                        chapterList = ((OnlineBookProvider)bookProvider).book.getChapterList();
                    }
                    if (chapterList != null && chapterList.size() > 0) {
                        BookCatalog catalog = new BookCatalog();
                        catalog.setChapterList(chapterList);
                        AppHolder.getInstance(this).getCache().put("book_catalog", catalog);
                        Intent intent = new Intent(this, BookCatalogActivity.class);
                        intent.putExtra("from", "from_book_shelf");
                        intent.putExtra("shelf_book", shelfBook);
                        int chapterIndex = findChapterIndexById(readerView.pageState, catalog.getChapterList());
                        if (chapterIndex != -1) {
                            BookCatalogItem chapterItem = catalog.getChapterList().get(chapterIndex);
                            intent.putExtra("chapter_selected", chapterItem);
                        }
                        startActivityForResult(intent, 3001);
                    } else {
                        APUtil.toast(this, "\u6682\u65E0\u76EE\u5F55\u4FE1\u606F", Toast.LENGTH_SHORT);
                    }
                } else {
                    Intent intent = new Intent(this, BookCatalogActivity.class);
                    intent.putExtra("from", "from_book_shelf");
                    intent.putExtra("shelf_book", shelfBook);
                    // Removed first, so the catalog screen gets no catalog when nativeCatalog is
                    // absent or empty. The screen is opened in every case.
                    AppHolder.getInstance(this).getCache().remove("book_catalog");
                    if (nativeCatalog != null) {
                        if (nativeCatalog.getChapterList().size() > 0) {
                            AppHolder.getInstance(this).getCache().put("book_catalog", nativeCatalog);
                            // For native books the current chapter is found by the byte range that
                            // holds the page start.
                            int chapterIndex = findChapterIndexByPosition(readerView.pageState, nativeCatalog.getChapterList());
                            if (chapterIndex != -1) {
                                intent.putExtra("chapter_selected", nativeCatalog.getChapterList().get(chapterIndex));
                            }
                        }
                    }
                    startActivityForResult(intent, 3001);
                }
            }
        } else if (autoReadText == v) {
            hideMenu();
            // Auto reading starts by turning one page. On the last page it shows a toast and does
            // not start, and the flags are set only when startAutoRead reports success.
            if (!autoReading) {
                if (!readerView.flipTo(Page.PageIndex.next)) {
                    //goto next page failed
                    APUtil.toast(BookReaderActivity.this, "\u5DF2\u7ECF\u662F\u6700\u540E\u4E00\u9875", Toast.LENGTH_SHORT);
                } else {
                    int speed = AppHelper.getAutoReadSpeed(this);
                    if (pageView.startAutoRead(speed, new AutoReadStopListener(this))) {
                        autoReading = true;
                        autoReadPaused = false;
                    }
                }
            }
        } else if (speakSpeedMinus == v) {
            // The buttons step the bar by one and apply the same 1-based speed as a drag. The
            // listener sees fromUser false for these changes and only updates the label.
            int progress = speakSpeedSeekBar.getProgress();
            if (progress > 0) {
                progress = progress - 1;
                speakSpeedSeekBar.setProgress(progress);
                speakHelper.setSpeed(progress + 1);
                AppHelper.setSpeakSpeed(BookReaderActivity.this, progress + 1);
            }
        } else if (speakSpeedPlus == v) {
            int progress = speakSpeedSeekBar.getProgress();
            if (progress < speakSpeedSeekBar.getMax()) {
                progress = progress + 1;
                speakSpeedSeekBar.setProgress(progress);
                speakHelper.setSpeed(progress + 1);
                AppHelper.setSpeakSpeed(BookReaderActivity.this, progress + 1);
            }
        } else if (timerMinus == v) {
            int progress = timerSeekBar.getProgress();
            // setProgress here runs SpeakTimerChangeListener, which restarts the countdown with
            // the new minutes while speaking.
            if (progress > 0) {
                progress = progress - 1;
                timerSeekBar.setProgress(progress);
                AppHelper.setSpeakTimerMinute(BookReaderActivity.this, progress);
            }
        } else if (timerPlus == v) {
            int progress = timerSeekBar.getProgress();
            if (progress < timerSeekBar.getMax()) {
                progress = progress + 1;
                timerSeekBar.setProgress(progress);
                AppHelper.setSpeakTimerMinute(BookReaderActivity.this, progress);
            }
        } else if (speakerPrevButton == v) {
            // speakers and speakerIndex are filled by showMenu when the speaking panel opens. The
            // arrows step through them, switch the voice, update the arrow icons at the ends, and
            // store the chosen id.
            if (speakerIndex > 0) {
                speakerIndex--;
                speakHelper.setSpeaker(speakers.get(speakerIndex).id);
                speakerNameText.setText(speakers.get(speakerIndex).name);
                if (speakerIndex > 0) {
                    speakerPrevButton.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_enabled")));
                } else {
                    speakerPrevButton.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_disabled")));
                }
                if (speakerIndex < speakers.size() - 1) {
                    speakerNextButton.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_enabled")));
                } else {
                    speakerNextButton.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_disabled")));
                }
                AppHelper.setSpeaker(this, speakers.get(speakerIndex).id);
            }
        } else if (speakerNextButton == v) {
            if (speakerIndex < speakers.size() - 1) {
                speakerIndex++;
                speakHelper.setSpeaker(speakers.get(speakerIndex).id);
                speakerNameText.setText(speakers.get(speakerIndex).name);
                if (speakerIndex > 0) {
                    speakerPrevButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_enabled")));
                } else {
                    speakerPrevButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_disabled")));
                }
                if (speakerIndex < speakers.size() - 1) {
                    speakerNextButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_enabled")));
                } else {
                    speakerNextButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_disabled")));
                }
                AppHelper.setSpeaker(this, speakers.get(speakerIndex).id);
            }
        } else if (addSpeakerButton == v) {
            hideMenu();
            // Opens the speech engine's own settings page for TTS voices.
            SpeechUtility.getUtility().openEngineSettings("tts");
        } else if (brightnessMinus == v) {
            int progress = brightnessSeekBar.getProgress();
            if (progress > 0) {
                // A manual step turns system brightness off. The toggle listener is removed around
                // setChecked so onSwitchChanged does not apply the system value again, and it is
                // reattached afterwards.
                if (systemBrightnessToggle.isChecked()) {
                    systemBrightnessToggle.setOnToggleChangeListener(null);
                    systemBrightnessToggle.setChecked(false);
                    AppHelper.setSystemBrightness(BookReaderActivity.this, false);
                }
                // Progress p maps to brightness p + 1. For example, minus from progress 10 gives
                // progress 9 and stores and applies brightness 10.
                progress = progress - 1;
                brightnessSeekBar.setProgress(progress);
                AppHelper.setBrightness(BookReaderActivity.this, progress + 1);
                APUtil.setBrightness(BookReaderActivity.this, progress + 1);
                systemBrightnessToggle.setOnToggleChangeListener(this);
            }
        } else if (brightnessPlus == v) {
            int progress = brightnessSeekBar.getProgress();
            if (progress < brightnessSeekBar.getMax()) {
                if (systemBrightnessToggle.isChecked()) {
                    systemBrightnessToggle.setOnToggleChangeListener(null);
                    systemBrightnessToggle.setChecked(false);
                    AppHelper.setSystemBrightness(BookReaderActivity.this, false);
                }
                progress = progress + 1;
                brightnessSeekBar.setProgress(progress);
                AppHelper.setBrightness(BookReaderActivity.this, progress + 1);
                APUtil.setBrightness(BookReaderActivity.this, progress + 1);
                systemBrightnessToggle.setOnToggleChangeListener(this);
            }
        } else if (fontSizeMinus == v) {
            // The size comes from the stored preference, is stepped by 1 dip within 8..48, and the
            // text is laid out again before the new size is saved. At 9 a press gives 8 and
            // disables the minus icon.
            int textSize = AppHelper.getTextSize(BookReaderActivity.this);
            if (textSize > 8) {
                textSize = textSize - 1;
                pageController.style.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                readerView.relayout();
                pageView.refresh();
                AppHelper.setTextSize(BookReaderActivity.this, textSize);
                if (textSize > 8) {
                    fontSizeMinus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_nor")));
                } else {
                    fontSizeMinus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_dis")));
                }
                if (textSize < 48) {
                    fontSizePlus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_nor")));
                } else {
                    fontSizePlus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_dis")));
                }
            }
        } else if (fontSizePlus == v) {
            int textSize = AppHelper.getTextSize(BookReaderActivity.this);
            if (textSize < 48) {
                textSize = textSize + 1;
                pageController.style.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                readerView.relayout();
                pageView.refresh();
                AppHelper.setTextSize(BookReaderActivity.this, textSize);
                if (textSize > 8) {
                    fontSizeMinus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_nor")));
                } else {
                    fontSizeMinus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_dis")));
                }
                if (textSize < 48) {
                    fontSizePlus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_nor")));
                } else {
                    fontSizePlus.setImageDrawable(
                        getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_dis")));
                }
            }
        } else if (boldText == v) {
            hideMenu();
            // Flips the stored flag, lays the text out again with the new weight, and saves it as
            // 1 or 0 under bold_text.
            boolean bold = AppHelper.isBoldText(BookReaderActivity.this);
            pageController.style.setBold(!bold);
            readerView.relayout();
            pageView.refresh();
            bold = !bold;
            AppHelper.edit(BookReaderActivity.this).putInt("bold_text", bold ? 1 : 0).commit();
        } else if (orientationButton == v) {
            hideMenu();
            // Requests the other orientation, stores the flipped portrait preference, and lays the
            // text out again.
            toggleOrientation();
            boolean portrait = AppHelper.isPortrait(BookReaderActivity.this);
            portrait = !portrait;
            AppHelper.edit(BookReaderActivity.this).putInt("is_read_orientation_portrait", portrait ? 1 : 0).commit();
            readerView.relayout();
            pageView.refresh();
        } else if (lineSpacing0 == v) {
            // Each of the four buttons stores its index 0..3, then updateLineSpacing marks it and
            // sets the spacing before the relayout.
            AppHelper.setLineSpacingIndex(context, 0);
            updateLineSpacing();
            readerView.relayout();
            pageView.refresh();
        } else if (lineSpacing1 == v) {
            AppHelper.setLineSpacingIndex(context, 1);
            updateLineSpacing();
            readerView.relayout();
            pageView.refresh();
        } else if (lineSpacing2 == v) {
            AppHelper.setLineSpacingIndex(context, 2);
            updateLineSpacing();
            readerView.relayout();
            pageView.refresh();
        } else if (lineSpacing3 == v) {
            AppHelper.setLineSpacingIndex(context, 3);
            updateLineSpacing();
            readerView.relayout();
            pageView.refresh();
        } else if (autoReadSpeedMinus == v) {
            // Stores progress times two. When auto reading, it also resumes at that speed even if
            // the menu had paused it, because resumeAutoRead clears the paused flag.
            int progress = autoReadSpeedSeekBar.getProgress();
            if (progress > 0) {
                progress = progress - 1;
                autoReadSpeedSeekBar.setProgress(progress);
                AppHelper.setAutoReadSpeed(BookReaderActivity.this, progress * 2);
                resumeAutoRead(progress * 2);
            }
        } else if (autoReadSpeedPlus == v) {
            int progress = autoReadSpeedSeekBar.getProgress();
            if (progress < autoReadSpeedSeekBar.getMax()) {
                progress = progress + 1;
                autoReadSpeedSeekBar.setProgress(progress);
                AppHelper.setAutoReadSpeed(BookReaderActivity.this, progress * 2);
                resumeAutoRead(progress * 2);
            }
        } else if (chapterPrevText == v) {
            // Chapter books ask the provider for the neighbouring chapter and open it with no
            // position given. Without a provider, shelf native books step through nativeCatalog
            // with jumpChapter.
            if (bookProvider != null) {
                Book targetBook = null;
                Book readingBook = null;
                // With no chapter loaded, or no previous neighbour, only a toast is shown.
                if (readerView.pageState.chapter != null) {
                    readingBook = readerView.pageState.chapter.book;
                }
                if (readingBook != null && bookProvider != null) {
                    if (bookProvider.hasNeighbor(readingBook, false)) {
                        targetBook = bookProvider.getNeighbor(readingBook, false);
                    }
                }
                if (targetBook != null) {
                    readerView.openBook(targetBook, null);
                    pageView.refresh();
                } else {
                    APUtil.toast(this, "\u5DF2\u7ECF\u662F\u7B2C\u4E00\u7AE0\u4E86", Toast.LENGTH_SHORT);
                }
            } else if ("from_book_shelf".equals(fromSource)) {
                if (isNativeBook) {
                    if (nativeCatalog != null) {
                        jumpChapter(nativeCatalog.getChapterList(), false);
                    } else {
                        APUtil.toast(this, "\u6682\u65E0\u76EE\u5F55\u4FE1\u606F", Toast.LENGTH_SHORT);
                    }
                }
            }
        } else if (chapterNextText == v) {
            // Same as the previous-chapter branch, asking for the next neighbour.
            if (bookProvider != null) {
                Book targetBook = null;
                Book readingBook = null;
                if (readerView.pageState.chapter != null) {
                    readingBook = readerView.pageState.chapter.book;
                }
                if (readingBook != null && bookProvider != null) {
                    if (bookProvider.hasNeighbor(readingBook, true)) {
                        targetBook = bookProvider.getNeighbor(readingBook, true);
                    }
                }
                if (targetBook != null) {
                    readerView.openBook(targetBook, null);
                    pageView.refresh();
                } else {
                    APUtil.toast(this, "\u5DF2\u7ECF\u662F\u6700\u540E\u4E00\u7AE0\u4E86", Toast.LENGTH_SHORT);
                }
            } else if ("from_book_shelf".equals(fromSource)) {
                if (isNativeBook) {
                    if (nativeCatalog != null) {
                        jumpChapter(nativeCatalog.getChapterList(), true);
                    } else {
                        APUtil.toast(this, "\u6682\u65E0\u76EE\u5F55\u4FE1\u606F", Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    @Override
    public final void onSwitchChanged(View buttonView, boolean isChecked) {
        // Checked: the bar shows the current screen brightness and the window follows the system.
        // Unchecked: the stored brightness is applied. The choice is saved last.
        if (buttonView == systemBrightnessToggle) {
            if (isChecked) {
                int brightness = APUtil.getScreenBrightness(BookReaderActivity.this);
                brightnessSeekBar.setProgress(brightness - 1); 
                APUtil.setBrightness(BookReaderActivity.this, -1);
            } else {
                int brightness = AppHelper.getBrightness(BookReaderActivity.this);
                brightnessSeekBar.setProgress(brightness - 1); 
                APUtil.setBrightness(BookReaderActivity.this, brightness);
            }           
            AppHelper.setSystemBrightness(BookReaderActivity.this, isChecked);
        }
    }
    
    @Override
    public final void onDownloadChanged(DownloadRecord record) {
        // Records are not handled here. Chapter-detection records go to the main-looper handler as
        // message 2006, so the catalog reload runs on the main thread.
        if (isFinishing()) return;
        
        if ("type_detect_chapter".equals(record.getType())) {
            Message message = Message.obtain(handler, 2006, record);
            message.sendToTarget();
        }
    }

    @Override
    public final void onDownloadProgress(DownloadRecord record, Object extra) {
    }

    /**
     * Does nothing unless auto reading is on. Speed changes call it as well, so a new speed takes
     * effect at once.
     */
    public final void resumeAutoRead(int speed) {
        if (autoReading) {
            autoReadPaused = false;
            pageView.resumeAutoRead(speed);
        }
    }
    
    /**
     * Clears both flags. Called by the stop button and by AutoReadStopListener when the page view
     * ends auto reading on its own.
     */
    public final void stopAutoRead() {
        if (autoReading) {
            autoReading = false;
            autoReadPaused = false;
            pageView.stopAutoRead();
        }
    }

    /**
     * Called by onPause and showMenu; the paused flag lets onResume and a tap on the menu space
     * resume later.
     */
    private void pauseAutoRead() {
        if (autoReading && !autoReadPaused) {
            autoReadPaused = true;
            pageView.pauseAutoRead();
        }
    }
    
    public final boolean isSpeaking() {
        return speakHelper.isSpeaking();
    }
    
    /**
     * Starting schedules the stop timer before speech begins, and stopping cancels it first. Used
     * by the media button and the menu, and by the timer and interruption paths through
     * stopSpeakingIfRunning.
     */
    final void toggleSpeaking() {
        hideMenu();
        if (speakHelper.isSpeaking()) {
            stopSpeakTimer();
            speakHelper.stop();
        } else {
            startSpeakTimer();
            speakHelper.start();
        }
    }
    
    final void stopSpeakingIfRunning() {
        if (speakHelper.isSpeaking()) {
            toggleSpeaking();
        }
    }
    
    /**
     * Minutes come from the timer bar. 0 means no timer, and values above 24 * 60 are ignored. Any
     * earlier 2003 is removed so only the newest deadline stands: 30 minutes posts 2003 after
     * 1800000 ms.
     */
    final void startSpeakTimer() {
        int minutes = timerSeekBar.getProgress();
        if (minutes > 0) {
            if (minutes > 0 && minutes <= 24 * 60) {
                Toast.makeText(this, "\u8BED\u97F3\u9605\u8BFB\u5C06\u5728" + minutes + "\u5206\u949F\u540E\u7ED3\u675F", 
                        Toast.LENGTH_LONG).show();
                stopSpeakTimer();
                handler.sendEmptyMessageDelayed(2003, minutes * 60L * 1000L);
            }
        }
    }
    
    private void stopSpeakTimer() {
        handler.removeMessages(2003);
    }
    
    /**
     * Saves first, then finishes. A store book not yet on the shelf instead gets a prompt about
     * adding it, and both of its buttons finish the activity.
     */
    private void exitReader() {
        saveReadStateOnce();
        boolean addBook = "from_book_online".equals(fromSource)
                && !BookCatalogCache.getInstance(this).containsBook(storeBook.getBookid());
        if (!addBook) {
            finish();
        } else{
            dialog = APPromptDialog.Builder.from(this)
                    .setMsg("\u662F\u5426\u52A0\u5165\u4e66\u67B6?")
                    .setLeftButton("\u786E\u5B9A", new AddToShelfConfirmListener(this))
                    .setRightButton("\u53D6\u6D88", new AddToShelfCancelListener(this))
                    .create();
            dialog.show();
        }
    }

    /**
     * Adds the store book to the shelf, then stores its current chapter, offsets and catalog JSON,
     * so reopening it from the shelf resumes here. Position and catalog are written only when the
     * page start is valid.
     */
    static void addToShelfAndFinish(BookReaderActivity activity) {
        BookCatalogCache.getInstance(activity).addShelfBook(ShelfBook.fromStoreBook(activity.storeBook));
        if ("from_book_online".equals(activity.fromSource) && activity.storeBook != null) {
            BookCatalogCache catalogCache = BookCatalogCache.getInstance(activity);
            TextPosition textPosition = activity.readerView.pageState.start;
            if (textPosition != null && !textPosition.isInvalid()) {
                catalogCache.updateLastPosition(activity.storeBook.getBookid(),
                        ((ChapterBook)textPosition.chapter.book).getChapterId(),
                        ((ChapterBook)textPosition.chapter.book).getChapterTitle(),
                        textPosition.node.byteIndex, textPosition.charIndex);
                List<BookCatalogItem> chapterList = null;
                if (activity.bookProvider != null && activity.bookProvider instanceof OnlineBookProvider) {
                    chapterList = ((OnlineBookProvider)activity.bookProvider).book.getChapterList();
                }
                BookCatalog catalog = null;
                if (chapterList != null) {
                    catalog = new BookCatalog();
                    catalog.setChapterList(chapterList);
                }
                if (catalog != null) {
                    // The title of the final list entry, for example the 120th of 120 chapters;
                    // null for an empty list.
                    String lastChapterTitle = chapterList != null && chapterList.size() > 0
                            ? chapterList.get(chapterList.size() - 1).getChapterTitle() : null;
                    Gson gson = new GsonBuilder()
                       .excludeFieldsWithoutExposeAnnotation()
                       .create();
                    String catalogcontent = gson.toJson(catalog);
                    catalogCache.updateCatalogContent(activity.storeBook.getBookid(), catalogcontent, lastChapterTitle);
                    // The reading catalog uses the chapter id written just above by
                    // updateLastPosition, read back by its field name.
                    catalogCache.updateReadingCatalog(activity.storeBook.getBookid(),
                            catalogCache.getField(activity.storeBook.getBookid(), "lastposition_chapter_id"), catalog);
                }
            }
        }
        // Marks the shelf as changed, so whoever reads that flag can refresh the shelf.
        AppHolder.getInstance(activity).setShelfChanged(true);
        activity.finish();
    }
   
    /**
     * Reads again the settings the settings screen can change: volume-key paging, status bar, flip
     * mode and typeface. It is called from loadFromIntent and after request 3006.
     */
    private void applyReaderSettings() {
        volumeKeyPaging = AppHelper.isVolumeKeyNextPage(context);
        boolean statusBarShown = AppHelper.isStatusBarShown(context);
        pageView.setStatusBarShown(statusBarShown);
        setPageFlipMode(AppHelper.getPageFlipMode(this));
        String typefaceName = AppHelper.getTypeFace(context);
        if (this.typefaceName == null) {
            this.typefaceName = "";
        }
        if (!this.typefaceName.equals(typefaceName)) {
            Typeface typeface = null;
            // Any typeface other than type_face_system is loaded from its file. A missing or
            // unreadable file leaves typeface null: the paints then use the default style and
            // readerView receives null.
            if (!"type_face_system".equals(typefaceName)) {
                try {
                    String typefacePath = DrawableUtil.getTypeFacePath(context, typefaceName);
                    File file = new File(typefacePath);
                    if (file.exists() && file.isFile()) {
                        typeface = Typeface.createFromFile(new File(typefacePath));
                    }
                } catch (Exception e) {}
            }
            Typeface paintTypeface = typeface == null ? Typeface.defaultFromStyle(Typeface.NORMAL) : typeface;
            pageController.style.textPaint.setTypeface(paintTypeface);
            pageController.style.titlePaint.setTypeface(paintTypeface);
            readerView.setTypeface(typeface);
            readerView.relayout();
            pageView.refresh();
            // Recorded even when loading failed, so the same font file is not tried again until
            // the setting changes.
            this.typefaceName = typefaceName;
        }
    }
    
    /**
     * Resets all four icons, marks the selected one, and sets the spacing in quarters of the text
     * size. With a 40 px font: index 0 gives 10, 1 gives 20, 2 gives 30, 3 gives 40. An index
     * outside 0..3 gives spacing 0 and marks no icon.
     */
    private void updateLineSpacing() {
        lineSpacing0.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_0")));
        lineSpacing1.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_1")));
        lineSpacing2.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_2")));
        lineSpacing3.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_3")));
        int lineSpacingIndex = context.getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("line_spacing_index", 1);
        // Adding 0.5f before the cast rounds the float size to the nearest pixel.
        int chineseWordWidth = (int)(pageController.style.textPaint.getTextSize() + 0.5f);
        int spacing = 0;
        if (lineSpacingIndex == 0) {
            spacing = chineseWordWidth / 4;
            lineSpacing0.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_0_checked")));
        } else if (lineSpacingIndex == 1) {
            // The division happens first, so a 42 px font gives 10, 20 and 30 for the first three
            // indexes but 42 for index 3.
            spacing = chineseWordWidth / 4 * 2;
            lineSpacing1.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_1_checked")));
        } else if (lineSpacingIndex == 2) {
            spacing = chineseWordWidth / 4 * 3;
            lineSpacing2.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_2_checked")));
        } else if (lineSpacingIndex == 3) {
            spacing = chineseWordWidth;
            lineSpacing3.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_3_checked")));
        }
        readerView.setLineSpacing(spacing);
    }

    /**
     * Rebuilds the list in a fixed order: 8 drawable wallpapers at 0-7, 10 colour wallpapers at
     * 8-17, then local image files that still exist. Stored wallpaper indexes, the 18 in
     * onItemLongClick and the 8 in deleteWallpaper all depend on this order.
     */
    private void loadWallpapers() {
        wallpapers.clear();
        //default wallpapers
        WallpaperReader wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_buwen"));
        wallpaper.title = "\u5E03\u7EB9";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_yangpizhi"));
        wallpaper.title = "\u7F8A\u76AE\u7EB8";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_muwen"));
        wallpaper.title = "\u6728\u7EB9";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_fanggezi"));
        wallpaper.title = "\u683C\u5B50";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_boerkadian"));
        wallpaper.title = "\u6CE2\u5C14\u5361\u70B9";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_shuimo"));
        wallpaper.title = "\u6C34\u58A8";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_xiaoqingxin"));
        wallpaper.title = "\u5C0F\u6E05\u65B0";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromResource(ResourceUtil.getDrawableId(context, "bg_reader_xuanguang"));
        wallpaper.title = "\u70AB\u5149";
        wallpapers.add(wallpaper);
        //monochromatic wallpapers
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#efe7cf"));
        wallpaper.title = "\u9EC4\u8272";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromDoubleColor(Color.parseColor("#59461e"), Color.parseColor("#eddaaf"));
        wallpaper.title = "\u6DE1\u9EC4";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromDoubleColor(Color.parseColor("#907e72"), Color.parseColor("#453832"));
        wallpaper.title = "\u591C\u7684\u9ED1";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#ffe5e5"));
        wallpaper.title = "\u7EAF\u8272-1";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#ffffe5"));
        wallpaper.title = "\u7EAF\u8272-2";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#e5ffe5"));
        wallpaper.title = "\u7EAF\u8272-3";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#e5ffff"));
        wallpaper.title = "\u7EAF\u8272-4";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#e5e5ff"));
        wallpaper.title = "\u7EAF\u8272-5";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#ffe5ff"));
        wallpaper.title = "\u7EAF\u8272-6";
        wallpapers.add(wallpaper);
        wallpaper = WallpaperReader.fromColor(Color.parseColor("#e6e6e6"));
        wallpaper.title = "\u7EAF\u8272-7";
        wallpapers.add(wallpaper);
        //read wallpaper set from local
        WallpaperReaderSet wallpaperReaderSet = WallpaperReaderSet.readFromLocal(this);
        List<WallpaperReader> localWallpapers = wallpaperReaderSet.getWallpaperList();
        // A local entry whose file is gone is skipped but stays in the stored set. The entries
        // after it move down by one in this list.
        if (localWallpapers != null) {
            for (int i = 0; i < localWallpapers.size(); i++) {
                try {
                    File file = new File(localWallpapers.get(i).path);
                    if (file.exists()) {
                        wallpapers.add(localWallpapers.get(i));
                    }
                } catch (Exception e) {
                    LogUtil.x(e);
                }
            }
        }
    }

    /**
     * Static entry point for BookmarkViewListener, which holds only the activity.
     */
    static boolean hasBookmarkHere(BookReaderActivity activity) {
        return activity.findCurrentBookmark() != null;
    }
    
    /**
     * Adjusts the stored selection for the removed index before the reload. A later selection
     * moves down by one, the deleted one falls back to 8, the first colour wallpaper, and an
     * earlier one is unchanged. For example, selected 20 and delete 19 gives 19; selected 19 and
     * delete 19 gives 8.
     */
    public final void deleteWallpaper(int index) {
        int wallpaperIndex = AppHelper.getWallpaperIndex(this);
        int newWallpaperIndex = wallpaperIndex;
        if (wallpaperIndex > index) {
            newWallpaperIndex = wallpaperIndex - 1;
        } else if (wallpaperIndex == index) {
            newWallpaperIndex = 8;
        }
        // Read before the reload, because the indexes change once the entry is gone.
        WallpaperReader item = wallpapers.get(index);
        //delete from local wallpaper set
        WallpaperReaderSet wallpaperReaderSet = WallpaperReaderSet.readFromLocal(this);
        wallpaperReaderSet.remove(item.path);
        wallpaperReaderSet.writeIntoLocal(this);
        //reload wallpaper list
        loadWallpapers();
        boolean nightMode = AppHelper.isNightMode(this);
        // The page changes only when the current wallpaper was deleted, and only outside night
        // mode. The adapter and the stored index are updated in every case.
        if (!nightMode) {
            if (wallpaperIndex == index) {
                WallpaperReader newItem = wallpapers.get(newWallpaperIndex);
                readerView.setWallpaper(newItem);
                pageView.refresh();
            }
        }
        wallpaperAdapter.setSelectedIndex(newWallpaperIndex);
        wallpaperAdapter.notifyDataSetChanged();
        
        AppHelper.setWallpaperIndex(BookReaderActivity.this, newWallpaperIndex);
    }

    /**
     * Decides from the current configuration, not from the stored preference.
     */
    private void toggleOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    /**
     * Any other mode string leaves the current animation unchanged.
     */
    private void setPageFlipMode(String pageFlipMode) {
        if ("page_flip_mode_curl".equals(pageFlipMode)) {
            pageController.setAnimation(Page.Animation.curl);
        } else if ("page_flip_mode_slide".equals(pageFlipMode)) {
            pageController.setAnimation(Page.Animation.slide);
        }
    }
    
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    /**
     * Chapter books are matched by chapter id in the provider's list. Native books are matched by
     * byte range in nativeCatalog. The result is null when there is no list or no match.
     */
    private BookCatalogItem getCurrentCatalogItem() {
        List<BookCatalogItem> chapterList = null;
        if (!isNativeBook) {
            if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                chapterList = ((OnlineBookProvider)bookProvider).book.getChapterList();
            }
            if (chapterList != null && chapterList.size() > 0) {
                int chapterIndex = findChapterIndexById(readerView.pageState, chapterList);
                if (chapterIndex != -1) {
                    return chapterList.get(chapterIndex);
                }
            }
        } else {
            if (nativeCatalog != null) {
                if (nativeCatalog.getChapterList().size() > 0) {
                    int chapterIndex = findChapterIndexByPosition(readerView.pageState, nativeCatalog.getChapterList());
                    if (chapterIndex != -1) {
                        return nativeCatalog.getChapterList().get(chapterIndex);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The same lookup as getCurrentCatalogItem, but static, for nested classes such as
     * CacheChaptersListener and ReaderErrorTask that hold only the activity.
     */
    static BookCatalogItem currentCatalogItemOf(BookReaderActivity activity) {
        List<BookCatalogItem> chapterList = null;
        if (!activity.isNativeBook) {
            if (activity.bookProvider != null && activity.bookProvider instanceof OnlineBookProvider) {
                chapterList = ((OnlineBookProvider)activity.bookProvider).book.getChapterList();
            }
            if (chapterList != null && chapterList.size() > 0) {
                int chapterIndex = findChapterIndexById(activity.readerView.pageState, chapterList);
                if (chapterIndex != -1) {
                    return chapterList.get(chapterIndex);
                }
            }
        } else if (activity.nativeCatalog != null && activity.nativeCatalog.getChapterList().size() > 0) {
            int chapterIndex = findChapterIndexByPosition(activity.readerView.pageState,
                    activity.nativeCatalog.getChapterList());
            if (chapterIndex != -1) {
                return activity.nativeCatalog.getChapterList().get(chapterIndex);
            }
        }
        return null;
    }
    
    /**
     * Looks only in the provider's list. It is used when switching source, which applies to
     * chapter books only.
     */
    private BookCatalogItem getCurrentChapter() {
        List<BookCatalogItem> chapterList = null;
        if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
            chapterList = ((OnlineBookProvider)bookProvider).book.getChapterList();
        }
        if (chapterList != null && chapterList.size() > 0) {
            int chapterIndex = findChapterIndexById(readerView.pageState, chapterList);
            if (chapterIndex != -1) {
                return chapterList.get(chapterIndex);
            }
        }
        return null;
    }
    
    /**
     * Any exception while reading the page state is logged, and null is returned.
     */
    private ByteIndex getCurrentPosition() {
        try {
            // A position exists only when the page is ready and the page start is valid;
            // otherwise the result is null.
            if (readerView.pageState.state == ReaderPageState.STATE_READY) {
                TextPosition textPosition = readerView.pageState.start;
                if (textPosition != null && !textPosition.isInvalid()) {
                    return new ByteIndex(textPosition.node.byteIndex, textPosition.charIndex);
                }
            }
        } catch (Exception e) {
            LogUtil.x(e);
        }
        return null;
    }
    
    /**
     * Returns -1 when the page is not ready, the list is empty, or no chapter covers the page
     * start. Each chapter covers the half-open byte range [position, position + length). For
     * example, position 1000 with length 500 matches byte indexes 1000 to 1499. When it is ready,
     * pageState.start and its node are assumed non-null.
     */
    static int findChapterIndexByPosition(final ReaderPageState pageState,
            final List<BookCatalogItem> chapterList) {
        int index = -1;
        if (ReaderPageState.STATE_READY == pageState.state) {
            int byteIndex = pageState.start.node.byteIndex;
            if (chapterList != null && chapterList.size() > 0) {
                for (int i = 0; i < chapterList.size(); i++) {
                    BookCatalogItem chapterItem = chapterList.get(i);
                    if (byteIndex >= chapterItem.getPosition()
                            && (byteIndex < chapterItem.getPosition() + chapterItem.getLength())) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }
    
    /**
     * Collects text node by node from a copy of the page start, so pageState itself is not moved.
     * It stops after the node that takes the total above 100 chars, at the page end, or at an
     * invalid next position. The result can exceed 100: nodes of 60 and 50 chars give 110. It is
     * empty when the page is not ready.
     */
    private String getCurrentDigest() {
        StringBuilder builder = new StringBuilder();
        ReaderPageState pageState = readerView.pageState;
        try {
            if (pageState.state == ReaderPageState.STATE_READY) {
                TextPosition start = new TextPosition();
                start.set(pageState.start);
                TextPosition end = new TextPosition();
                end.set(pageState.end);
                int length = 0;
                while (start.isBefore(end)) {
                    TextNode textNode = start.node;
                    int charIndex = start.charIndex;
                    int charCount = start.node.length();
                    if (charIndex < charCount) {
                        // Takes the rest of the node from charIndex, so only the first node can
                        // start in the middle.
                        String text = new String(textNode.chars, charIndex, charCount - charIndex);
                        builder.append(text);
                        length = length + text.length();
                    }
                    if (length > 100) {
                        break;
                    }
                    TextPosition position = start.next();
                    if (position == null || position.isInvalid()) {
                        break;
                    }
                    start.set(position);
                }
            }
        } catch (Exception e) {
            LogUtil.x(e);
        }
        return builder.toString();
    }
    
    /**
     * Removes the bookmark that matches this page, if there is one. Otherwise it adds one with the
     * book, the chapter when known, the offsets and a digest. Adding needs a valid position and a
     * known book; without them nothing happens and no toast is shown.
     */
    private void toggleBookmark() {
        Bookmark bookmarked = findCurrentBookmark();
        if (bookmarked != null) {
            //remove
            BookmarkStore bookmarkStore = BookmarkStore.getInstance(context);
            bookmarkStore.deleteBookmark(bookmarked.getId());
            reloadBookmarks();
            bookmarkIcon.setVisibility(View.GONE);
            APUtil.toast(context, "\u5DF2\u5220\u9664\u4E66\u7B7E", Toast.LENGTH_SHORT);
        } else {
            //add
            BookCatalogItem catalogItem = getCurrentCatalogItem();
            ByteIndex position = getCurrentPosition();
            String digest = getCurrentDigest();
            ShelfBook book = null;
            if ("from_book_shelf".equals(fromSource)) {
                if (shelfBook != null) {
                    book = shelfBook;
                }
            } else if ("from_book_online".equals(fromSource)) {
                if (storeBook != null) {                
                    book = ShelfBook.fromStoreBook(storeBook);
                }
            }
            if (position != null && book != null) {
                BookmarkStore bookmarkStore = BookmarkStore.getInstance(context);
                Bookmark bookmark = Bookmark.fromShelfBook(book);
                if (catalogItem != null) {
                    bookmark.setLastpositionChapterId(catalogItem.getChapterId());
                    bookmark.setLastpositionChapterTitle(catalogItem.getChapterTitle());
                }
                bookmark.setLastpositionByteIndex(position.byteIndex);
                bookmark.setLastpositionCharIndex(position.charIndex);
                bookmark.setDigest(digest);
                bookmarkStore.addBookmark(bookmark);
                reloadBookmarks();
                bookmarkIcon.setVisibility(View.VISIBLE);
                APUtil.toast(context, "\u5DF2\u52A0\u5165\u4E66\u7B7E", Toast.LENGTH_SHORT);
            }
        }
    }
    
    /**
     * Chapter books must match chapter id and both offsets; native books match on the offsets
     * only. Returns the first match in the in-memory list, or null when the position is unknown.
     */
    final Bookmark findCurrentBookmark() {
        Bookmark bookmarked = null;
        BookCatalogItem catalogItem = getCurrentCatalogItem();
        ByteIndex position = getCurrentPosition();
        if (position != null) {
            for (int i = 0; i < bookmarks.size(); i++) {
                Bookmark item = bookmarks.get(i);
                if (!isNativeBook) {
                    if (!TextUtils.isEmpty(item.getLastpositionChapterId()) && catalogItem != null
                            && item.getLastpositionChapterId().equals(catalogItem.getChapterId())
                            && item.getLastpositionByteIndex() == position.byteIndex
                            && item.getLastpositionCharIndex() == position.charIndex) {
                        bookmarked = item;
                        break;
                    }
                } else {
                    if (item.getLastpositionByteIndex() == position.byteIndex
                            && item.getLastpositionCharIndex() == position.charIndex) {
                        bookmarked = item;
                        break;
                    }
                }
            }
        }
        return bookmarked;
    }
    
    /**
     * Store books are converted with fromStoreBook to get the book id and server tag that key the
     * lookup in the store.
     */
    private void reloadBookmarks() {
        bookmarks.clear();
        ShelfBook book = null;
        if ("from_book_shelf".equals(fromSource)) {
            if (shelfBook != null) {
                book = shelfBook;
            }
        } else if ("from_book_online".equals(fromSource)) {
            if (storeBook != null) {                
                book = ShelfBook.fromStoreBook(storeBook);
            }
        }
        if (book != null) {
            BookmarkStore bookmarkStore = BookmarkStore.getInstance(context);
            List<Bookmark> items = bookmarkStore.getBookmarks(book.getBookid(),
                    book.getServertag());
            if (items != null) {
                bookmarks.addAll(items);
            }
        }
    }
    
    /**
     * While speaking: the speaking panel, with the speaker list fetched and the saved speaker
     * located. While auto reading: the auto-read panel, with auto reading paused. Otherwise: the
     * top, bottom and chapter bars.
     */
    private void showMenu() {
        if (speakHelper.isSpeaking()) {//speaking
            menuSetLayout.setVisibility(View.VISIBLE);
            topMenuLayout.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            speakingLayout.setVisibility(View.VISIBLE);
            autoReadLayout.setVisibility(View.GONE);
            
            String speaker = AppHelper.getSpeaker(BookReaderActivity.this);
            speakers = speakHelper.getSpeakers();
            if (speakers.size() > 0) {
                // Falls back to the first speaker when the saved id is not in the list.
                speakerIndex = 0;
                for (int i = 0; i < speakers.size(); i++) {
                    SpeakerItem item = speakers.get(i);
                    if (speaker.equals(item.id)) {
                        speakerIndex = i;
                        break;
                    }
                }
                speakerNameText.setText(speakers.get(speakerIndex).name);
                if (speakerIndex > 0) {
                    speakerPrevButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_enabled")));
                } else {
                    speakerPrevButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_disabled")));
                }
                if (speakerIndex < speakers.size() - 1) {
                    speakerNextButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_enabled")));
                } else {
                    speakerNextButton.setImageDrawable(
                            getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_disabled")));
                }
            } else {
                // With no speakers available, speaking is stopped and the menu closed.
                stopSpeakingIfRunning();
                hideMenu();
            }
        } else if (autoReading) {
            menuSetLayout.setVisibility(View.VISIBLE);
            topMenuLayout.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            speakingLayout.setVisibility(View.GONE);
            autoReadLayout.setVisibility(View.VISIBLE);
            // Pausing here means the pages stay still while the menu is open. A tap on the menu
            // space or a speed change resumes.
            this.pauseAutoRead();
        } else {
            menuSetLayout.setVisibility(View.VISIBLE);
            topMenuLayout.setVisibility(View.VISIBLE);
            bottomMenuLayout.setVisibility(View.VISIBLE);
            chapterSelectLayout.setVisibility(View.VISIBLE);
            settingLayout.setVisibility(View.GONE);
            speakingLayout.setVisibility(View.GONE);
            autoReadLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Used for native books whose catalog gives each chapter's byte position. It finds the chapter
     * that holds the page start and jumps to the start of the next or previous chapter. With
     * chapters at 0, 5000 and 12000 and the page at 7000, next goes to 12000 and previous to 0.
     */
    private void jumpChapter(final List<BookCatalogItem> chapterList, boolean next) {
        // Chapter jumps only work once the page is ready and the page start has a valid text
        // position. Otherwise the method does nothing and shows no message.
        if (readerView.pageState.state != ReaderPageState.STATE_READY) return;
        if (chapterList == null || chapterList.size() <= 0) return;
        int position = -1;
        TextPosition textPosition = readerView.pageState.start;
        if (textPosition != null && !textPosition.isInvalid()) {
            position = textPosition.node.byteIndex;
        }
        if (-1 == position) return;
        // Page before the first chapter: with the first chapter at 300 and the page at 100, next
        // jumps to 300, and previous shows a toast.
        if (position < chapterList.get(0).getPosition()) {
            if (next) {
                ByteIndex byteIndex = new ByteIndex(chapterList.get(0).getPosition(), 0);
                readerView.jumpTo(byteIndex);
            } else {
                APUtil.toast(BookReaderActivity.this, "\u5DF2\u7ECF\u662F\u7B2C\u4E00\u7AE0\u4E86", Toast.LENGTH_SHORT);
            }
        } else {           
            int chapterIndex = -1;
            if (readerView.pageState.state == ReaderPageState.STATE_READY) {
                if (chapterList != null && chapterList.size() > 0) {
                    TextPosition pageStart = readerView.pageState.start;
                    int startByte = -1;
                    if (pageStart != null && !pageStart.isInvalid()) {
                        startByte = pageStart.node.byteIndex;
                    }
                    if (-1 != startByte) {
                        if (startByte >= chapterList.get(0).getPosition()) {
                            //falls back to the last chapter when no range matches
                            chapterIndex = 0;
                            // Walks forward while the start lies outside [this position, next
                            // position). Start 20000 with chapters at 0, 5000 and 12000 stops at
                            // index 2.
                            while (chapterIndex < chapterList.size() - 1
                                    && (startByte < chapterList.get(chapterIndex).getPosition()
                                            || startByte >= chapterList.get(chapterIndex + 1).getPosition())) {
                                chapterIndex++;
                            }
                            LogUtil.i("findChapterIndexForNativeBook index: " + chapterIndex);
                        } else {
                            chapterIndex = 0;
                        }
                    }
                }
            }
            if (-1 != chapterIndex) {
                if (next) {
                    if (chapterIndex < chapterList.size() - 1) {
                        ByteIndex byteIndex = new ByteIndex(chapterList.get(chapterIndex + 1).getPosition(), 0);
                        readerView.jumpTo(byteIndex);
                    } else {
                        APUtil.toast(BookReaderActivity.this, "\u5DF2\u7ECF\u662F\u6700\u540E\u4E00\u7AE0\u4E86", Toast.LENGTH_SHORT);
                    }
                } else {
                    if (chapterIndex > 0) {
                        ByteIndex byteIndex = new ByteIndex(chapterList.get(chapterIndex - 1).getPosition(), 0);
                        readerView.jumpTo(byteIndex);
                    } else {                  
                        // At the first chapter, previous goes to byte 0 when text precedes that
                        // chapter, and shows a toast otherwise.
                        if (chapterList.get(0).getPosition() > 0) {
                            //text before the first chapter
                            ByteIndex byteIndex = new ByteIndex(0, 0);
                            readerView.jumpTo(byteIndex);
                        } else {
                            APUtil.toast(BookReaderActivity.this, "\u5DF2\u7ECF\u662F\u7B2C\u4E00\u7AE0\u4E86", Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Offers the URL of the chapter being read when the provider has a chapter list and that
     * chapter is a ChapterBook with a URL. The right button opens it and the left one closes the
     * dialog; in all other cases a toast is shown.
     */
    public final void showSourcePage() {
        List<BookCatalogItem> chapterList = null;
        if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
            chapterList = ((OnlineBookProvider)bookProvider).book.getChapterList();
        }
        String url = null;
        if (chapterList != null && chapterList.size() > 0) {
            Book readingBook = null;
            if (readerView.pageState.chapter != null) {
                readingBook = readerView.pageState.chapter.book;
            }
            if (readingBook != null && readingBook instanceof ChapterBook) {
                url = ((ChapterBook)readingBook).getUrl();
            }
        }
        if (!TextUtils.isEmpty(url)) {
            APPromptDialog.Builder.from(this)
                    .setMsg("\u53ea\u4ece\u7b2c\u4e09\u65b9\u641c\u7d22\u5f15\u64ce\u83b7\u53d6\u8f6c\u7801\u540e\u7684\u5185\u5bb9\uff0c\u5bf9\u9875\u9762\u5185\u5bb9\u4e0d\u8fdb\u884c\u4efb\u4f55\u5b9e\u8d28\u6027\u7684\u4fee\u6539\u548c\u7f16\u8f91\u3002\u82e5\u9875\u9762\u5b58\u5728\u4efb\u4f55\u95ee\u9898\uff0c\u60a8\u53ef\u4ee5\u4ece\u539f\u9875\u9762\u6d4f\u89c8")
                    .setLeftButton("\u7ee7\u7eed\u9605\u8bfb", new ContinueReadingListener(this))
                    .setRightButton("\u67e5\u770b\u6e90\u7f51\u9875", new OpenSourcePageListener(this, url))
                    .create().show();
        } else {
            APUtil.toast(context, "\u83b7\u53d6\u6e90\u7f51\u9875\u5730\u5740\u51fa\u9519", Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Synchronized on the activity. Only shelf books are written here; for store books the
     * position is written only by addToShelfAndFinish.
     */
    public final synchronized void saveReadState() {
        try {
            if ("from_book_shelf".equals(fromSource)) {
                BookCatalogCache catalogCache = BookCatalogCache.getInstance(this); 
                if (!isNativeBook) {
                    // For chapter books nothing is written unless the page is ready, so an
                    // unfinished layout keeps the earlier saved position. An invalid page start
                    // clears the position instead.
                    if (readerView.pageState.state == ReaderPageState.STATE_READY) {
                        TextPosition textPosition = readerView.pageState.start;
                        if (textPosition != null && !textPosition.isInvalid()) {
                            catalogCache.updateLastPosition(shelfBook.getBookid(),
                                    ((ChapterBook)textPosition.chapter.book).getChapterId(),
                                    ((ChapterBook)textPosition.chapter.book).getChapterTitle(),
                                    textPosition.node.byteIndex, textPosition.charIndex);
                            // With a chapter list in the provider, the reading catalog is updated
                            // from memory. Otherwise the stored catalog JSON is parsed again and
                            // passed on; it is null when that JSON is empty or cannot be read.
                            List<BookCatalogItem> chapterList = null;
                            if (bookProvider != null && bookProvider instanceof OnlineBookProvider) {
                                chapterList = ((OnlineBookProvider)bookProvider).book.getChapterList();
                            }
                            BookCatalog catalog = null;
                            if (chapterList != null) {
                                catalog = new BookCatalog();
                                catalog.setChapterList(chapterList);
                            }
                            //update chapterlist
                            if (catalog != null) {
                                catalogCache.updateReadingCatalog(shelfBook.getBookid(),
                                        ((ChapterBook)textPosition.chapter.book).getChapterId(), catalog);
                            } else {
                                String bookid = shelfBook.getBookid();
                                String chapterId = ((ChapterBook)textPosition.chapter.book).getChapterId();
                                catalog = null;
                                String catalogcontent = catalogCache.getCatalogContent(bookid);
                                if (!TextUtils.isEmpty(catalogcontent)) {
                                    try {
                                        Gson gson = new GsonBuilder()
                                        .excludeFieldsWithoutExposeAnnotation()
                                        .create();
                                        catalog = gson.fromJson(catalogcontent, BookCatalog.class);
                                    } catch (Exception e) {}
                                }
                                catalogCache.updateReadingCatalog(bookid, chapterId, catalog);
                            }
                        } else {
                            catalogCache.clearLastPosition(shelfBook.getBookid());
                        }
                    }
                } else {
                    // Native books store offsets with no chapter id or title. Unlike chapter
                    // books, they do not wait for the ready state.
                    TextPosition textPosition = readerView.pageState.start;
                    if (textPosition != null && !textPosition.isInvalid()) {
                        catalogCache.updateLastPosition(shelfBook.getBookid(), null, null, 
                                textPosition.node.byteIndex, textPosition.charIndex);
                    } else {
                        catalogCache.clearLastPosition(shelfBook.getBookid());
                    }
                }
                // Set after either branch, so a shelf view that reads the flag shows the new
                // position.
                AppHolder.getInstance(this).setShelfChanged(true);
            }
        } catch (Exception e) {
            LogUtil.i("BookReaderActivity.saveReadState exception");
            LogUtil.x(e);
        }
    }
    
    private ImageView menuUpButton;
    private ImageView menuInfoButton;
    private ImageView menuFullscreenButton;
    private ImageView menuRefreshButton;
    private ImageView menuBookmarkButton;

    private TextView tiebaText;
    private TextView switchSourceText;
    private TextView cacheText;

    private TextView nightModeText;
    private TextView catalogText;
    private TextView speakText;
    private TextView settingText;
    private TextView moreText;

    private TextView chapterPrevText;
    private TextView chapterNextText;

    private ImageView brightnessMinus;
    private ImageView brightnessPlus;
    private SeekBar brightnessSeekBar;
    /**
     * Package-private because BrightnessChangeListener detaches and restores its toggle listener.
     */
    ToggleImageView systemBrightnessToggle;
    private TextView autoReadText;
    private ImageView fontSizeMinus;
    private ImageView fontSizePlus;
    private TextView boldText;
    private ImageView orientationButton;
    private ImageView lineSpacing0;
    private ImageView lineSpacing1;
    private ImageView lineSpacing2;
    private ImageView lineSpacing3;
    private ListLayout wallpaperList;
    private WallpaperAdapter wallpaperAdapter;
    private List<WallpaperReader> wallpapers;

    /**
     * Package-private, like speakSpeedText and timerText, so the SeekBar listeners can update the
     * labels.
     */
    TextView autoReadSpeedText;
    private ImageView autoReadSpeedMinus;
    private ImageView autoReadSpeedPlus;
    private SeekBar autoReadSpeedSeekBar;
    private Button stopAutoReadButton;

    private Button stopSpeakingButton;
    TextView speakSpeedText;
    private ImageView speakSpeedMinus;
    private ImageView speakSpeedPlus;
    private SeekBar speakSpeedSeekBar;
    TextView timerText;
    private ImageView timerMinus;
    private ImageView timerPlus;
    private SeekBar timerSeekBar;
    private TextView speakerNameText;
    private ImageView speakerPrevButton;
    private ImageView speakerNextButton;
    private Button addSpeakerButton;

    private ImageView bookmarkIcon;

    SpeakHelper speakHelper;
    /**
     * Filled by showMenu each time the speaking panel opens, and indexed by speakerIndex from the
     * arrow buttons.
     */
    private List<SpeakerItem> speakers;
    private int speakerIndex;

    /**
     * Index shown in the delete prompt, read by DeleteWallpaperConfirmListener when it is
     * confirmed.
     */
    int pendingWallpaperIndex;
    /**
     * Colours being edited in the picker. They are previewed at once and stored by
     * ColorPickerCancelListener.
     */
    int selectedColor;
    int selectedBgColor;
    ColorPickerView colorPicker;
    RadioButton textColorRadio;
    private PageController pageController;
    private TextPageView pageView;
    ReaderView readerView;

    boolean isNativeBook;
    /**
     * Only for native books. Null until a stored catalog with at least one chapter is parsed.
     */
    BookCatalog nativeCatalog;
    String fromSource;
    /**
     * Null for native books. Set by loadFromIntent and closed in onDestroy or onNewIntent.
     */
    BookProvider bookProvider; 
    ShelfBook shelfBook;
    StoreBook storeBook;
    /**
     * The overlay that holds every menu panel. PageTouchListener and onKeyDown test whether it is
     * visible to decide whether a menu is open.
     */
    LinearLayout menuSetLayout;

    private RelativeLayout topMenuLayout;
    private View menuSpaceView;
    private LinearLayout bottomMenuLayout;

    private RelativeLayout chapterSelectLayout;

    private RelativeLayout settingLayout;
    private LinearLayout autoReadLayout;
    private LinearLayout speakingLayout;

    @Override
    public final void onReaderAction(int event) {
        // Reader event codes: 1 opens the menu, 4 restarts the screen-on timeout, 2 starts
        // fetching the current chapter on a new thread, and 5 and 6 show short toasts.
        if (1 == event) {
            showMenu();
        } else if (4 == event) {
            int minutes = AppHelper.getScreenOnMinutes(this);
            // Only a positive setting has a timeout to restart. A negative setting holds the lock
            // with no timeout, and 0 holds no lock.
            if (minutes > 0) {
                handler.removeMessages(2004);
                handler.sendEmptyMessageDelayed(2004, minutes * 60 * 1000);
            }
        } else if (2 == event) {
            new Thread(new ReaderErrorTask(this)).start();
        } else if (5 == event) {
            APUtil.toast(BookReaderActivity.this, "\u5DF2\u7ECF\u662F\u6700\u540E\u4E00\u9875", Toast.LENGTH_SHORT);
        } else if (6 == event) {
            APUtil.toast(BookReaderActivity.this, "\u5DF2\u7ECF\u662F\u7B2C\u4E00\u9875", Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * INVISIBLE rather than GONE. The visibility checks elsewhere compare against VISIBLE only.
     * The soft keyboard is closed as well.
     */
    public final void hideMenu() {
        menuSetLayout.setVisibility(View.INVISIBLE);
        APUtil.hideSoftInputFromWindow(this, menuSetLayout);
    }

    /**
     * After the first call, later calls only clear any pending 2004 message.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        handler.removeMessages(2004);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //volume keys flip pages unless speaking
        if (volumeKeyPaging) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!speakHelper.isSpeaking()) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        hideMenu();
                        pageView.flipPage(false);
                    }
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (!speakHelper.isSpeaking()) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        hideMenu();
                        pageView.flipPage(true);
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuSetLayout.getVisibility() == View.VISIBLE) {
                hideMenu();
            } else {
                exitReader();
            }
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && menuSetLayout.getVisibility() != View.VISIBLE) {
            showMenu();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /** Messages 2003 (speak timer), 2004 (screen-on timeout), 2006 (chapter detection record). */
    static class ReaderHandler extends Handler {
        private final BookReaderActivity activity;

        ReaderHandler(BookReaderActivity activity) {
            // Bound to the main looper, so messages sent from any thread are handled on the UI
            // thread.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (2003 == msg.what) {
                activity.stopSpeakingIfRunning();
            } else if (2004 == msg.what) {
                activity.releaseWakeLock();
            } else if (2006 == msg.what && ((DownloadRecord)msg.obj).isFinished()) {
                BookReaderActivity.onChapterDetected(activity, (ChapterDetectTask)msg.obj);
            }
        }
    }

    /** Hands the battery level to the page's status bar. */
    static class BatteryReceiver extends BroadcastReceiver {
        private final BookReaderActivity activity;

        BatteryReceiver(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int scale = intent.getIntExtra("scale", 100);
            // Requiring scale > 0 avoids a division by zero. The level becomes a percentage: level
            // 45 of scale 50 gives 90.
            if (scale > 0 && activity.pageView != null) {
                activity.pageView.setBatteryLevel(intent.getIntExtra("level", 0) * 100 / scale);
            }
        }
    }

    /** A media button press (RemoteControlReceiver) starts or stops reading aloud. */
    static class MediaButtonReceiver extends BroadcastReceiver {
        private final BookReaderActivity activity;

        MediaButtonReceiver(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every media-button broadcast toggles speaking, whichever button was pressed.
            activity.toggleSpeaking();
        }
    }

    /** A call that rings or is taken stops reading aloud. */
    static class PhoneStateReceiver extends BroadcastReceiver {
        private final BookReaderActivity activity;

        PhoneStateReceiver(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the idle one stops reading aloud; the idle action does not
            // restart it.
            if (!"com.drabelix.action.phone_state_idle".equals(intent.getAction())) {
                activity.stopSpeakingIfRunning();
            }
        }
    }

    /** Unplugging the headset stops reading aloud. */
    static class AudioNoisyReceiver extends BroadcastReceiver {
        private final BookReaderActivity activity;

        AudioNoisyReceiver(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.stopSpeakingIfRunning();
        }
    }

    /** Speed 1 to max + 1 for progress 0 to max. */
    static class SpeakSpeedChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final BookReaderActivity activity;

        SpeakSpeedChangeListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label follows every change. The speed is applied and saved only when the user
            // drags the bar.
            activity.speakSpeedText.setText(Integer.toString(progress + 1));
            if (fromUser) {
                activity.speakHelper.setSpeed(progress + 1);
                AppHelper.setSpeakSpeed(activity, progress + 1);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** Minutes until reading aloud stops; 0 is no timer. */
    static class SpeakTimerChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final BookReaderActivity activity;

        SpeakTimerChangeListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            activity.timerText.setText(Integer.toString(progress));
            if (fromUser) {
                AppHelper.setSpeakTimerMinute(activity, progress);
            }
            // While speaking, any change, even one made in code, restarts the countdown from the
            // full new value.
            if (activity.isSpeaking()) {
                activity.startSpeakTimer();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** Auto-read speed is twice the progress. */
    static class AutoReadSpeedChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final BookReaderActivity activity;

        AutoReadSpeedChangeListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label shows progress times two on every change. Only a user drag stores the
            // speed and applies it to a running auto read.
            activity.autoReadSpeedText.setText(Integer.toString(progress * 2));
            if (fromUser) {
                AppHelper.setAutoReadSpeed(activity, progress * 2);
                activity.resumeAutoRead(progress * 2);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** Moving the bar sets the reader's own brightness (1-based) and turns system brightness off. */
    static class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final BookReaderActivity activity;

        BrightnessChangeListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Same detach and reattach around setChecked as the brightness buttons, so a drag
                // turns system brightness off without onSwitchChanged applying it again.
                activity.systemBrightnessToggle.setOnToggleChangeListener(null);
                activity.systemBrightnessToggle.setChecked(false);
                AppHelper.setSystemBrightness(activity, false);
                AppHelper.setBrightness(activity, progress + 1);
                APUtil.setBrightness(activity, progress + 1);
                activity.systemBrightnessToggle.setOnToggleChangeListener(activity);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Lets the page view ask whether the current page is bookmarked, so it can show or hide the
     * bookmark icon.
     */
    static class BookmarkViewListener implements TextPageView.OnBookmarkViewListener {
        private final BookReaderActivity activity;

        BookmarkViewListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean hasBookmark() {
            return BookReaderActivity.hasBookmarkHere(activity);
        }
    }

    /** A touch on the page while the menu shows only closes the menu; 点击全屏翻页 takes every tap. */
    static class PageTouchListener implements View.OnTouchListener {
        private final BookReaderActivity activity;
        /**
         * X position of the last ACTION_DOWN, used to tell a tap from a horizontal swipe.
         */
        private float downX;

        PageTouchListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the menu shows, every event is consumed so the page does not turn. The menu
            // closes on the finger's release.
            if (activity.menuSetLayout.getVisibility() == View.VISIBLE) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    activity.hideMenu();
                }
                return true;
            }
            // 点击全屏翻页: a tap anywhere on the page turns to the next page; a swipe stays the page's.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP && AppHelper.isFullScreenNextPage(activity)
                    && Math.abs(event.getX() - downX)
                    <= 3 * android.view.ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                activity.pageView.flipPage(true);
                return true;
            }
            // Returning false leaves the event to the page view's own touch handling.
            return false;
        }
    }

    /**
     * Confirms the deletion of the wallpaper at pendingWallpaperIndex.
     */
    static class DeleteWallpaperConfirmListener extends APPromptDialog.OnDialogClickListener {
        private final BookReaderActivity activity;

        DeleteWallpaperConfirmListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            activity.deleteWallpaper(activity.pendingWallpaperIndex);
        }
    }

    static class DeleteWallpaperCancelListener extends APPromptDialog.OnDialogClickListener {
        DeleteWallpaperCancelListener(BookReaderActivity activity) {
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /** The picked colour becomes the text or the background colour, as the radio button says. */
    static class ColorPickedListener implements ColorPickerView.OnColorPickedListener {
        private final BookReaderActivity activity;

        ColorPickedListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onColorPicked(int color) {
            if (activity.textColorRadio.isChecked()) {
                activity.selectedColor = color;
            } else {
                activity.selectedBgColor = color;
            }
            // Both colours are applied on each pick for a live preview. They are stored only when
            // the picker is cancelled.
            activity.readerView.setColors(activity.selectedColor, activity.selectedBgColor);
        }
    }

    /**
     * Switching between text and background moves the picker to that target's current colour.
     */
    static class ColorTargetChangedListener implements RadioGroup.OnCheckedChangeListener {
        private final BookReaderActivity activity;

        ColorTargetChangedListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            activity.colorPicker.setColor(activity.textColorRadio.isChecked()
                    ? activity.selectedColor : activity.selectedBgColor);
        }
    }

    /** Closing the colour picker keeps the colours picked. */
    static class ColorPickerCancelListener implements DialogInterface.OnCancelListener {
        private final BookReaderActivity activity;

        ColorPickerCancelListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            AppHelper.setCustomTextColor(activity, activity.selectedColor);
            AppHelper.setCustomBackgroundColor(activity, activity.selectedBgColor);
        }
    }

    /** 1019 the next 50 chapters, 1020 all after the one read, 1021 all chapters. */
    static class CacheChaptersListener implements OnActionDialogListener {
        private final BookReaderActivity activity;

        CacheChaptersListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAction(APActionDialog dialog, int actionId) {
            if (!(activity.bookProvider instanceof OnlineBookProvider)) return;
            OnlineBookProvider provider = (OnlineBookProvider)activity.bookProvider;
            List<BookCatalogItem> chapters = provider.book.getChapterList();
            if (chapters == null || chapters.size() == 0) return;
            // The start is one past the current chapter's index. indexOf returns -1 when the
            // current chapter is unknown, so the start is then 0. Reading index 9 of 200: 1019
            // caches 10..59, 1020 caches 10..199, 1021 caches 0..199.
            int from = 1021 == actionId ? 0 : chapters.indexOf(currentCatalogItemOf(activity)) + 1;
            int to = 1019 == actionId ? Math.min(from + 50, chapters.size()) : chapters.size();
            // Math.max keeps an inverted range out of subList, and the copy gives the provider a
            // list separate from the book's own list.
            provider.cacheChapters(new ArrayList<BookCatalogItem>(chapters.subList(from, Math.max(from, to))));
        }
    }

    /**
     * Clears the activity's auto-read flags when the page view ends auto reading by itself.
     */
    static class AutoReadStopListener implements TextPageView.OnAutoReadStopListener {
        private final BookReaderActivity activity;

        AutoReadStopListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAutoReadStop() {
            activity.stopAutoRead();
        }
    }

    static class AddToShelfConfirmListener extends APPromptDialog.OnDialogClickListener {
        private final BookReaderActivity activity;

        AddToShelfConfirmListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // Adds the book, stores the position and catalog, and finishes the activity.
            BookReaderActivity.addToShelfAndFinish(activity);
        }
    }

    static class AddToShelfCancelListener extends APPromptDialog.OnDialogClickListener {
        private final BookReaderActivity activity;

        AddToShelfCancelListener(BookReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // Finishing without adding; the position has already been saved by exitReader, which
            // only writes shelf books.
            activity.finish();
        }
    }

    static class ContinueReadingListener extends APPromptDialog.OnDialogClickListener {
        ContinueReadingListener(BookReaderActivity activity) {
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    static class OpenSourcePageListener extends APPromptDialog.OnDialogClickListener {
        private final BookReaderActivity activity;
        private final String url;

        OpenSourcePageListener(BookReaderActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            DrawableUtil.openUrl(activity, url);
        }
    }

    /**
     * The chapter opened has no text yet (event 2): fetches it from the book's source, then opens
     * it again.
     */
    static class ReaderErrorTask implements Runnable {
        private final BookReaderActivity activity;
        private final BookCatalogItem item;

        ReaderErrorTask(BookReaderActivity activity) {
            this.activity = activity;
            // The chapter is captured when the task is built, before its thread starts, so the
            // fetch targets the chapter that raised the event.
            this.item = currentCatalogItemOf(activity);
        }

        @Override
        public void run() {
            if (item == null || !(activity.bookProvider instanceof OnlineBookProvider)) return;
            final OnlineBookProvider provider = (OnlineBookProvider)activity.bookProvider;
            // The download runs on this background thread, and only its result is handed to the UI
            // thread.
            final boolean fetched = provider.downloadChapter(item);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dropped when the activity is finishing, or when another provider has been
                    // installed since the fetch began.
                    if (activity.isFinishing() || provider != activity.bookProvider) return;
                    if (fetched) {
                        // only when the reader still shows that chapter
                        if (item == currentCatalogItemOf(activity)) provider.reopenChapter(item);
                    } else {
                        APUtil.toast(activity, "\u83B7\u53D6\u7AE0\u8282\u5931\u8D25", Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
}
