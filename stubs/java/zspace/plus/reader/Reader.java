package zspace.plus.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zspace.plus.reader.book.Book;
import zspace.plus.reader.book.BookProvider;
import zspace.plus.reader.layout.text.ByteIndex;
import zspace.plus.reader.layout.text.ReaderPageState;
import zspace.plus.reader.layout.text.TextChapter;
import zspace.plus.reader.layout.text.TextNode;
import zspace.plus.reader.layout.text.TextPosition;

/**
 * Stand-in for the page engine's reader: opens a book (one chapter), lays its text out into pages
 * with the style's paint, the line spacing and the page view's text area, keeps the page shown in
 * {@link #pageState}, turns pages (across chapters through the {@link BookProvider}) and holds
 * the colours the page view draws with. A book with no content shows an empty page and reports
 * event 2. The app's reader view extends it.
 */
public class Reader {
	private static final int TEXT_COLOR = 0xFF333333;
	private static final int BACKGROUND_COLOR = 0xFFF3EBD6;
	private static final int NIGHT_TEXT_COLOR = 0xFF707070;
	private static final int NIGHT_BACKGROUND_COLOR = 0xFF141414;

	public ReaderPageState pageState = new ReaderPageState();
	protected final Context context;
	PageController controller;
	private final List<ReaderCallback> callbacks = new CopyOnWriteArrayList<ReaderCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BookProvider provider;
	private List<Page> pages = new ArrayList<Page>();
	private int pageIndex;
	/** Show the chapter's last page once it is laid out (opened by turning back). */
	private boolean openAtEnd;
	private int lineSpacing;
	private int textColor = TEXT_COLOR;
	private int backgroundColor = BACKGROUND_COLOR;
	private Drawable background;
	private boolean nightMode;

	public Reader(Context context) {
		this.context = context;
	}

	public void addReaderCallback(ReaderCallback callback) {
		if (!callbacks.contains(callback)) callbacks.add(callback);
	}

	public void removeReaderCallback(ReaderCallback callback) {
		callbacks.remove(callback);
	}

	public void setBookProvider(BookProvider provider) {
		this.provider = provider;
	}

	/** Closes what is shown; the page view shows an empty page until a book is opened. */
	public synchronized void reset() {
		pages = new ArrayList<Page>();
		pageState.state = ReaderPageState.STATE_NONE;
		pageState.chapter = null;
		pageState.start = null;
		pageState.end = null;
		changed();
	}

	/** Opens book at the given place, or at its start for null. */
	public void openBook(Book book, ByteIndex at) {
		open(book, at, false);
	}

	private synchronized void open(Book book, ByteIndex at, boolean atEnd) {
		TextChapter chapter = TextChapter.load(book);
		pages = new ArrayList<Page>();
		pageState.chapter = chapter;
		pageState.start = atEnd ? chapter.lastParagraph() : chapter.find(at);
		pageState.end = pageState.start;
		openAtEnd = atEnd;
		if (chapter.nodes.isEmpty()) {
			pageState.state = ReaderPageState.STATE_NO_CONTENT;
			changed();
			notifyAction(2);
		} else {
			pageState.state = ReaderPageState.STATE_WAITING;
			relayout();
			// still waiting for the view's size: show the empty page meanwhile
			if (pageState.state == ReaderPageState.STATE_WAITING) changed();
		}
	}

	/** Shows a page that begins at the given place of the open chapter. */
	public synchronized void jumpTo(ByteIndex at) {
		if (pageState.chapter == null || pageState.chapter.nodes.isEmpty()) return;
		pageState.start = pageState.chapter.find(at);
		openAtEnd = false;
		relayout();
	}

	/**
	 * Turns to the previous or next page, going on into the neighbouring chapter at the ends.
	 * False when there is none (or nothing is laid out yet).
	 */
	public synchronized boolean flipTo(Page.PageIndex index) {
		if (pageState.chapter == null || pageState.state == ReaderPageState.STATE_WAITING) return false;
		if (index == Page.PageIndex.current) return pageState.state == ReaderPageState.STATE_READY;
		boolean next = index == Page.PageIndex.next;
		if (pageState.state == ReaderPageState.STATE_READY) {
			int target = next ? pageIndex + 1 : pageIndex - 1;
			if (target >= 0 && target < pages.size()) {
				showPage(target);
				return true;
			}
		}
		Book book = pageState.chapter.book;
		if (provider == null || !provider.hasNeighbor(book, next)) return false;
		Book neighbor = provider.getNeighbor(book, next);
		if (neighbor == null) return false;
		open(neighbor, null, !next);
		return true;
	}

	/** Lays the open chapter out again (after a change of size, style or spacing), its page beginning at the place shown. */
	public synchronized void relayout() {
		if (pageState.chapter == null || pageState.chapter.nodes.isEmpty()) return;
		Rect area = new Rect();
		if (controller == null || controller.pageView == null || !controller.pageView.getTextArea(area)) return;
		pages = paginate(pageState.chapter, area, controller.style.textPaint, openAtEnd ? null : pageState.start);
		int target = 0;
		if (openAtEnd) {
			target = pages.size() - 1;
		} else {
			TextPosition place = pageState.start;
			for (int i = 1; i < pages.size(); i++) {
				if (place.isBefore(pages.get(i).start)) break;
				target = i;
			}
		}
		openAtEnd = false;
		pageState.state = ReaderPageState.STATE_READY;
		showPage(target);
	}

