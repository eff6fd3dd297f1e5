/*
 * Lays out items from a BaseAdapter as a grid of rows and columns, three by three as constructed.
 * rebuildGrid discards the current cells and builds one horizontal LinearLayout per row. The rows
 * hold equal-weight cells from adapter.getView in row-major order, with short rows padded by
 * invisible placeholders. A data-set observer is registered when the view is attached and
 * unregistered when it is detached. On detach the cell list and both recyclers are also emptied.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class NineGridView extends LinearLayout implements View.OnClickListener {
    private AdapterObserver adapterObserver;
    private ItemClickListener itemClickListener;

    int rows;
    int columns;

    /**
     * Every cell in row-major order, placeholders included, so a cell's position in this list is
     * its grid position.
     */
    List<View> childViews;
    BaseAdapter adapter;

    protected ViewRecycler primaryRecycler = new ViewRecycler();
    protected ViewRecycler secondaryRecycler = new ViewRecycler();

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        columns = 3;
        rows = 3;

        childViews = new ArrayList<View>();
        adapterObserver = new AdapterObserver(this);
    }

    static void rebuildGrid(NineGridView view) {
        view.childViews.clear();
        view.removeAllViews();

        // A null or empty adapter leaves the grid blank. Otherwise every row is built even for one
        // item, and items past rows*columns (index 9 onward for three by three) are never shown.
        if (view.adapter != null && view.adapter.getCount() > 0) {
            for (int row = 0; row < view.rows; row++) {
                LinearLayout rowLayout = new LinearLayout(view.getContext());
                rowLayout.setOrientation(HORIZONTAL);
                rowLayout.setGravity(Gravity.LEFT | Gravity.TOP);
                // Zero height with weight 1 shares the height equally among rows, as the
                // zero-width cells below share each row's width.
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));

                for (int column = 0; column < view.columns; column++) {
                    // Row-major: row 1, column 2 gives 3*1+2 = 5. With four items, row 0 holds
                    // items 0-2, row 1 holds item 3 and two placeholders, and row 2 holds three
                    // placeholders.
                    int index = view.columns * row + column;
                    if (index < view.adapter.getCount()) {
                        // Called with no convertView, so the adapter makes a new view for every
                        // cell on each rebuild.
                        View child = view.adapter.getView(index, null, null);
                        child.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
                        // Every cell, placeholders included, sends its clicks to this view's
                        // onClick.
                        child.setOnClickListener(view);
                        rowLayout.addView(child);
                        view.childViews.add(child);
                    } else {
                        // invisible filler keeps the remaining cells the same width
                        View filler = view.adapter.getView(0, null, null);
                        // The placeholder is a view for item 0, which exists because the count was
                        // checked above.
                        filler.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
                        filler.setVisibility(INVISIBLE);
                        rowLayout.addView(filler);
                        view.childViews.add(filler);
                    }
                }

                view.addView(rowLayout);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The observer is registered on every attach; a new one is made only after
        // onDetachedFromWindow has set it to null.
        if (adapter != null) {
            if (adapterObserver == null) {
                adapterObserver = new AdapterObserver(this);
            }
            adapter.registerDataSetObserver(adapterObserver);
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            for (int i = 0; i < childViews.size(); i++) {
                View child = childViews.get(i);
                if (v == child) {
                    ItemClickListener listener = itemClickListener;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (adapter != null) {
            // Unregistered before the field is cleared; onAttachedToWindow then makes a new
            // observer for the next attach.
            adapter.unregisterDataSetObserver(adapterObserver);
            adapterObserver = null;
        }

        childViews.clear();

        // Views held by the recyclers are detached ones; removeDetachedView finishes their removal
        // before each pool is cleared.
        List<View> rowViews = primaryRecycler.getViews();
        for (int i = 0; i < rowViews.size(); i++) {
            removeDetachedView(rowViews.get(i), false);
        }

        primaryRecycler.clear();

        List<View> columnViews = secondaryRecycler.getViews();
        for (int i = 0; i < columnViews.size(); i++) {
            removeDetachedView(columnViews.get(i), false);
        }

        secondaryRecycler.clear();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
