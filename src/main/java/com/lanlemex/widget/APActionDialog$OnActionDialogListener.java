package com.lanlemex.widget;

/**
 * Told which action the user picked; the dialog is already dismissed then.
 */
public interface APActionDialog$OnActionDialogListener {
  void onAction(APActionDialog dialog, int actionId);
}
