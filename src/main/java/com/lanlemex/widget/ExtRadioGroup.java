/*
 * Makes the CheckableFrameLayout views anywhere below it act as one radio set. Each child passed
 * to addView is walked once by watch, and every checkable found in it gets the shared
 * ChildListener. When one becomes checked, onChildChecked unchecks the rest through uncheckOthers
 * and then reports the checked view's id. Only views already inside a child when that child is
 * added get the listener.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Radio behaviour over the CheckableFrameLayout views inside it, at any depth: checking one, by a
 * click or by setChecked(true), unchecks the others and then tells the listener.
 */
public class ExtRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(ExtRadioGroup group, int checkedId);
	}

	private OnCheckedChangeListener onCheckedChangeListener;
	private boolean protectFromCheckedChange;
	private final CheckableFrameLayout.OnCheckedChangeListener childListener = new ChildListener(this);

	public ExtRadioGroup(Context context) {
		super(context);
	}

	public ExtRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every addView ends here; an inflated child already holds its own children then.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		watch(child);
	}

	/**
	 * Unchecking the others before notifying means the listener sees a single checked view; the id
	 * passed is View.NO_ID when the view has none.
	 */
	void onChildChecked(CheckableFrameLayout checkedView) {
		if (protectFromCheckedChange) {
			return;
		}
		// While set, a nested call returns at once, so a pass never starts inside another pass.
		protectFromCheckedChange = true;
		uncheckOthers(this, checkedView);
		protectFromCheckedChange = false;
		if (null != onCheckedChangeListener) {
			onCheckedChangeListener.onCheckedChanged(this, checkedView.getId());
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	/**
	 * Depth-first; a CheckableFrameLayout is not descended into, so checkables nested inside one
	 * are left as they are.
	 */
	private void uncheckOthers(ViewGroup parent, CheckableFrameLayout checkedView) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof CheckableFrameLayout) {
				if (child != checkedView) {
					((CheckableFrameLayout) child).setChecked(false);
				}
			} else if (child instanceof ViewGroup) {
				uncheckOthers((ViewGroup) child, checkedView);
			}
		}
	}

	/**
	 * Like uncheckOthers, it stops at the first checkable on each branch.
	 */
	private void watch(View view) {
		if (view instanceof CheckableFrameLayout) {
			((CheckableFrameLayout) view).setOnCheckedChangeListener(childListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				watch(group.getChildAt(i));
			}
		}
	}

	/**
	 * Forwards checks only, so the setChecked(false) calls made by uncheckOthers are ignored here.
	 */
	static class ChildListener implements CheckableFrameLayout.OnCheckedChangeListener {
		final ExtRadioGroup group;

		ChildListener(ExtRadioGroup group) {
			this.group = group;
		}

		@Override
		public void onCheckedChanged(CheckableFrameLayout view, boolean isChecked) {
			if (isChecked) {
				group.onChildChecked(view);
			}
		}
	}
}
