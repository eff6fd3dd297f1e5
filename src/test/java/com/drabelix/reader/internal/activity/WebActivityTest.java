package com.drabelix.reader.internal.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.HostJsInterface;
import com.drabelix.reader.internal.util.DrawableUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void theSearchButtonSearchesTheAppForTheNameThePageGives() throws Exception {
		BookSearchActivity opener = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
		DrawableUtil.openUrl(opener, "http://ktxx.ikanshu.cn/book/z01.html");
		Intent intent = shadowOf(opener).getNextStartedActivity();
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(ResourceUtil.getId(activity, "webview"));
		assertEquals("http://ktxx.ikanshu.cn/book/z01.html", shadowOf(webView).getLastLoadedUrl());
		View searchButton = activity.findViewById(ResourceUtil.getId(activity, "image_view_search"));
		assertEquals(View.GONE, searchButton.getVisibility());

		// the page's script reports the book's name from its own thread
		final HostJsInterface js = (HostJsInterface) shadowOf(webView).getJavascriptInterface("kt_jsi_kt");
		Thread script = new Thread(() -> js.search_book_name_reg("bookname: \"古镇来信\""));
		script.start();
		script.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, searchButton.getVisibility());
		searchButton.performClick();
		Intent results = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookSearchResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("古镇来信", results.getStringExtra("key_search"));
	}
}
