package com.drabelix.reader.internal.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps views taken off a layout so that they can be handed out again instead of creating new ones.
 */
public class ViewRecycler {
    private final List<View> views = new ArrayList<View>();

    public void recycle(View view) {
        views.add(view);
    }

    /** Hands out a kept view, or null when none is left. */
    public View obtain() {
        return views.isEmpty() ? null : views.remove(views.size() - 1);
    }

    public List<View> getViews() {
        return views;
    }

    public void clear() {
        views.clear();
    }
}
