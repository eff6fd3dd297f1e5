package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanlemex.util.ResourceUtil;

/**
 * A switch drawn as an image ("switch_on" / "switch_off"). A click toggles it, besides any click
 * listener the host sets, and every change of the checked state reaches the toggle listener.
 */
public class ToggleImageView extends ImageView {
	private boolean checked;
	private ToggleChangeListener listener;

	public ToggleImageView(Context context) {
		super(context);
		updateImage();
	}

	public ToggleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateImage();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			updateImage();
			if (listener != null) {
				listener.onSwitchChanged(this, checked);
			}
		}
	}

	public void setOnToggleChangeListener(ToggleChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		setChecked(!checked);
		return super.performClick();
	}

	private void updateImage() {
		setImageResource(ResourceUtil.getDrawableId(getContext(), checked ? "switch_on" : "switch_off"));
	}
}
