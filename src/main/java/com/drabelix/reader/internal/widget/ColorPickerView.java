/*
 * Renders an HSV palette into a bitmap sized to the view and reports the colour touched.
 * onSizeChanged fills the bitmap pixel by pixel through colorAt. onDraw paints the bitmap plus a
 * swatch of the current colour in the top-right corner. onTouchEvent maps each touch back through
 * the same colorAt, so the reported colour matches the pixel shown.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A palette: hue runs from left to right, colours go from white (top) through full colour
 * (middle) to black (bottom). A touch picks the colour under the finger, which is marked.
 */
public class ColorPickerView extends View {
	public interface OnColorPickedListener {
		void onColorPicked(int color);
	}

	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap palette;
	private int color = Color.BLACK;
	private OnColorPickedListener listener;

	public ColorPickerView(Context context) {
		super(context);
		init();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		markPaint.setStyle(Paint.Style.STROKE);
		markPaint.setStrokeWidth(3f);
	}

	/** The colour at (x, y) of a palette of the given size. */
	static int colorAt(float x, float y, int width, int height) {
		// x is clamped to the width, so a drag past either edge still yields a hue, and hue 360 is
		// folded to 0 since both ends are red. Example: width 360, height 200, touch (90, 150)
		// gives hue 90, half 100, sat 1, val 1 - 50/100 = 0.5.
		float hue = 360f * Math.max(0f, Math.min(x / width, 1f));
		float half = height / 2f;
		float clampedY = Math.max(0f, Math.min(y, height));
		float sat = clampedY < half ? clampedY / half : 1f;
		float val = clampedY < half ? 1f : 1f - (clampedY - half) / half;
		return Color.HSVToColor(new float[] { hue == 360f ? 0f : hue, sat, val });
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public void setOnColorPickedListener(OnColorPickedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (160 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bitmap.createBitmap rejects a zero width or height, so a collapsed view keeps whatever
		// palette it had, or none.
		if (w <= 0 || h <= 0) return;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = colorAt(x, y, w, h);
			}
		}
		palette = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (palette != null) {
			canvas.drawBitmap(palette, 0, 0, null);
		}
		// The outline is black when the channel sum exceeds about half of 3 × 255 and white
		// otherwise, so the swatch frame shows on both light and dark colours.
		markPaint.setColor(Color.red(color) + Color.green(color) + Color.blue(color) > 382 ? Color.BLACK : Color.WHITE);
		canvas.drawRect(getWidth() - 48, 8, getWidth() - 8, 48, markPaint);
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(color);
		canvas.drawRect(getWidth() - 46, 10, getWidth() - 10, 46, markPaint);
		// The style goes back to STROKE because the next onDraw sets only the colour before
		// drawing the outline.
		markPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Down, move and up all pick a colour, so the listener hears every step of a drag, not
		// just the final colour.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			color = colorAt(event.getX(), event.getY(), getWidth(), getHeight());
			invalidate();
			if (listener != null) {
				listener.onColorPicked(color);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
