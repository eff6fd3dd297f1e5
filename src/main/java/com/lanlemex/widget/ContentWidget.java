/*
 * Frame that switches between a loading view, an empty view and the caller's own child views,
 * keeping exactly one of three states at a time. The caller drives it with showLoading,
 * showContent and showEmpty. Tapping the empty view, when reload is enabled and a listener is set,
 * switches back to loading and then asks the listener to reload.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

public class ContentWidget extends FrameLayout implements View.OnClickListener {

    private static final int STATUS_LOADING = 1;
    private static final int STATUS_CONTENT = 2;
    private static final int STATUS_EMPTY = 3;
    private RelativeLayout loadingLayout;
    private RelativeLayout emptyLayout;
    private TextView emptyTextView;
    private OnContentListener listener;
    /**
     * Starts at 0, which matches no state, so the first show call of any kind always takes effect.
     */
    private int status;
    private boolean enableReload;

    public ContentWidget(Context context) {
        super(context);
        init(context, null);
    }

    public ContentWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor nothing is inflated and the view fields stay null.
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ap_include_content"), this);

            loadingLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "content_loading"));
            emptyLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "content_empty"));
            emptyTextView = (TextView) findViewById(ResourceUtil.getId(context, "empty_text"));

            emptyLayout.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // enableReload comes from the last showEmpty call that took effect, so an empty view shown
        // with reload off ignores taps.
        if (null != listener && enableReload) {
            showLoading();
            listener.onContentReload();
        }
    }

    public void setOnContentListener(OnContentListener listener) {
        this.listener = listener;
    }

    public void showContent() {
        if (STATUS_CONTENT != status) {
            loadingLayout.setVisibility(GONE);
            emptyLayout.setVisibility(GONE);
            // Children at index 0 and 1 are skipped; only those from index 2 on are toggled as the
            // caller's content.
            for (int i = 2; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(VISIBLE);
            }
            status = STATUS_CONTENT;
        }
    }

    public void showEmpty() {
        // Uses the default empty text and allows tap-to-reload.
        showEmpty(getContext().getResources().getString(ResourceUtil.getStringId(getContext(), "default_content_empty")), true);
    }

    public void showEmpty(String text, boolean enableReload) {
        // While already empty, a second call changes neither the text nor enableReload.
        if (STATUS_EMPTY != status) {
            loadingLayout.setVisibility(GONE);
            for (int i = 2; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(GONE);
            }
            this.enableReload = enableReload;
            emptyTextView.setText(text);
            emptyLayout.setVisibility(VISIBLE);
            status = STATUS_EMPTY;
        }
    }

    public void showLoading() {
        if (STATUS_LOADING != status) {
            emptyLayout.setVisibility(GONE);
            for (int i = 2; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(GONE);
            }
            loadingLayout.setVisibility(VISIBLE);
            status = STATUS_LOADING;
        }
    }

    /**
     * Called when the user taps the empty view to reload; loading is already showing then.
     */
    public interface OnContentListener {
        void onContentReload();
    }

}
