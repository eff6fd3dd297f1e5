/*
 * Frame layout that hands each MotionEvent reaching onInterceptTouchEvent to an optional
 * TouchListener. It then returns FrameLayout's own interception result, so the listener observes
 * touches without changing which view receives them.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class NewFrameLayout extends FrameLayout {
    TouchListener touchListener;

    public NewFrameLayout(Context context) {
        super(context);
    }

    public NewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
