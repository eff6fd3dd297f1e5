package com.drabelix.reader.internal.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.HostJsInterface;
import com.drabelix.reader.internal.util.DrawableUtil;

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
	boolean titleMissing;
	private boolean clearCookie;
	boolean pageLoaded;
	String pendingUrl;


	protected final void loadUrl(final String url){
		this.webView.loadUrl(url);
		this.pendingUrl = null;
		searchButton.setVisibility(View.GONE);
	}
	protected final void searchBookName(){
		this.webView.loadUrl("javascript:(function(){var element = $('.bookname')[0];if(element != null) {kt_jsi_kt.search_book_name(element.innerHTML);} else {var patt = new RegExp('bookname(.*?):(.*?)\"(.*?)\"', 'i');var txt_html = document.getElementsByTagName('html')[0].innerHTML;var result;if((result = patt.exec(txt_html)) != null) {kt_jsi_kt.search_book_name_reg(result[0]);}}})()");
	}
	
	protected final void clearCookies(){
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
		this.searchButton.setBackgroundDrawable(DrawableUtil.createBackground((Context) WebActivity.this, Color.parseColor("#ffaa33")));
		this.searchButton.setOnClickListener(new SearchClickListener(this));
		this.progressBar = (ProgressBar) this.findViewById(ResourceUtil.getId(
				context, "progress_bar"));
		this.progressBar.setVisibility(View.GONE);
		this.webView = (WebView) this.findViewById(ResourceUtil.getId(context,
				"webview"));
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		this.webView.setWebViewClient(new WebPageClient(this));
		this.webView.setWebChromeClient(new WebChromeClientImpl(this));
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
		this.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView.canGoBack()){
				this.webView.goBack();
				this.pendingUrl = null;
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
}