	private void showPage(int index) {
		pageIndex = index;
		Page page = pages.get(index);
		pageState.start = page.start;
		pageState.end = page.end;
		changed();
	}

	/** Pages of the chapter; one begins at the given place (when not null), and the others run on from it both ways. */
	private List<Page> paginate(TextChapter chapter, Rect area, TextPaint paint, TextPosition place) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float ascent = metrics.ascent;
		float fontHeight = metrics.descent - metrics.ascent;
		if (fontHeight <= 0) {
			ascent = -paint.getTextSize();
			fontHeight = paint.getTextSize();
		}
		float lineHeight = fontHeight + lineSpacing;
		List<Page> result = new ArrayList<Page>();
		Page page = new Page();
		float y = area.top;
		for (TextNode node : chapter.nodes) {
			char[] chars = node.chars;
			int i = 0;
			int breakAt = place != null && place.node == node ? place.charIndex : -1;
			while (i < chars.length) {
				if ((y + fontHeight > area.bottom || i == breakAt) && !page.lines.isEmpty()) {
					result.add(close(chapter, page));
					page = new Page();
					y = area.top;
				}
				int count = Math.max(1, paint.breakText(chars, i, chars.length - i, area.width(), null));
				count = wordBreak(chars, i, count);
				if (i < breakAt) count = Math.min(count, breakAt - i);
				page.lines.add(new Page.Line(node, i, i + count, y - ascent));
				y += lineHeight;
				i += count;
				// a wrapped line does not start with the space it broke at
				while (i < chars.length && chars[i] == ' ') i++;
			}
		}
		result.add(close(chapter, page));
		return result;
	}

	/** Moves a break that falls inside a Latin word back to the space before it, if the line has one. */
	private static int wordBreak(char[] chars, int start, int count) {
		int end = start + count;
		if (end >= chars.length || !isWordChar(chars[end - 1]) || !isWordChar(chars[end])) return count;
		for (int i = end - 1; i > start; i--) {
			if (chars[i] == ' ') return i + 1 - start;
		}
		return count;
	}

	private static boolean isWordChar(char c) {
		return c < 0x2E80 && Character.isLetterOrDigit(c);
	}

	private static Page close(TextChapter chapter, Page page) {
		Page.Line first = page.lines.get(0);
		Page.Line last = page.lines.get(page.lines.size() - 1);
		page.start.set(new TextPosition(chapter, first.node, first.start));
		page.end.set(new TextPosition(chapter, last.node, last.end));
		return page;
	}

	/** The page shown, or null while none is laid out. */
	public synchronized Page getCurrentPage() {
		return pageState.state == ReaderPageState.STATE_READY ? pages.get(pageIndex) : null;
	}

	/** 1-based number of the page shown in its chapter; 0 while none is laid out. */
	public synchronized int getPageNumber() {
		return pageState.state == ReaderPageState.STATE_READY ? pageIndex + 1 : 0;
	}

	public synchronized int getPageCount() {
		return pageState.state == ReaderPageState.STATE_READY ? pages.size() : 0;
	}

	public void setLineSpacing(int pixels) {
		lineSpacing = pixels;
	}

	/** Sets the typeface of the text and the status bar; null is the default one. */
	public void setTypeface(Typeface typeface) {
		if (controller == null) return;
		controller.style.textPaint.setTypeface(typeface);
		controller.style.titlePaint.setTypeface(typeface);
	}

	/** Plain text and background colours, in place of any background picture. */
	public void setColors(int textColor, int backgroundColor) {
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.background = null;
		changed();
	}

	/** A picture (or other drawable) drawn under the text; null leaves the background colour. */
	public void setBackground(Drawable background) {
		this.background = background;
		changed();
	}

	/** An image file as the background picture. */
	public void setWallpaperPath(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		setBackground(bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap));
	}

	/** Whether the page shows a link to the page the text comes from (see {@link #openSourceLink}). */
	public boolean hasSourceLink() {
		return false;
	}

	/** The page's source link was tapped. */
	public void openSourceLink() {
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		changed();
	}

	public int getTextColor() {
		return nightMode ? NIGHT_TEXT_COLOR : textColor;
	}

	public int getBackgroundColor() {
		return nightMode ? NIGHT_BACKGROUND_COLOR : backgroundColor;
	}

	/** The background picture, or null; none in night mode. */
	public Drawable getBackground() {
		return nightMode ? null : background;
	}

	private void changed() {
		if (controller != null && controller.pageView != null) controller.pageView.refresh();
	}

	private void notifyAction(final int event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ReaderCallback callback : callbacks) callback.onReaderAction(event);
			}
		});
	}
}
