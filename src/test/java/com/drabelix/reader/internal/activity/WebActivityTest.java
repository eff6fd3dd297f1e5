/*
 * Robolectric tests for the in-app browser. The first test follows a search result into the
 * browser. It feeds the name found in the served page through the registered script interface and
 * checks that the search button then searches again by that name. The second test drives the
 * shadow web view by hand, pushing history entries and firing client callbacks. It then checks the
 * title, progress, refresh, back and forward controls, and whether closing clears cookies
 * depending on the `clear_cookie` extra.
 */
package com.drabelix.reader.internal.activity;

import static com.drabelix.reader.internal.TestSupport.view;
import static com.drabelix.reader.internal.TestSupport.waitUntil;
import static com.drabelix.reader.internal.TestSupport.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanlemex.http.HttpHunter;
import com.drabelix.reader.internal.entity.HostJsInterface;
import com.drabelix.reader.internal.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * Unlike the other test classes, this one starts the server before every test rather than once
	 * for the class.
	 */
	@Before
	public void startServer() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void aZwzxResultOpensInTheBrowserWhoseSearchButtonSearchesTheNameThePageGives() throws Exception {
		Intent search = new Intent(RuntimeEnvironment.getApplication(), BookSearchResultActivity.class);
		search.putExtra("key_search", "古镇来信");
		final BookSearchResultActivity results = Robolectric.buildActivity(BookSearchResultActivity.class, search).setup().get();
		// The results list fills asynchronously, so the test polls the adapter until it has at
		// least one row.
		waitUntil(() -> results.adapter.getCount() > 0);
		// Exactly one result for this query is expected to be of the kind that opens in the
		// browser.
		assertEquals(1, results.adapter.getZwzxBookCount());
		ListView list = (ListView) view(results, "list_view");
		clickRow(list, 0);
		// The browser is built from the intent that the row click actually started, so the test
		// exercises the extras the results screen passes.
		Intent page = shadowOf(results).getNextStartedActivity();

		WebActivity activity = Robolectric.buildActivity(WebActivity.class, page).setup().get();
		WebView webView = (WebView) view(activity, "webview");
		assertEquals("http://ktxx.ikanshu.cn/book/z01.html", shadowOf(webView).getLastLoadedUrl());
		View searchButton = view(activity, "image_view_search");
		// The search button stays hidden until the page has reported a book name.
		assertEquals(View.GONE, searchButton.getVisibility());

		// the page names the book in its .bookname element, which the app's script reports from its own thread
		String html = HttpHunter.get("http://ktxx.ikanshu.cn/book/z01.html");
		// The name is taken from the served page with the same non-greedy match a page script
		// would see, so up to the first `<` after the class attribute.
		Matcher element = Pattern.compile("class=\"bookname\">(.*?)<").matcher(html);
		assertTrue(element.find());
		// The interface is looked up under the name the activity registered it with on the web
		// view.
		final HostJsInterface js = (HostJsInterface) shadowOf(webView).getJavascriptInterface("kt_jsi_kt");
		// The call runs on its own thread and is joined, mimicking the script thread; whatever it
		// posts is then run by idling the main looper.
		Thread script = new Thread(() -> js.search_book_name(element.group(1)));
		script.start();
		script.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, searchButton.getVisibility());
		searchButton.performClick();
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookSearchResultActivity.class.getName(), again.getComponent().getClassName());
		// The repeated search uses the name the page reported, which for this page is the original
		// query.
		assertEquals("古镇来信", again.getStringExtra("key_search"));
	}

	@Test
	public void theBrowserShowsProgressAndTitleWalksItsHistoryAndClosesClearingCookiesWhenAsked() {
		String first = "http://ktxx.ikanshu.cn/book/z01.html", second = "http://ktxx.ikanshu.cn/";
		// A cookie is set first so that clearing on exit can be observed.
		CookieManager.getInstance().setCookie(first, "session=1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		intent.putExtra("url", first);
		intent.putExtra("clear_cookie", true);
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView webView = (WebView) view(activity, "webview");
		ShadowWebView web = shadowOf(webView);
		// The shadow web view keeps no history on its own, so each page the test visits is pushed
		// by hand to make back and forward work.
		web.pushEntryToHistory(first);

		// a link on the page opens in the browser, which reports its progress and title
		web.performSuccessfulPageLoadClientCallbacks();
		// The link is passed through the activity's own client, which is expected to keep it
		// inside this browser.
		web.getWebViewClient().shouldOverrideUrlLoading(webView, second);
		web.pushEntryToHistory(second);
		// (the page's own script calls, loaded when a page finishes, load nothing more)
		web.performNoPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		// After the second page's callbacks, the title shows that page's address and the progress
		// bar is full and hidden.
		assertEquals(second, activity.titleView.getText().toString());
		assertEquals(100, activity.progressBar.getProgress());
		assertEquals(View.GONE, activity.progressBar.getVisibility());

		activity.refreshButton.performClick();
		// The refresh button reloads the current page exactly once.
		assertEquals(1, web.getReloadInvocations());
		activity.backButton.performClick();
		assertEquals(first, webView.getUrl());
		activity.forwardButton.performClick();
		assertEquals(second, webView.getUrl());
		activity.backButton.performClick();
		// Back from the second page only steps back in history, so the activity stays open and the
		// cookie survives.
		assertFalse(activity.isFinishing());
		assertTrue(CookieManager.getInstance().hasCookies());
		// back on the first page closes, clearing the cookies as asked
		activity.backButton.performClick();
		assertTrue(activity.isFinishing());
		assertFalse(CookieManager.getInstance().hasCookies());

		// The same intent is reused without `clear_cookie`, so closing this second activity must
		// leave the new cookie in place.
		CookieManager.getInstance().setCookie(first, "session=2");
		intent.removeExtra("clear_cookie");
		activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		activity.closeButton.performClick();
		assertTrue(activity.isFinishing());
		assertTrue(CookieManager.getInstance().hasCookies());
	}
}
