package com.lanlemex.widget;

/**
 * One row of APActionDialog: the id reported to the listener and the text shown.
 */
class APActionDialog$Action {
  int id;
  String text;

  APActionDialog$Action(int id, String text) {
    this.id = id;
    this.text = text;
  }
}
