package com.drabelix.reader.internal.widget;

import android.view.MotionEvent;

/**
 * Observes the touch events that pass through a NewFrameLayout.
 */
public interface TouchListener {
    void onTouch(MotionEvent event);
}
