package zspace.plus.reader;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Stand-in for the page engine: the paints pages are laid out and drawn with. textPaint draws
 * the text, titlePaint the status bar (book title, time, battery, page number).
 */
public class TextStyle {
	public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final DisplayMetrics metrics;

	TextStyle(Context context) {
		metrics = context.getResources().getDisplayMetrics();
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics));
	}

	/** unit is a TypedValue unit, e.g. 1 for dip. */
	public void setTextSize(int unit, float size) {
		textPaint.setTextSize(TypedValue.applyDimension(unit, size, metrics));
	}

	public void setBold(boolean bold) {
		textPaint.setFakeBoldText(bold);
	}
}
