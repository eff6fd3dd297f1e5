/*
 * Shows its bitmap cropped to a circle. Each onDraw composes into an off-screen ARGB_8888 buffer
 * the size of the view. It clears the buffer and paints an opaque circle as a mask. Then, with
 * SRC_IN, it paints the fill color and the bitmap so that only pixels inside the mask remain, and
 * copies the buffer to the view's canvas. setImageBitmap and setImageDrawable record the bitmap
 * that onDraw uses, and setBackgroundColor records the fill.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    /**
     * One Paint serves every step of onDraw, and each step sets its own transfer mode and color
     * before drawing, so the steps depend on running in their order.
     */
    private Paint paint;
    private Bitmap image;
    private int fillColor;
    private boolean hasFillColor;
    private Rect srcRect;
    private Rect dstRect;
    /**
     * Reused while the size stays the same, recycled and replaced on resize, and recycled on
     * detach.
     */
    private Bitmap buffer;

    public CircleImageView(Context context) {
        super(context);

        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // The circle is composed on an off-screen buffer bitmap and then drawn onto the view's canvas.

        setWillNotDraw(false);

        paint = new Paint();
        paint.setAntiAlias(true);

        srcRect = new Rect();
        dstRect = new Rect();

        hasFillColor = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so ImageView's own drawing of the drawable is skipped and
        // all output comes from the buffer. Bitmap.createBitmap rejects a zero width or height, so
        // drawing relies on the view having a non-empty size.
        int w = getWidth();
        int h = getHeight();

        if (buffer == null) {
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else if ((w != buffer.getWidth()) || (h != buffer.getHeight())){
            buffer.recycle();
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        // The circle sits at the top-left, not the center: for a 200x100 view the diameter is 100,
        // the center is (50, 50) and the right half stays transparent.
        int diameter = Math.min(getWidth(),getHeight());
        Canvas c = new Canvas(buffer);

        // clear
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The buffer is reused, so without this the previous frame's pixels would remain around
        // the circle.
        c.drawPaint(paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setAntiAlias(true);
        // The opaque black circle supplies the alpha for the SRC_IN steps, and it is also the
        // color that shows when no fill color was set.
        paint.setColor(Color.BLACK);

        // draw to use as mask
        c.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);

        // now draw using mask
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Under SRC_IN, new pixels are kept only where the mask has alpha, so everything drawn
        // from here on is clipped to the circle.
        if (hasFillColor) {
            paint.setColor(fillColor);
        }

        c.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);

        if (image != null) {
            // The whole image is stretched into the circle's square, so a non-square image loses its
            // aspect ratio.
            srcRect.set(0, 0, image.getWidth(), image.getHeight());
            dstRect.set(0, 0, diameter, diameter);

            paint.setAntiAlias(true);
            // Also drawn with SRC_IN, so the image takes the place of the fill inside the circle
            // and is cut off outside it.
            c.drawBitmap(image, srcRect, dstRect, paint);
        }

        // Reset so the final copy uses the default source-over blending instead of SRC_IN against
        // what is already on the view's canvas.
        paint.setXfermode(null);
        paint.setAntiAlias(true);
        canvas.drawBitmap(buffer, 0, 0, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The superclass is not called, so the view's own background is untouched. The color fills
        // the circle from the next draw on and stays in use, because nothing clears hasFillColor.
        hasFillColor = true;
        fillColor = color;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        image = bm;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Cleared first so a drawable that is not a BitmapDrawable leaves no earlier bitmap
        // behind. Such a drawable shows only as the fill circle, since onDraw draws nothing but
        // the recorded bitmap.
        image = null;

        if(drawable instanceof BitmapDrawable){
            image = ((BitmapDrawable)drawable).getBitmap();
        }

        super.setImageDrawable(drawable);
    }
}
