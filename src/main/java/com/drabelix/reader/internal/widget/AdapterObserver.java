/*
 * Forwards both adapter notifications, a data change and an invalidation, to
 * NineGridView.rebuildGrid for the one grid given at construction.
 */
package com.drabelix.reader.internal.widget;

import android.database.DataSetObserver;

/**
 * Rebuilds a NineGridView whenever its adapter's data changes.
 */
public class AdapterObserver extends DataSetObserver {
    private final NineGridView gridView;

    public AdapterObserver(NineGridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public void onChanged() {
        NineGridView.rebuildGrid(gridView);
    }

    /**
     * Invalidation is handled exactly like a change.
     */
    @Override
    public void onInvalidated() {
        NineGridView.rebuildGrid(gridView);
    }
}
