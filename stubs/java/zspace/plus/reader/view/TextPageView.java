package zspace.plus.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import zspace.plus.reader.Page;
import zspace.plus.reader.PageController;
import zspace.plus.reader.Reader;
import zspace.plus.reader.ReaderCallback;

/**
 * Stand-in for the page engine's page view: draws the reader's page (background, text lines and,
 * when shown, a status bar with title, time, battery and page number), turns pages on taps at the
 * sides or swipes (with a short slide or curl animation) and reads on by itself page by page.
 * A tap in the middle reports event 1, a turn 4, the ends 5 and 6. When the reader has a source
 * link, it shows at the top right and a tap on it goes to the reader.
 */
public class TextPageView extends View {
	/** Told when auto-read stops by itself at the end of the book. */
	public interface OnAutoReadStopListener {
		void onAutoReadStop();
	}

	/** Asked after each page change whether the page shown has a bookmark. */
	public interface OnBookmarkViewListener {
		boolean hasBookmark();
	}

	private static final long ANIMATION_MILLIS = 300;
	/** The link at the top right to the page the text comes from, when the reader has one. */
	private static final String SOURCE_LINK = "源网页";

	private final List<ReaderCallback> callbacks = new CopyOnWriteArrayList<ReaderCallback>();
	private final Paint fillPaint = new Paint();
	private final float density;
	private PageController controller;
	private boolean statusBarShown;
	private int batteryLevel = -1;
	private ImageView bookmarkView;
	private OnBookmarkViewListener bookmarkListener;
	private float downX;

	private Page animationFrom;
	private boolean animationForward;
	private long animationStart;

	private boolean autoReading;
	private boolean autoReadPaused;
	private int autoReadSpeed;
	private OnAutoReadStopListener autoReadListener;
	private final Runnable autoReadTask = new Runnable() {
		@Override
		public void run() {
			if (!autoReading || autoReadPaused) return;
			if (turn(true)) {
				postDelayed(this, autoReadMillis());
			} else {
				OnAutoReadStopListener listener = autoReadListener;
				stopAutoRead();
				notifyAction(5);
				if (listener != null) listener.onAutoReadStop();
			}
		}
	};

	public TextPageView(Context context) {
		this(context, null);
	}

	public TextPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	/** Called by {@link PageController#setPageView}. */
	public void setController(PageController controller) {
		this.controller = controller;
	}

	public void addReaderCallback(ReaderCallback callback) {
		if (!callbacks.contains(callback)) callbacks.add(callback);
	}

	public void removeReaderCallback(ReaderCallback callback) {
		callbacks.remove(callback);
	}

