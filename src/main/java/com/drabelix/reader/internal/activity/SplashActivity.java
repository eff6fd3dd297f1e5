/*
 * Shows the launch screen, with a logo strip at the bottom and an ad area above it, then opens the
 * tab host after three seconds or when the jump view is tapped. jumpToMain, the visible flag and
 * the destroyed flag work together so the jump happens only while the screen is in the foreground.
 * A jump requested while the screen is paused is held until the next onResume, and the timer does
 * not start a second jump after a tap already did. onCreate also records the first-install mark
 * and stops the book download service.
 */
package com.drabelix.reader.internal.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.baidu.mobads.SplashAd;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.component.DownloadBooksService;
import com.drabelix.reader.internal.core.AppInitializer;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.util.DrawableUtil;

import java.util.List;

public class SplashActivity extends BaseActivity {
	/**
	 * False while paused. jumpToMain treats a call made while this is false as a request and sets
	 * it to true, so the next onResume performs the jump.
	 */
	private boolean visible;
	/**
	 * Set once the tab host has been started or the activity is destroyed; the timer handler
	 * checks it so it never jumps a second time.
	 */
	protected boolean destroyed;
	private boolean firstInstall;

	/* UI components */
	private RelativeLayout adsLayout;
	TextView jumpText;

	Handler handler = new SplashHandler(this);

	private void clearRemotePrefs() {
		try {
			String[] keys = new String[] { "__sdk_remote_dl_2" };
			for (String key : keys) {
				if (!TextUtils.isEmpty(key)) {
					context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().clear().commit();
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
	}

	public final void jumpToMain() {
		if (visible) {
			Intent intent = new Intent(this, TabHostActivity.class);
			// With at least one shelf book, the tab host is told to open on the bookshelf tab;
			// otherwise it gets no extra and opens on the bookstore tab.
			List<ShelfBook> books = BookCatalogCache.getInstance(context).getShelfBooks();
			if (null != books && books.size() > 0) {
				intent.putExtra("todo", "todo_book_shelf");
			}
			startActivity(intent);
			finish();
			destroyed = true;
		} else {
			visible = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_splash"));

		new AppInitializer(this);
		destroyed = false;

		// 计算logo高度：按640*200设计，广告区域底部留出logo高度
		adsLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_ads"));
		jumpText = (TextView) findViewById(ResourceUtil.getId(context, "text_view_jump"));
		int windowWidth = APUtil.getScreenSize(this).x;
		// The logo keeps the 640x200 design ratio at full screen width: a 1080-pixel-wide screen
		// gives 200 * 1080 / 640 = 337.5, truncated to 337.
		int imageHeight = (int) (200 * windowWidth / 640f);
		ImageView markImage = (ImageView) findViewById(ResourceUtil.getId(context, "image_view_logo"));
		RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				imageHeight
		);
		markParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		markParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		markImage.setLayoutParams(markParams);
		RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
		);
		adsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		adsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The bottom margin equals the logo height, so the ad area fills the screen above the logo
		// without overlapping it.
		adsParams.setMargins(0, 0, 0, imageHeight);
		adsLayout.setLayoutParams(adsParams);

		jumpText.setBackgroundDrawable(DrawableUtil.createBackground(this, Color.parseColor("#55000000")));
		jumpText.setVisibility(View.GONE);
		jumpText.setOnClickListener(new JumpClickListener(this));

		// handle install mark
		firstInstall = getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("is_first_install", 1) == 1;
		// A missing "is_first_install" value reads as 1, so a fresh install counts as the first
		// one; 0 is then written back through AppHelper.
		if (firstInstall) {
			AppHelper.edit(this).putInt("is_first_install", 0).commit();
			// the reader shows its guide on the first book read after installing
			AppHelper.edit(this).putInt("is_first_read", 1).commit();
		}
		// Stops any DownloadBooksService still running, such as one the tab host started with
		// pending books on its last exit.
		stopService(new Intent(this, DownloadBooksService.class));

		// alway jumpMain in 3 seconds
		handler.sendEmptyMessageDelayed(1001, 3000);
		// The 3-second timer is queued before the ad request and whether or not a network exists,
		// so the app moves on even when no ad arrives. Ads are requested only with a connection,
		// after the remote preference files are cleared.
		if (APUtil.isNetConnected(context)) {
			clearRemotePrefs();
			SplashAdListener adListener = new SplashAdListener(this);
			new SplashAd(this, adsLayout, adListener, "YOUR_SPLASH_AD_ID", true);
		}
	}

	@Override
	public void onDestroy() {
		// Setting this before super.onDestroy makes any timer message still queued do nothing.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		visible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// jumpToMain runs before visible is set, so returning from the background performs a jump
		// that was requested while paused. On the first resume it only marks the screen visible.
		jumpToMain();
		visible = true;
	}

	/* message 1001: the 3 second timer */
	static final class SplashHandler extends Handler {
		private final SplashActivity activity;

		SplashHandler(SplashActivity activity) {
			// Bound to the main looper, so jumpToMain runs on the UI thread.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1001 && !activity.destroyed) {
				activity.jumpToMain();
			}
		}
	}

	static final class JumpClickListener implements View.OnClickListener {
		private final SplashActivity activity;

		JumpClickListener(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.jumpToMain();
		}
	}

	static final class SplashAdListener implements com.baidu.mobads.SplashAdListener {
		private final SplashActivity activity;

		SplashAdListener(SplashActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAdFailed(String reason) {
			// no ad: the 3 second timer leads on
			LogUtil.d("SplashActivity", "no splash ad: " + reason);
		}
	}
}
