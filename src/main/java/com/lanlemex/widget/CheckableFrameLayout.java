package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A FrameLayout with a checked state (state_checked for selector backgrounds). A click checks it
 * and never unchecks it; ExtRadioGroup is told of every change.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;
	private OnCheckedChangeListener onCheckedChangeListener;

	public CheckableFrameLayout(Context context) {
		super(context);
		setClickable(true);
	}

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}

	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
			if (null != onCheckedChangeListener) {
				onCheckedChangeListener.onCheckedChanged(this, checked);
			}
		}
	}

	void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	/**
	 * Like a radio button: checks it if it is not checked yet.
	 */
	@Override
	public void toggle() {
		if (!checked) {
			setChecked(true);
		}
	}

	interface OnCheckedChangeListener {
		void onCheckedChanged(CheckableFrameLayout view, boolean isChecked);
	}
}
