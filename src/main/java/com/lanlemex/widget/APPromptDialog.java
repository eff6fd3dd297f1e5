/*
 * Builds a modal prompt dialog from a fixed layout, showing either a message or a caller-supplied
 * content layout above either one middle button or a left/right button pair with a divider.
 * Callers chain Builder setters and then call create(), which looks up each view by resource name,
 * fills it in and hands each button listener a reference to the new dialog. Button listeners are
 * OnDialogClickListener subclasses, and plain View.OnClickListeners are wrapped in
 * PlainClickListener so they fit the same fields.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

public class APPromptDialog extends APDialog {

    /**
     * Turning off both cancel paths means the back key and outside touches leave the dialog open,
     * so only a button action can close it.
     */
    protected APPromptDialog(Context context) {
        super(context, ResourceUtil.getLayoutId(context, "ap_dialog_prompt"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {

        private String bBtnLeftText;
        private String bBtnMiddleText;
        private String bBtnRightText;
        private String bMsg;
        private OnDialogClickListener bBtnLeftOnClickListener;
        private OnDialogClickListener bBtnMiddleOnClickListener;
        private OnDialogClickListener bBtnRightOnClickListener;
        private boolean isBtnMiddleStyle;
        private int bCustomViewResId;
        private Context bContext;

        /**
         * A resource id of -1 marks that no custom view was set, so create() falls back to the
         * message text.
         */
        private Builder(Context context) {
            bContext = context;
            bCustomViewResId = -1;
            isBtnMiddleStyle = false;
        }

        public static Builder from(Context context) {
            return new Builder(context);
        }

        /**
         * Every call builds a new dialog and rebinds the stored listeners, so a listener reused
         * across two create() calls ends up pointing at the latest dialog only.
         */
        public APPromptDialog create() {
            final APPromptDialog dialog = new APPromptDialog(bContext);
            // Message or CustomView
            if (bCustomViewResId != -1) {
                // The frame's existing children are cleared before the custom layout is inflated
                // into it, and bMsg is not applied in this branch.
                FrameLayout frameLayout = (FrameLayout) dialog.findViewById(ResourceUtil.getId(bContext, "content"));
                frameLayout.removeAllViews();
                LayoutInflater.from(bContext).inflate(bCustomViewResId, frameLayout, true);
            } else {
                TextView textViewMsg = (TextView) dialog.findViewById(ResourceUtil.getId(bContext, "text_msg"));
                textViewMsg.setText(bMsg);
            }
            // Buttons
            TextView btnLeft = (TextView) dialog.findViewById(ResourceUtil.getId(bContext, "btn_left"));
            TextView btnMiddle = (TextView) dialog.findViewById(ResourceUtil.getId(bContext, "btn_middle"));
            TextView btnRight = (TextView) dialog.findViewById(ResourceUtil.getId(bContext, "btn_right"));
            View dividerBtn = dialog.findViewById(ResourceUtil.getId(bContext, "divider_btn"));
            // Single-button style wins as soon as setMiddleButton has been called, even if left or
            // right buttons were also set.
            if (isBtnMiddleStyle) {
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                dividerBtn.setVisibility(View.GONE);
                btnMiddle.setVisibility(View.VISIBLE);
                btnMiddle.setText(bBtnMiddleText);
                if (bBtnMiddleOnClickListener != null) {
                    bBtnMiddleOnClickListener.dialog = dialog;
                }
                // A null listener leaves the button with no click handler.
                btnMiddle.setOnClickListener(bBtnMiddleOnClickListener);
            } else {
                btnMiddle.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                dividerBtn.setVisibility(View.VISIBLE);
                btnLeft.setText(bBtnLeftText);
                if (bBtnLeftOnClickListener != null) {
                    bBtnLeftOnClickListener.dialog = dialog;
                }
                btnLeft.setOnClickListener(bBtnLeftOnClickListener);
                btnRight.setText(bBtnRightText);
                if (bBtnRightOnClickListener != null) {
                    bBtnRightOnClickListener.dialog = dialog;
                }
                btnRight.setOnClickListener(bBtnRightOnClickListener);
            }
            return dialog;
        }

        /**
         * Any id other than -1 switches create() to the custom-view branch.
         */
        public Builder setCustomView(int layoutResId) {
            bCustomViewResId = layoutResId;
            return this;
        }

        public Builder setLeftButton (String text, OnDialogClickListener onClickListener) {
            bBtnLeftText = text;
            bBtnLeftOnClickListener = onClickListener;
            return this;
        }

        /**
         * For a plain click listener, which then has to dismiss the dialog by itself.
         */
        public Builder setLeftButton(String text, View.OnClickListener onClickListener) {
            return setLeftButton(text, new PlainClickListener(onClickListener));
        }

        /**
         * Also switches the dialog to single-button style, and nothing in this builder switches it
         * back.
         */
        public Builder setMiddleButton(String text, OnDialogClickListener onClickListener) {
            isBtnMiddleStyle = true;
            bBtnMiddleText = text;
            bBtnMiddleOnClickListener = onClickListener;
            return this;
        }

        /**
         * Wraps the listener the same way as the plain left-button overload, so the callback must
         * dismiss the dialog itself.
         */
        public Builder setRightButton(String text, View.OnClickListener onClickListener) {
            return setRightButton(text, new PlainClickListener(onClickListener));
        }

        public Builder setMsg (String msg) {
            bMsg = msg;
            return this;
        }

        public Builder setRightButton(String text, OnDialogClickListener onClickListener) {
            bBtnRightText = text;
            bBtnRightOnClickListener = onClickListener;
            return this;
        }

    }

    /**
     * A button listener; create() sets dialog before the button can be clicked, so onClick may
     * dismiss it.
     */
    public static abstract class OnDialogClickListener implements View.OnClickListener {
        public APPromptDialog dialog;
    }

    /**
     * Lets a plain View.OnClickListener sit in an OnDialogClickListener field; it only forwards
     * clicks and never reads its dialog field.
     */
    static class PlainClickListener extends OnDialogClickListener {
        private final View.OnClickListener listener;

        PlainClickListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onClick(v);
        }
    }

}
