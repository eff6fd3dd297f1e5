package com.lanlemex.adapter;

import android.view.View;

/**
 * Told of a click on a part (block) of a list row; blockId says which part.
 */
public interface OnItemBlockClickListener {
	void onItemBlockClick(View parent, View block, int position, int blockId);
}
