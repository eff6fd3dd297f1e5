package com.drabelix.reader.internal.widget;

/**
 * The listener a NineGridView keeps for clicks on its cells.
 */
public interface ItemClickListener {
}
