/*
 * Builds the app's pop-up windows and dialogs. Popups wrap their content in both dimensions, and
 * dialogs use the "dialog" style looked up by name.
 */
package com.lanlemex.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class WindowUtil {

	/**
	 * 生成一个PopupWindow。
	 * 
	 * @param context
	 *            上下文环境
	 * @param contentView
	 *            PopupWindow的内容
	 * @param dismissable
	 *            是否点击其他区域后消失。
	 */
	public static PopupWindow generatePopupWindow(Context context, View contentView, boolean dismissable) {
		PopupWindow window = new PopupWindow(context);
		if (dismissable) {
			window.setFocusable(true);
			window.setTouchable(true);
			window.setOutsideTouchable(true);
			// Focus, outside touches and a non-null background are set together so that a tap
			// outside the popup, or the back key, closes it. Without dismissable, none of these
			// are set.
			window.setBackgroundDrawable(new BitmapDrawable());
		}
		window.setContentView(contentView);
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		return window;
	}
	
	/**
	 * 生成一个Dialog。
	 */
	public static Dialog newDialog(Context context) {
		// Uses the same "dialog" style as APDialog, but gives a plain Dialog with no content
		// layout or window settings.
		return new Dialog(context, ResourceUtil.getStyleId(context, "dialog"));
	}
}
