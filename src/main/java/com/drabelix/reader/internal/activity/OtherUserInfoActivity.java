/*
 * Shows another user's profile, chosen by the "ouid" extra, and lets the viewer follow or unfollow
 * them or open their follow, fan and book lists. On first resume or reload, loadUserInfo sends the
 * viewer's uid with that id. The answer reaches onUserInfoLoaded through UserInfoLoadCallback,
 * which fills the views, keeps the response and adds a banner ad. The stored response's
 * isattention value sets the follow button's text and picks the request a tap sends.
 * onAttentionChanged flips that value locally after a successful reply. Callbacks are static
 * classes that hold the activity and drop results once it is finishing.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.baidu.mobads.AdView;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddAttentionRequest;
import com.drabelix.reader.internal.json.request.DelAttentionRequest;
import com.drabelix.reader.internal.json.request.KtUserInfoRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.lanlemex.task.APAsyncTask;
import com.baidu.mobads.AdViewListener;

public class OtherUserInfoActivity extends BaseActivity implements View.OnClickListener,
APActionBar.OnActionBarListener, ContentWidget.OnContentListener {
	
	private APActionBar actionBar;
	
	private String otherUserId;
	
	ContentWidget contentWidget;
	
	ImageView portraitImage;
	
	TextView usernameText;
	
	TextView signText;
	
	private LinearLayout attentionLayout;
	
	TextView attentionCountText;
	
	private LinearLayout fansLayout;
	
	TextView fansCountText;
	
	private LinearLayout bookListLayout;
	
	TextView bookCountText;
	
	private TextView followButton;
	
	/**
	 * Null until a load succeeds. While it is null, the follow button is hidden and taps on it do
	 * nothing.
	 */
	KtUserInfoResponse userInfoResponse;
	
	/**
	 * Set in loadUserInfo when the other id equals the viewer's own uid. updateFollowButton then
	 * hides the follow button.
	 */
	private boolean isSelf;

	/**
	 * Created in onUserInfoLoaded after a successful load and destroyed in onDestroy. It stays
	 * null if no load succeeded.
	 */
	AdView adView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_other_user_info"));
		
		Intent intent = getIntent();
		if (intent != null) {
			otherUserId = intent.getStringExtra("ouid");
		}
		isSelf = false;
		
		actionBar = (APActionBar)findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("用户中心");
		actionBar.setOnActionBarListener(this);
		
		contentWidget = (ContentWidget)findViewById(ResourceUtil.getId(context, "content_widget"));
		portraitImage = (ImageView)findViewById(ResourceUtil.getId(context, "image_portrait"));
		usernameText = (TextView)findViewById(ResourceUtil.getId(context, "text_username"));
		signText = (TextView)findViewById(ResourceUtil.getId(context, "text_sign"));
		attentionLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "layout_attention"));
		attentionCountText = (TextView)findViewById(ResourceUtil.getId(context, "text_view_attention"));
		fansLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "layout_fans"));
		fansCountText = (TextView)findViewById(ResourceUtil.getId(context, "text_view_fans"));
		bookListLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "layout_book_list"));
		bookCountText = (TextView)findViewById(ResourceUtil.getId(context, "text_view_book_list"));
		followButton = (TextView)findViewById(ResourceUtil.getId(context, "text_view_follow"));
		
		attentionLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		bookListLayout.setOnClickListener(this);
		followButton.setOnClickListener(this);
	}
	
	@Override
	public void onDestroy() {
		// Exceptions from destroying the ad view are swallowed so that super.onDestroy still runs.
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
	
	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadUserInfo();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onResume(boolean first) {
		// Loads only on the first resume. Later loads come from onContentReload.
		if (first) {
			if (APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadUserInfo();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Handles the reply to both follow and unfollow. The progress dialog opened in onClick is
	 * dismissed first in every case. Only ret "0" counts as success. Then isattention is flipped
	 * locally, "1" to "0" and any other value to "1", without reloading the profile. On failure it
	 * toasts the server's message, or the network-error text when the message is empty or the
	 * response is null.
	 */
	static void onAttentionChanged(OtherUserInfoActivity activity, JsonResponse response) {
		activity.dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				if (activity.userInfoResponse != null) {
					if ("1".equals(activity.userInfoResponse.getIsattention())) {
						activity.userInfoResponse.setIsattention("0");
					} else {
						activity.userInfoResponse.setIsattention("1");
					}
					activity.updateFollowButton();
				}
			} else {
				String msg = response.getMsg();
				APUtil.toast(activity,
						TextUtils.isEmpty(msg) ? activity.getString(ResourceUtil.getStringId(activity.context, "net_error"))
						: msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Fills the profile only when ret is "0". Otherwise, or when the response is null, the widget
	 * shows its empty state with a toast. The default icon is set first, and because noPlaceholder
	 * leaves it in place, it stays if there is no image URL or the download fails. The portrait is
	 * fetched over the network without a cache lookup.
	 */
	static void onUserInfoLoaded(OtherUserInfoActivity activity, KtUserInfoResponse response) {
		if (response != null) {
			if ("0".equals(response.getRet())) {
				activity.contentWidget.showContent();
				activity.userInfoResponse = response;
				activity.portraitImage.setImageDrawable(activity.context.getResources()
						.getDrawable(ResourceUtil.getDrawableId(activity.context, "icon_man")));
				if (!TextUtils.isEmpty(response.getImage())) {
					Picasso.with(activity.context).load(response.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(activity.portraitImage);
				}
				activity.usernameText.setText(response.getNickname());
				if (!TextUtils.isEmpty(response.getPersonalizedsignature())) {
					activity.signText.setText(response.getPersonalizedsignature());
				} else {
					activity.signText.setText(activity.context.getResources()
							.getString(ResourceUtil.getStringId(activity.context, "user_sign_default")));
				}
				activity.attentionCountText.setText(response.getAttentioncount());
				activity.fansCountText.setText(response.getFanscount());
				activity.bookCountText.setText(response.getBookscount());
				activity.updateFollowButton();
				// Each successful load creates a new banner and appends it to the ads container.
				activity.adView = new AdView(activity.context, "YOUR_AD_PLACE_ID");
				activity.adView.setListener(new UserAdViewListener(activity));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				((LinearLayout) activity.findViewById(ResourceUtil.getId(activity.context, "layout_ads_container")))
						.addView(activity.adView, params);
			} else {
				activity.contentWidget.showEmpty();
				String msg = response.getMsg();
				APUtil.toast(activity,
						TextUtils.isEmpty(msg) ? activity.getString(ResourceUtil.getStringId(activity.context, "net_error"))
						: msg, Toast.LENGTH_SHORT);
			}
		} else {
			activity.contentWidget.showEmpty();
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * The viewer's uid comes from locally stored user info. An equal id makes this the viewer's
	 * own profile.
	 */
	private void loadUserInfo() {
		UserInfo userInfo = UserInfo.readFromLocal(context);
		KtUserInfoRequest request = new KtUserInfoRequest(context);
		request.setUid(userInfo.getUid());
		request.setOuid(otherUserId);
		if (otherUserId.equals(userInfo.getUid())) {
			isSelf = true;
		}
		SimpleJsonTask.from(context, null, new UserInfoLoadCallback(this)).configAndExecute(request, KtUserInfoResponse.class);
	}
	
	/**
	 * Shown only for another user whose profile has loaded. "1" in isattention gives the followed
	 * text, and any other value the follow text.
	 */
	final void updateFollowButton() {
		if (isSelf) {
			followButton.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
			if (userInfoResponse != null) {
				if ("1".equals(userInfoResponse.getIsattention())) {
					followButton.setText(context.getResources().getString(ResourceUtil.getStringId(context, "str_is_attention")));
				} else {
					followButton.setText(context.getResources().getString(ResourceUtil.getStringId(context, "str_add_attention")));
				}
			} else {
				followButton.setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * No menu is set on this action bar, so there is no action to handle.
	 */
	@Override
	public void onAction(APActionBar actionBar, int actionId, View view) {
		
	}
	
	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// isattention picks the request: "1" sends an unfollow, anything else a follow. Both
		// replies go to onAttentionChanged, which closes the dialog opened here.
		if (followButton == v) {
			if (userInfoResponse != null) {
				showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
				if ("1".equals(userInfoResponse.getIsattention())) {
					UserInfo userInfo = UserInfo.readFromLocal(context);
					DelAttentionRequest request = new DelAttentionRequest(context);
					request.setUid(userInfo.getUid());
					request.setOuid(otherUserId);
					SimpleJsonTask.from(context, null, new DelAttentionCallback(this)).configAndExecute(request, JsonResponse.class);
				} else {
					UserInfo userInfo = UserInfo.readFromLocal(context);
					AddAttentionRequest request = new AddAttentionRequest(context);
					request.setUid(userInfo.getUid());
					request.setOuid(otherUserId);
					SimpleJsonTask.from(context, null, new AddAttentionCallback(this)).configAndExecute(request, JsonResponse.class);
				}
			}
		} else if (attentionLayout == v) {
			// Follow and fan lists share one activity, told apart by the mode extra and keyed by
			// the other user's id.
			Intent intent = new Intent(context, UserFollowListActivity.class);
			intent.putExtra("mode", UserFollowListActivity.MODE_ATTENTION);
			intent.putExtra("ouid", otherUserId);
			startActivity(intent);
		} else if (fansLayout == v) {
			Intent intent = new Intent(context, UserFollowListActivity.class);
			intent.putExtra("mode", UserFollowListActivity.MODE_FANS);
			intent.putExtra("ouid", otherUserId);
			startActivity(intent);
		} else if (bookListLayout == v) {
			// The book list reads the id under "uid", not "ouid".
			Intent intent = new Intent(context, UserBookListActivity.class);
			intent.putExtra("uid", otherUserId);
			startActivity(intent);
		}
	}

	/**
	 * The result is cast to KtUserInfoResponse, matching the class loadUserInfo configures the
	 * task with.
	 */
	static class UserInfoLoadCallback implements APAsyncTask.OnAsyncTaskListener {
		private final OtherUserInfoActivity activity;

		UserInfoLoadCallback(OtherUserInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onUserInfoLoaded(activity, (KtUserInfoResponse) result);
			}
		}
	}

	/**
	 * Hands the reply to onAttentionChanged. That method only toggles the stored state, so the
	 * same handling also serves unfollow.
	 */
	static class AddAttentionCallback implements APAsyncTask.OnAsyncTaskListener {
		private final OtherUserInfoActivity activity;

		AddAttentionCallback(OtherUserInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAsyncTaskFinish(String name, Object result) {
			if (!activity.isFinishing()) {
				onAttentionChanged(activity, (JsonResponse) result);
			}
		}
	}

	/** An unfollow is answered like a follow. */
	static class DelAttentionCallback extends AddAttentionCallback {
		DelAttentionCallback(OtherUserInfoActivity activity) {
			super(activity);
		}
	}

	/**
	 * The banner needs nothing done when no ad comes; the container simply stays empty.
	 */
	static class UserAdViewListener implements AdViewListener {
		UserAdViewListener(OtherUserInfoActivity activity) {
		}

		@Override
		public void onAdFailed(String reason) {
		}
	}
}
