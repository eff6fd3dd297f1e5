package com.drabelix.reader.internal.widget;

import android.view.View;

/**
 * Told when a {@link ToggleImageView} changes between checked and unchecked.
 */
public interface ToggleChangeListener {
	void onSwitchChanged(View view, boolean checked);
}
