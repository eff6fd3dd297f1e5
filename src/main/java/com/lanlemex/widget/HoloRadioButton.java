/*
 * Radio button that paints tab-style lines over its normal drawing: a thin bottom line always, a
 * thicker indicator line when checked, and optionally a vertical divider at its right edge. Colors
 * are read by resource name at construction, drawable bounds are recomputed on each layout pass,
 * and the lines are painted after the superclass draws.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioButton;

import com.lanlemex.util.ResourceUtil;

public class HoloRadioButton extends RadioButton {

    private Drawable mBottomLineDrawable;
    private Drawable mDividerDrawable;
    private Drawable mIndicatorDrawable;
    private int mIndicatorHeight;
    private boolean mIsDividerVisible;
    private Rect mRect;

    public HoloRadioButton(Context context) {
        super(context);
        myInit(context, null);
    }

    public HoloRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit(context, attrs);
    }

    /**
     * Finds this view's position among its parent's children; with no ViewGroup parent, or if this
     * view is not found, it counts as last, so no divider is drawn.
     */
    private boolean isLastChild() {
        ViewParent parent = this.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            int childCount = parentGroup.getChildCount();
            for (int index = 0; index < childCount; ++index) {
               View target = parentGroup.getChildAt(index);
                if (target == this) {
                    return index == childCount - 1;
                }
            }
        }
        return true;
    }

    private void myDraw(Canvas canvas) {
        mBottomLineDrawable.draw(canvas);
        if (isChecked()) {
            mIndicatorDrawable.draw(canvas);
        }
        // mIsDividerVisible starts false in myInit, so the divider appears only once that flag is
        // set and this is not the parent's last child.
        if (mIsDividerVisible) {
            if (!isLastChild()) {
                mDividerDrawable.draw(canvas);
            }
        }
    }

    private void myInit(Context context, AttributeSet attrs) {
        // Needed so onDraw runs for this view and the lines get painted.
        setWillNotDraw(false);
        mRect = new Rect();
        mIsDividerVisible = false;
        float density = context.getResources().getDisplayMetrics().density;
        // Bottom line
        int bottomLineColor = context.getResources().getColor(ResourceUtil.getColorId(context, "holo_line_unchecked"));
        mBottomLineDrawable = new APColorDrawable(bottomLineColor);
        // 4 dp in pixels; on a density-2 screen this is 8 px.
        mIndicatorHeight = (int)(4 * density);
        // Indicator Line
        int indicatorColor = context.getResources().getColor(ResourceUtil.getColorId(context, "holo_line_checked"));
        mIndicatorDrawable = new APColorDrawable(indicatorColor);
        // Divider View
        int dividerColor = context.getResources().getColor(ResourceUtil.getColorId(context, "holo_line_divider"));
        mDividerDrawable = new APColorDrawable(dividerColor);
    }

    private void myLayout(boolean changed, int l, int t, int r, int b) {
        // Bounds are in local coordinates, so the rect runs from 0,0 to the view's own width and
        // height.
        mRect.set(0, 0, r - l, b - t);
        mBottomLineDrawable.setBounds(mRect.left, mRect.bottom - 1, mRect.right, mRect.bottom);
        mIndicatorDrawable.setBounds(mRect.left, mRect.bottom - mIndicatorHeight, mRect.right, mRect.bottom);
        // The divider is 1 px wide at the right edge and inset from top and bottom by three
        // indicator heights; with an 8 px indicator and a 100 px tall button it spans y 24 to 76.
        mDividerDrawable.setBounds(mRect.right - 1, mRect.top + mIndicatorHeight * 3,
                mRect.right, mRect.bottom - mIndicatorHeight * 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        myDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        myLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Forces a redraw so the indicator line appears or disappears right away.
        invalidate();
    }

}
