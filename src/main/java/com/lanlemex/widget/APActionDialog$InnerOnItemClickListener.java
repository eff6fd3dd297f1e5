package com.lanlemex.widget;

import android.view.View;

/**
 * Closes the dialog on a row tap, then reports that row's action id to the dialog's listener.
 */
class APActionDialog$InnerOnItemClickListener implements ListLayout.OnItemClickListener {
  private final APActionDialog dialog;

  APActionDialog$InnerOnItemClickListener(APActionDialog dialog) {
    this.dialog = dialog;
  }

  public void onItemClick(ListLayout parent, int position, View view) {
    APActionDialog$Action action = dialog.actions.get(position);
    dialog.dismiss();
    if (dialog.listener != null) {
      dialog.listener.onAction(dialog, action.id);
    }
  }
}
