/*
 * Shows one small round dot per page, with the dot at the selected index in the app's bg_actionbar
 * color and the rest gray. updateIndicators moves the current dots into a ViewRecycler pool and
 * detaches them. It then builds the row again from pooled dots or new ones. onDetachedFromWindow
 * finishes removing whatever is still pooled and empties the pool.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlemex.util.PixelUtil;
import com.lanlemex.util.ResourceUtil;

import java.util.List;

public class CirclePagerIndicator extends LinearLayout {
    private ViewRecycler recycler = new ViewRecycler();

    private int pageCount;
    private int selectedIndex;

    public CirclePagerIndicator(Context context) {
        super(context);

        setWillNotDraw(false);
    }

    public CirclePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
    }

    public final void updateIndicators(int pageCount, int selectedIndex) {
        // Dots are pooled before detaching, because detachAllViewsFromParent empties the child
        // list this loop reads.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            recycler.recycle(child);
        }

        detachAllViewsFromParent();

        this.pageCount = pageCount;
        this.selectedIndex = selectedIndex;

        for (int i = 0; i < pageCount; i++) {
            View recycled = recycler.obtain();

            View child;

            if (recycled == null) {
                // Each dot is 4dp square with 4dp margins left and right, so it takes 12dp of
                // width; five pages need 60dp.
                int dotSize = PixelUtil.dpToPx(getContext(), 4);
                child = new View(getContext());

                LayoutParams params = new LayoutParams(dotSize, dotSize);
                params.setMargins(dotSize, 0, dotSize, 0);
                child.setLayoutParams(params);

                ShapeDrawable bg = new ShapeDrawable(new OvalShape());
                bg.getPaint().setStyle(Paint.Style.FILL);
                bg.getPaint().setColor(Color.GRAY);

                child.setBackgroundDrawable(bg);
            } else {
                child = recycled;
            }

            // Color is set on every pass, reused dots included, because a pooled dot may have been
            // the selected one last time. An index outside 0 to pageCount-1 highlights no dot.
            Drawable bgDrawable = child.getBackground();
            if (bgDrawable instanceof ShapeDrawable) {
                ShapeDrawable shapeDrawable = (ShapeDrawable) bgDrawable;

                boolean selected = (i == selectedIndex);

                int color;

                if (selected) {
                    color = getContext().getResources().getColor(ResourceUtil.getColorId(getContext(), "bg_actionbar"));
                } else {
                    color = Color.GRAY;
                }

                shapeDrawable.getPaint().setColor(color);
            }

            addView(child);
        }

        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dots left in the pool are detached but not removed; removeDetachedView completes that
        // before the pool is dropped.
        List<View> views = recycler.getViews();
        for (int i = 0; i < views.size(); i++) {
            removeDetachedView(views.get(i), false);
        }

        recycler.clear();
    }
}
