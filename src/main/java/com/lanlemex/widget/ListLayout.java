/*
 * LinearLayout that shows every adapter item at once as a child view, with optional dividers
 * between items. setAdapter registers a data observer, so any change or invalidation rebuilds all
 * children through fillData. Item views are kept in viewList in adapter order, which the click
 * handlers search to turn a clicked view into its index for the item listeners. An
 * OnLayoutListener can supply dividers when no divider resource is set, and is told after each
 * layout pass.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ListLayout extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * -1 means no divider layout; dividers then come from the layout listener, if one is set.
     */
    private int dividerResId;
    /**
     * Holds only item views, not dividers, so a view's position here is its adapter index.
     */
    private List<View> viewList;
    private AdapterDataSetObserver dataSetObserver;
    private BaseAdapter adapter;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnLayoutListener layoutListener;

    public ListLayout(Context context) {
        super(context);
        myInit(context, null);
    }

    public ListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit(context, attrs);
    }

    private void addDividerView() {
        if (dividerResId != -1) {
            // Inflating with this layout as parent attaches the divider as the next child.
            LayoutInflater.from(getContext()).inflate(dividerResId, this);
        } else if (layoutListener != null) {
            // The listener must add its own divider view to this layout.
            layoutListener.onCreateDividerView(this);
        }
    }

    /**
     * Throws away all child views and asks the adapter for a new view at each position, passing no
     * convertView to reuse. A divider follows every item but the last: three items give item,
     * divider, item, divider, item, five children.
     */
    final void fillData() {
        viewList.clear();
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, this);
                viewList.add(view);
                addView(view);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                if (i < adapter.getCount() - 1)
                    addDividerView();
            }
        }
        requestLayout();
        invalidate();
    }

    private void myInit(Context context, AttributeSet attrs) {
        viewList = new ArrayList<>();
        dividerResId = -1;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onClick(View v) {
        // Linear search; a view not in viewList leaves index at -1 and no listener is called.
        int index = -1;
        for (int i = 0; i < viewList.size(); i++) {
            if (v == viewList.get(i)) {
                index = i;
                break;
            }
        }
        if (-1 != index && itemClickListener != null) {
            itemClickListener.onItemClick(this, index, v);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutListener != null) {
            // Called after the superclass has positioned the children, so their bounds are final
            // when the listener runs.
            layoutListener.onLayoutEnded(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int index = -1;
        for (int i = 0; i < viewList.size(); i++) {
            if (v == viewList.get(i)) {
                index = i;
                break;
            }
        }
        if (-1 != index && itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(this, index, v);
        }
        // Returning true consumes the long press even when no listener is set.
        return true;
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregistering first keeps the old adapter from triggering rebuilds once it is replaced.
        if (this.adapter != null && dataSetObserver != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            dataSetObserver = new AdapterDataSetObserver(this);
            this.adapter.registerDataSetObserver(dataSetObserver);
        }
        // Runs even for a null adapter, which leaves the layout with no children.
        fillData();
    }

    public void setDividerResourceId(int resId) {
        dividerResId = resId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        layoutListener = listener;
    }

    static class AdapterDataSetObserver extends DataSetObserver {

        final ListLayout listLayout;

        AdapterDataSetObserver(ListLayout listLayout) {
            this.listLayout = listLayout;
        }

        @Override
        public void onChanged() {
            listLayout.fillData();
        }

        @Override
        public void onInvalidated() {
            listLayout.fillData();
        }

    }

    public interface OnItemLongClickListener {

        public void onItemLongClick(ListLayout parent, int index, View view);

    }

    /**
     * A class with empty methods rather than an interface, so a subclass overrides only the
     * callbacks it needs.
     */
    public static class OnLayoutListener {

        final ListLayout listLayout;

        public OnLayoutListener(ListLayout listLayout) {
            this.listLayout = listLayout;
        }

        public void onCreateDividerView(ListLayout listLayout) {
            // Override it
        }

        public void onLayoutEnded(ListLayout listLayout) {
            // Override it
        }

    }

    public interface OnItemClickListener {

        public void onItemClick(ListLayout parent, int index, View view);

    }

}