	/** Redraws the page and shows or hides the bookmark icon for it. Any thread. */
	public void refresh() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
			return;
		}
		if (bookmarkView != null && bookmarkListener != null) {
			bookmarkView.setVisibility(bookmarkListener.hasBookmark() ? View.VISIBLE : View.GONE);
		}
		invalidate();
	}

	public void setBookmarkView(ImageView icon, OnBookmarkViewListener listener) {
		bookmarkView = icon;
		bookmarkListener = listener;
		refresh();
	}

	public void setStatusBarShown(boolean shown) {
		if (statusBarShown == shown) return;
		statusBarShown = shown;
		Reader reader = reader();
		if (reader != null) reader.relayout();
		invalidate();
	}

	/** Battery level in percent for the status bar. */
	public void setBatteryLevel(int percent) {
		batteryLevel = percent;
		if (statusBarShown) invalidate();
	}

	/** The rectangle the text is laid out in; false while the view has no size. */
	public boolean getTextArea(Rect area) {
		if (getWidth() <= 0 || getHeight() <= 0) return false;
		int sideMargin = (int) (16 * density);
		int topMargin = (int) (12 * density);
		if ((statusBarShown || hasSourceLink()) && controller != null) topMargin += (int) (statusLineHeight() + 8 * density);
		area.set(sideMargin, topMargin, getWidth() - sideMargin, getHeight() - topMargin);
		return area.width() > 0 && area.height() > 0;
	}

	/** Turns a page as the user asked: reports 4 when it turned, 5 or 6 at the ends. */
	public void flipPage(boolean next) {
		if (turn(next)) {
			notifyAction(4);
		} else {
			notifyAction(next ? 5 : 6);
		}
	}

	private boolean turn(boolean next) {
		Reader reader = reader();
		if (reader == null) return false;
		Page before = reader.getCurrentPage();
		if (!reader.flipTo(next ? Page.PageIndex.next : Page.PageIndex.previous)) return false;
		if (before != null && reader.getCurrentPage() != null) {
			animationFrom = before;
			animationForward = next;
			animationStart = SystemClock.uptimeMillis();
		}
		refresh();
		return true;
	}

	/** Turns a page every so often, sooner the higher the speed (0 and up). False with no page shown. */
	public boolean startAutoRead(int speed, OnAutoReadStopListener listener) {
		Reader reader = reader();
		if (reader == null || reader.getCurrentPage() == null) return false;
		autoReadListener = listener;
		autoReading = true;
		autoReadPaused = false;
		autoReadSpeed = speed;
		removeCallbacks(autoReadTask);
		postDelayed(autoReadTask, autoReadMillis());
		return true;
	}

	public void pauseAutoRead() {
		autoReadPaused = true;
		removeCallbacks(autoReadTask);
	}

	/** Goes on reading at the given speed (also to change the speed). */
	public void resumeAutoRead(int speed) {
		if (!autoReading) return;
		autoReadPaused = false;
		autoReadSpeed = speed;
		removeCallbacks(autoReadTask);
		postDelayed(autoReadTask, autoReadMillis());
	}

	public void stopAutoRead() {
		autoReading = false;
		autoReadPaused = false;
		autoReadListener = null;
		removeCallbacks(autoReadTask);
	}

	/** 30 s a page at speed 0, 5 s at speed 10. */
	private long autoReadMillis() {
		return 30000L / (1 + Math.max(0, autoReadSpeed) / 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Reader reader = reader();
		if (reader != null) reader.relayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = event.getX();
			float dx = x - downX;
			if (hasSourceLink() && event.getY() < statusLineHeight() + 16 * density
					&& x > getWidth() - 16 * density - controller.style.titlePaint.measureText(SOURCE_LINK)) {
				reader().openSourceLink();
			} else if (Math.abs(dx) > 3 * ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				flipPage(dx < 0);
			} else if (x < getWidth() / 3f) {
				flipPage(false);
			} else if (x > getWidth() * 2 / 3f) {
				flipPage(true);
			} else {
				notifyAction(1);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Reader reader = reader();
		if (reader == null) return;
		Page page = reader.getCurrentPage();
		int width = getWidth();
		float t = (SystemClock.uptimeMillis() - animationStart) / (float) ANIMATION_MILLIS;
		if (animationFrom == null || t >= 1 || controller.getAnimation() == null) {
			animationFrom = null;
			drawPage(canvas, reader, page);
		} else if (controller.getAnimation() == Page.Animation.slide) {
			// the old page leaves on one side while the new one comes in from the other
			float direction = animationForward ? -1 : 1;
			canvas.save();
			canvas.translate(direction * t * width, 0);
			drawPage(canvas, reader, animationFrom);
			canvas.translate(-direction * width, 0);
			drawPage(canvas, reader, page);
			canvas.restore();
		} else {
			// curl: the upper page is peeled off towards the left (or laid back from the left)
			Page under = animationForward ? page : animationFrom;
			Page upper = animationForward ? animationFrom : page;
			float edge = (animationForward ? 1 - t : t) * width;
			drawPage(canvas, reader, under);
			canvas.save();
			canvas.clipRect(0, 0, edge, getHeight());
			drawPage(canvas, reader, upper);
			canvas.restore();
			fillPaint.setColor(0x40000000);
			canvas.drawRect(edge, 0, edge + 4 * density, getHeight(), fillPaint);
		}
		if (animationFrom != null) postInvalidateOnAnimation();
		if (statusBarShown) drawStatusBar(canvas, reader);
		if (hasSourceLink()) {
			TextPaint paint = controller.style.titlePaint;
			paint.setColor(reader.getTextColor());
			paint.setUnderlineText(true);
			canvas.drawText(SOURCE_LINK, getWidth() - 16 * density - paint.measureText(SOURCE_LINK),
					8 * density + statusLineHeight(), paint);
			paint.setUnderlineText(false);
		}
	}

	private boolean hasSourceLink() {
		Reader reader = reader();
		return reader != null && reader.hasSourceLink();
	}

	private void drawPage(Canvas canvas, Reader reader, Page page) {
		fillPaint.setColor(reader.getBackgroundColor());
		canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
		Drawable background = reader.getBackground();
		if (background != null) {
			background.setBounds(0, 0, getWidth(), getHeight());
			background.draw(canvas);
		}
		if (page == null) return;
		TextPaint paint = controller.style.textPaint;
		paint.setColor(reader.getTextColor());
		Rect area = new Rect();
		getTextArea(area);
		for (Page.Line line : page.lines) {
			canvas.drawText(line.node.chars, line.start, line.end - line.start, area.left, line.y, paint);
		}
	}

	private float statusLineHeight() {
		Paint.FontMetrics metrics = controller.style.titlePaint.getFontMetrics();
		return Math.max(metrics.descent - metrics.ascent, controller.style.titlePaint.getTextSize());
	}

	private void drawStatusBar(Canvas canvas, Reader reader) {
		TextPaint paint = controller.style.titlePaint;
		paint.setColor(Color.argb(160, Color.red(reader.getTextColor()), Color.green(reader.getTextColor()),
				Color.blue(reader.getTextColor())));
		float side = 16 * density;
		float height = statusLineHeight();
		float top = 8 * density + height;
		float bottom = getHeight() - 8 * density;
		String title = reader.pageState.chapter == null ? null : reader.pageState.chapter.book.getTitle();
		if (title != null) canvas.drawText(title, side, top, paint);
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
		if (batteryLevel >= 0) time = time + "  " + batteryLevel + "%";
		canvas.drawText(time, side, bottom, paint);
		if (reader.getPageCount() > 0) {
			String number = reader.getPageNumber() + "/" + reader.getPageCount();
			canvas.drawText(number, getWidth() - side - paint.measureText(number), bottom, paint);
		}
	}

	private Reader reader() {
		return controller == null ? null : controller.getReader();
	}

	private void notifyAction(int event) {
		for (ReaderCallback callback : callbacks) callback.onReaderAction(event);
	}
}
