/*
 * A dialog that shows a title over a list of text actions, and reports the id of the tapped
 * action. The Builder gathers a title, a listener and the actions, then sets them on a new dialog.
 * setActions keeps the list so InnerOnItemClickListener can map a tapped row's position back to
 * its Action. It closes the dialog before calling the listener. The dialog can be cancelled by
 * back or by a tap outside it.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class APActionDialog extends APDialog {
	/**
	 * Package-visible so InnerOnItemClickListener can read the current actions and listener at tap
	 * time.
	 */
	List<Action> actions;
	OnActionDialogListener listener;
	private TextView titleTextView;
	private ListLayout listView;
	private InnerOnItemClickListener clickListener;
	
	public APActionDialog(Context context) {
		// APDialog's constructor sets the content layout, so the views below can be found right
		// after super returns.
		super(context, ResourceUtil.getLayoutId(context, "ap_dialog_action"));
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		titleTextView = (TextView) findViewById(ResourceUtil
				.getId(context, "text_title"));
		listView = (ListLayout) findViewById(ResourceUtil
				.getId(context, "list_layout"));
		listView.setDividerResourceId(ResourceUtil.getLayoutId(context, "ap_item_divider_horizontal"));
		
		clickListener = new InnerOnItemClickListener(this);
	}
	
	/**
	 * The same list backs both the adapter and the click lookup, so a row position is also the
	 * index into actions.
	 */
	public void setActions(List<Action> actionList) {
		actions = actionList;
		listView.setOnItemClickListener(clickListener);
		listView.setAdapter(new ActionAdapter(getContext(), actionList));
	}
	
	public void setOnActionListener(OnActionDialogListener listener) {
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
		private OnActionDialogListener listener;
		private List<Action> actionList = new ArrayList<Action>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setOnActionDialogListener(OnActionDialogListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder addAction(int id, String text) {
			actionList.add(new Action(id, text));
			return this;
		}

		/**
		 * The listener is read only when a row is tapped, so the order of these setters does not
		 * change behaviour.
		 */
		public APActionDialog build() {
			APActionDialog dialog = new APActionDialog(context);
			dialog.setTitle(title);
			dialog.setActions(actionList);
			dialog.setOnActionListener(listener);
			return dialog;
		}
	}

	/**
	 * Told which action the user picked; the dialog is already dismissed then.
	 */
	public interface OnActionDialogListener {
		void onAction(APActionDialog dialog, int actionId);
	}

	/**
	 * One row of APActionDialog: the id reported to the listener and the text shown.
	 */
	static class Action {
		int id;
		String text;

		Action(int id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	/**
	 * Closes the dialog on a row tap, then reports that row's action id to the dialog's listener.
	 */
	static class InnerOnItemClickListener implements ListLayout.OnItemClickListener {
		private final APActionDialog dialog;

		InnerOnItemClickListener(APActionDialog dialog) {
			this.dialog = dialog;
		}

		public void onItemClick(ListLayout parent, int position, View view) {
			Action action = dialog.actions.get(position);
			dialog.dismiss();
			if (dialog.listener != null) {
				dialog.listener.onAction(dialog, action.id);
			}
		}
	}

	/**
	 * Shows each Action as one row of the "ap_item_dialog_action" layout, with its text in the
	 * "text" view.
	 */
	static class ActionAdapter extends BaseAdapter {
		private Context aContext;
		private List<Action> aData;
		private LayoutInflater aInflater;

		public ActionAdapter(Context context,
				List<Action> data) {
			this.aContext = context;
			this.aData = data;
			this.aInflater = LayoutInflater.from(context);
		}

		/**
		 * A null list shows as an empty list instead of failing here.
		 */
		public int getCount() {
			if (this.aData != null) {
				return this.aData.size();
			}
			return 0;
		}

		public Object getItem(int position) {
			return this.aData.get(position);
		}

		/**
		 * Uses the row position as the id, so action ids only reach callers through the click
		 * listener.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call instead of reusing convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = this.aInflater.inflate(ResourceUtil.getLayoutId(
					this.aContext, "ap_item_dialog_action"), null);
			Action item = (Action) getItem(position);
			((TextView) view.findViewById(ResourceUtil.getId(this.aContext,
					"text"))).setText(item.text);
			return view;
		}
	}
}
