package com.lanlemex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.List;

/**
 * Rows for APActionDialog. A null list shows no rows.
 */
class APActionDialog$ActionAdapter extends BaseAdapter {
  private Context aContext;
  private List<APActionDialog$Action> aData;
  private LayoutInflater aInflater;

  public APActionDialog$ActionAdapter(Context context,
      List<APActionDialog$Action> data) {
    this.aContext = context;
    this.aData = data;
    this.aInflater = LayoutInflater.from(context);
  }

  public int getCount() {
    if (this.aData != null) {
      return this.aData.size();
    }
    return 0;
  }

  public Object getItem(int position) {
    return this.aData.get(position);
  }

  public long getItemId(int position) {
    // The id is just the position.
    return position;
  }

  /**
   * Inflates a new row on every call and ignores convertView. Each row shows only the action's
   * text.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = this.aInflater.inflate(ResourceUtil.getLayoutId(
        this.aContext, "ap_item_dialog_action"), null);
    APActionDialog$Action item = (APActionDialog$Action) getItem(position);
    ((TextView) view.findViewById(ResourceUtil.getId(this.aContext,
        "text"))).setText(item.text);
    return view;
  }
}
