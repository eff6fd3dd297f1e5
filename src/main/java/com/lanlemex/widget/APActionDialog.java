package com.lanlemex.widget;

import android.content.Context;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists actions under a title. Back or an outside touch cancels it.
 */
public class APActionDialog extends APDialog {
	List<APActionDialog$Action> actions;
	APActionDialog$OnActionDialogListener listener;
	private TextView titleTextView;
	private ListLayout listView;
	private APActionDialog$InnerOnItemClickListener clickListener;
	
	public APActionDialog(Context context) {
		super(context, ResourceUtil.getLayoutId(context, "ap_dialog_action"));
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		titleTextView = (TextView) findViewById(ResourceUtil
				.getId(context, "text_title"));
		listView = (ListLayout) findViewById(ResourceUtil
				.getId(context, "list_layout"));
		listView.setDividerResourceId(ResourceUtil.getLayoutId(context, "ap_item_divider_horizontal"));
		
		// Created once and reused by every setActions call.
		clickListener = new APActionDialog$InnerOnItemClickListener(this);
	}
	
	/**
	 * actions keeps the given list itself, which the click listener reads from this dialog.
	 */
	public void setActions(List<APActionDialog$Action> actionList) {
		actions = actionList;
		listView.setOnItemClickListener(clickListener);
		listView.setAdapter(new APActionDialog$ActionAdapter(getContext(), actionList));
	}
	
	public void setOnActionListener(APActionDialog$OnActionDialogListener listener) {
		this.listener = listener;
	}
	
	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * Collects the title, listener and actions (in the order added), then build() makes the
	 * dialog.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private APActionDialog$OnActionDialogListener listener;
		private List<APActionDialog$Action> actionList = new ArrayList<APActionDialog$Action>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setOnActionDialogListener(APActionDialog$OnActionDialogListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder addAction(int id, String text) {
			actionList.add(new APActionDialog$Action(id, text));
			return this;
		}

		public APActionDialog build() {
			APActionDialog dialog = new APActionDialog(context);
			dialog.setTitle(title);
			dialog.setActions(actionList);
			dialog.setOnActionListener(listener);
			return dialog;
		}
	}
}
