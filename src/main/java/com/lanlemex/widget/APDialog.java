/*
 * A dialog that inflates a given layout with the "dialog" style and then sizes and places its
 * window. Gravity, width, height and dim amount are kept in fields and copied into the window
 * attributes in onCreate. Because Android calls onCreate when the dialog is first created or
 * shown, setters called after that point are not applied. The Builder holds the same four settings
 * and passes them on in create.
 */
package com.lanlemex.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.lanlemex.util.ResourceUtil;

public class APDialog extends Dialog {
	protected int gravity;
	protected int width;
	protected int height;
	protected float dimAmount;

	public APDialog(Context context, int contentLayoutId) {
		super(context, ResourceUtil.getStyleId(context, "dialog"));
		setContentView(contentLayoutId);
		
		// Clears translucent navigation from the window so the dialog does not draw behind the
		// navigation bar.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		// 默认是居中显示的对话框。
		gravity = Gravity.CENTER;
		// A dimAmount of -1 keeps the theme's dim.
		width = WindowManager.LayoutParams.WRAP_CONTENT;
		height = WindowManager.LayoutParams.WRAP_CONTENT;
		dimAmount = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = gravity;
		params.width = width;
		params.height = height;
		// -1 acts as the "unset" marker, so the window's own dim amount is left unchanged.
		if (-1 != dimAmount) {
			params.dimAmount = dimAmount;
		}
		getWindow().setAttributes(params);
	}

	public void setDimAmount(float dimAmount) {
		this.dimAmount = dimAmount;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setLayoutParams(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Collects the layout and window settings, then create() builds the dialog with them.
	 */
	public static class Builder {
		/**
		 * Defaults match APDialog's constructor. layoutId stays 0 unless setContentView is called.
		 */
		private Context context;
		private int layoutId;
		private int gravity = Gravity.CENTER;
		private int width = WindowManager.LayoutParams.WRAP_CONTENT;
		private int height = WindowManager.LayoutParams.WRAP_CONTENT;
		private float dimAmount = -1;

		/**
		 * Private, so instances come from from(context).
		 */
		private Builder(Context context) {
			this.context = context;
		}

		public static Builder from(Context context) {
			return new Builder(context);
		}

		public Builder setContentView(int layoutId) {
			this.layoutId = layoutId;
			return this;
		}

		public Builder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder setLayoutParams(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder setDimAmount(float dimAmount) {
			this.dimAmount = dimAmount;
			return this;
		}

		public APDialog create() {
			APDialog dialog = new APDialog(context, layoutId);
			dialog.setGravity(gravity);
			dialog.setLayoutParams(width, height);
			dialog.setDimAmount(dimAmount);
			return dialog;
		}
	}
}
