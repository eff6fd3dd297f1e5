/*
 * Shows a web page passed through the url, title and clear_cookie intent extras inside a WebView
 * with JavaScript on and caching off. Every navigation, whether the first load or a tapped link,
 * goes through loadUrl, which also clears the book name and hides the search button. When a page
 * finishes loading, searchBookName injects a script that calls the kt_jsi_kt interface; JsCallback
 * turns the value it gets into a name and posts message 1 to WebMessageHandler on the UI thread,
 * which stores it and shows the search button. Tapping that button opens a book search for the
 * name. The back key and back button step through history, and when there is none they optionally
 * clear cookies and finish.
 */
package com.drabelix.reader.internal.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.HostJsInterface;
import com.drabelix.reader.internal.util.DrawableUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
	private String title;
	protected TextView titleView;
	protected ImageView closeButton;
	protected ImageView backButton;
	protected ImageView forwardButton;
	protected ImageView refreshButton;
	protected ImageView searchButton;
	protected WebView webView;
	protected ProgressBar progressBar;
	private String url;
	/**
	 * True when no title extra was given; then the page's own title replaces the text, both in
	 * onReceivedTitle and in onPageFinished.
	 */
	boolean titleMissing;
	/**
	 * Read from the clear_cookie extra, false by default; clearCookies does nothing unless it is
	 * set.
	 */
	private boolean clearCookie;
	/**
	 * False from onPageStarted until onPageFinished of the same load.
	 */
	boolean pageLoaded;
	/**
	 * Set only by WebMessageHandler on the UI thread and reset to null whenever a new navigation
	 * starts.
	 */
	String bookName;


	/**
	 * Resetting here means a previous page's book name never carries over to the next page.
	 */
	protected final void loadUrl(final String url){
		this.webView.loadUrl(url);
		this.bookName = null;
		searchButton.setVisibility(View.GONE);
	}
	protected final void searchBookName(){
		// The script takes the first .bookname element through $ and sends its innerHTML as
		// search_book_name; otherwise it runs the bookname regex over the whole HTML source and
		// sends the full match as search_book_name_reg, which JsCallback matches again in Java.
		this.webView.loadUrl("javascript:(function(){var element = $('.bookname')[0];if(element != null) {kt_jsi_kt.search_book_name(element.innerHTML);} else {var patt = new RegExp('bookname(.*?):(.*?)\"(.*?)\"', 'i');var txt_html = document.getElementsByTagName('html')[0].innerHTML;var result;if((result = patt.exec(txt_html)) != null) {kt_jsi_kt.search_book_name_reg(result[0]);}}})()");
	}
	
	protected final void clearCookies(){
		// CookieSyncManager.createInstance must run before getInstance can be used; sync then
		// pushes the removal to persistent storage.
		if(clearCookie){
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().removeSessionCookie();
			CookieManager.getInstance().removeAllCookie();
			CookieSyncManager.getInstance().sync();
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new WebMessageHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_web"));
		Intent i = getIntent();
		this.url = i.getStringExtra("url");
		this.title = i.getStringExtra("title");
		this.clearCookie = i.getBooleanExtra("clear_cookie", false);
		LogUtil.i("WebActivity",
				"onCreate url: "+this.url);
		LogUtil.i("WebActivity",
				"onCreate title: "+this.title);
		this.titleMissing = false;
		if(TextUtils.isEmpty(this.title))
			this.titleMissing = true;
		this.titleView = (TextView) this.findViewById(ResourceUtil.getId(
				context, "action_title"));
		this.titleView.setText(this.title);
		this.searchButton=(ImageView)findViewById(ResourceUtil.getId(context, "image_view_search"));
		this.searchButton.setBackgroundDrawable(DrawableUtil.createBackground(WebActivity.this, Color.parseColor("#ffaa33")));
		this.searchButton.setOnClickListener(new SearchClickListener(this));
		this.progressBar = (ProgressBar) this.findViewById(ResourceUtil.getId(
				context, "progress_bar"));
		// Kept hidden until the first onPageStarted.
		this.progressBar.setVisibility(View.GONE);
		this.webView = (WebView) this.findViewById(ResourceUtil.getId(context,
				"webview"));
		this.webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network.
		this.webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		this.webView.setWebViewClient(new WebPageClient(this));
		this.webView.setWebChromeClient(new WebChromeClientImpl(this));
		// The name kt_jsi_kt must match the object that the injected script calls.
		this.webView.addJavascriptInterface(new HostJsInterface(this.webView,
				new JsCallback(this)), "kt_jsi_kt");
		this.closeButton = (ImageView) this.findViewById(ResourceUtil.getId(
				context, "image_view_close"));
		this.closeButton.setOnClickListener(new CloseClickListener(this));
		this.backButton = (ImageView) this.findViewById(ResourceUtil.getId(
				context, "image_view_back"));
		this.backButton.setOnClickListener(new BackClickListener(this));
		this.forwardButton = (ImageView) this.findViewById(ResourceUtil.getId(
				context, "image_view_forward"));
		this.forwardButton.setOnClickListener(new ForwardClickListener(this));
		this.refreshButton = (ImageView) this.findViewById(ResourceUtil.getId(
				context, "image_view_refresh"));
		this.refreshButton.setOnClickListener(new RefreshClickListener(this));
		// The first load also goes through loadUrl, so the search button starts hidden.
		this.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Going back also clears the book name, because the earlier page's name is only known
			// again after its onPageFinished reruns the script; the key is consumed in both
			// branches.
			if (this.webView.canGoBack()){
				this.webView.goBack();
				this.bookName = null;
				searchButton.setVisibility(View.GONE);}
			else{
				clearCookies();
				finish();}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	/** Shows the search button for the book name that the page gave (message 1). */
	static class WebMessageHandler extends Handler {
		final WebActivity activity;

		WebMessageHandler(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			String name = (String) msg.obj;
			// JsCallback posts a null name when nothing matched; null or empty names, and messages
			// arriving after the activity started finishing, leave the button as it is.
			if (msg.what == 1 && !activity.isFinishing() && !TextUtils.isEmpty(name)) {
				activity.bookName = name;
				activity.searchButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Searches the app for the name the page gave. */
	static class SearchClickListener implements View.OnClickListener {
		final WebActivity activity;

		SearchClickListener(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			if (!TextUtils.isEmpty(activity.bookName)) {
				Intent intent = new Intent(activity, BookSearchResultActivity.class);
				intent.putExtra("key_search", activity.bookName);
				intent.putExtra("search_type", "0");
				activity.startActivity(intent);
			}
		}
	}

	static class WebPageClient extends WebViewClient {
		final WebActivity activity;

		WebPageClient(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the link itself; loadUrl loads it
			// instead, so the book-name state is reset for each tapped link.
			activity.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			activity.pageLoaded = false;
			activity.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			activity.progressBar.setVisibility(View.GONE);
			if (activity.titleMissing && !TextUtils.isEmpty(view.getTitle())) {
				activity.titleView.setText(view.getTitle());
			}
			activity.pageLoaded = true;
			// Runs after every finished load, reloads included, so the search button can reappear
			// for the current page.
			activity.searchBookName();
		}
	}

	static class WebChromeClientImpl extends WebChromeClient {
		final WebActivity activity;

		WebChromeClientImpl(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebChromeClient reports progress as 0 to 100, which the bar shows.
			activity.progressBar.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (activity.titleMissing) {
				activity.titleView.setText(title);
			}
		}
	}

	/**
	 * Called by the page's script on its own thread with the book name: the text of a .bookname
	 * element, or a match of bookname ... : ... "name".
	 */
	static class JsCallback implements HostJsInterface.Callback {
		/**
		 * Group 3 is the text between the quotes: for BookName : "Foo", group 1 is " ", group 2 is
		 * " " and group 3 is "Foo".
		 */
		static final Pattern NAME_PATTERN = Pattern.compile("bookname(.*?):(.*?)\"(.*?)\"", Pattern.CASE_INSENSITIVE);
		final WebActivity activity;

		JsCallback(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCallback(String method, String parameter) {
			String name = null;
			if ("search_book_name".equals(method) && parameter != null) {
				// Tags are stripped from the element's inner HTML, so "<b>Foo</b> " becomes "Foo".
				name = parameter.replaceAll("<[^>]*>", "").trim();
			} else if ("search_book_name_reg".equals(method) && parameter != null) {
				Matcher matcher = NAME_PATTERN.matcher(parameter);
				if (matcher.find()) {
					name = matcher.group(3).trim();
				}
			}
			// The message is posted even when name is null, because the views may only be changed
			// on the UI thread; any other method name also leaves name null.
			activity.handler.obtainMessage(1, name).sendToTarget();
		}
	}

	static class CloseClickListener implements View.OnClickListener {
		final WebActivity activity;

		CloseClickListener(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// Closes regardless of history, clearing cookies first when clear_cookie was set.
			activity.clearCookies();
			activity.finish();
		}
	}

	/** Does what the back key does. */
	static class BackClickListener implements View.OnClickListener {
		final WebActivity activity;

		BackClickListener(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// A synthetic back key-down is routed through onKeyDown, so this button and the
			// hardware key share one path.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}

	static class ForwardClickListener implements View.OnClickListener {
		final WebActivity activity;

		ForwardClickListener(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// Moving forward resets the book-name state just as going back does.
			if (activity.webView.canGoForward()) {
				activity.webView.goForward();
				activity.bookName = null;
				activity.searchButton.setVisibility(View.GONE);
			}
		}
	}

	static class RefreshClickListener implements View.OnClickListener {
		final WebActivity activity;

		RefreshClickListener(WebActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// A reload bypasses loadUrl, so the current bookName stays until onPageFinished runs
			// the script again.
			activity.webView.reload();
		}
	}
}
