/*
 * A non-cancelable progress dialog built on APDialog with the "ap_dialog_progress" layout. Its
 * message goes into the view named "indicator", and setMessage returns the dialog so calls can be
 * chained.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

public class APProgressDialog extends APDialog {
	private TextView msgTextView;

	public APProgressDialog(Context context) {
		super(context, ResourceUtil.getLayoutId(context,
				"ap_dialog_progress"));
		msgTextView = (TextView) findViewById(ResourceUtil.getId(context,
				"indicator"));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public static APProgressDialog from(Context context) {
		return new APProgressDialog(context);
	}

	public APProgressDialog setMessage(String msg) {
		msgTextView.setText(msg);
		return this;
	}
}
