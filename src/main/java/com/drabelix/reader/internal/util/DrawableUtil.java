package com.drabelix.reader.internal.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.drabelix.reader.internal.activity.WebActivity;

import com.lanlemex.util.FileUtil;

import java.util.Map;

/**
 * Drawables, fonts and links used by the screens.
 */
public class DrawableUtil {

	/** A filled background with rounded corners (4 dp) in the given colour. */
	public static Drawable createBackground(Context context, int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
		return drawable;
	}

	/** The name the reader's settings show for a typeface key (type_face_system, …). */
	public static String getTypeFaceName(String key) {
		if ("type_face_huakangshaonv".equals(key)) return "华康少女";
		if ("type_face_xingkai".equals(key)) return "行楷";
		if ("type_face_kaiti".equals(key)) return "楷体";
		if ("type_face_stkaiti".equals(key)) return "华文楷体";
		if ("type_face_hyxiyuanj".equals(key)) return "汉仪细圆";
		if ("type_face_tianshi".equals(key)) return "天使体";
		return "系统字体";
	}

	/** Where the font file of a typeface key is downloaded: {@code <external package dir>/font/<key>.ttf}. */
	public static String getTypeFacePath(Context context, String key) {
		return FileUtil.concatPath(FileUtil.concatPath(FileUtil.getExternalPackageDir(context), "font"), key + ".ttf");
	}

	/** A book title from a search result without its markup (highlight tags) and outer spaces; null stays null. */
	public static String normalizeTitle(String title) {
		if (title == null) return null;
		return title.replaceAll("<[^>]*>", "").trim();
	}

	/** A rectangle the size of the view it is the background of; the caller sets its paint. */
	public static ShapeDrawable createBorderDrawable(Context context) {
		return new ShapeDrawable(new RectShape());
	}

	/** Opens the page at url in the app's browser screen. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	/**
	 * The server tag whose type number is type in the table (BookConverter.getDefault()); the
	 * app's own server's tag when none matches, as BookTypeUtil.getType defaults to it.
	 */
	public static String getServerTag(String type, Map<String, String> types) {
		for (Map.Entry<String, String> entry : types.entrySet()) {
			if (entry.getValue().equals(type)) {
				return entry.getKey();
			}
		}
		return "kuaiting";
	}
}
