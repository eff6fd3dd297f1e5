/*
 * Shows the signed-in user's profile from the locally stored UserInfo and refreshes it from the
 * server. onCreate closes the screen at once when no user is signed in; otherwise it binds the
 * views and the three count layouts' click listeners. BaseActivity's onResume(boolean) hook first
 * draws the cached data through updateView and then sends a KtUserInfoRequest whose result comes
 * back to onAsyncTaskFinish. That method stores a successful response locally and redraws. The
 * settings list holds two segment items: id 1 opens SignActivity to edit the profile, and id 2
 * asks for confirmation before logout clears the stored info.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.APPromptDialog.Builder;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.ListLayout.OnItemClickListener;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.adapter.SegmentListAdapter;
import com.drabelix.reader.internal.entity.SegmentItem;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.KtUserInfoRequest;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener,
		OnActionBarListener, OnItemClickListener {
	private APActionBar actionBar;
	private ImageView portraitImage;
	private TextView usernameView;
	private TextView signView;
	private LinearLayout attentionLayout;
	private TextView attentionCountView;
	private LinearLayout fansLayout;
	private TextView fansCountView;
	private LinearLayout bookListLayout;
	private TextView bookListCountView;
	private ListLayout listLayout;
	/**
	 * Rebuilt by each updateView call; onItemClick uses a row's index in this list to find which
	 * item was tapped.
	 */
	private List<SegmentItem> segments;
	
	/**
	 * Ids 1 and 2 get a label; any other id leaves the left text unset. onItemClick switches on
	 * the same two ids.
	 */
	private static SegmentItem createSegmentItem(final int id){
		SegmentItem item = new SegmentItem();
		item.setId(id);
		switch(id){
		case 1:
			item.setLeftText("修改个人资料");
			break;
		case 2:
			item.setLeftText("注销");
			break;
		}
		return item;
	}

	// Clears the stored user info and closes the screen.
	static void logout(UserInfoActivity activity) {
		// The cleared object is written back, so later readFromLocal calls in this class see the
		// cleared values.
		UserInfo.readFromLocal(activity.context).clear().writeIntoLocal(activity.context);
		activity.finish();
	}
	
	private void updateView() {
		UserInfo userInfo = UserInfo.readFromLocal(context);
		// The default icon is set first, so it stays in view when the image URL is empty or while
		// Picasso is still loading; noPlaceholder keeps Picasso from replacing it, and NO_CACHE
		// skips the disk cache so a changed picture at the same URL is fetched again.
		portraitImage.setImageDrawable(context.getResources().getDrawable(
				ResourceUtil.getDrawableId(context, "icon_man")));
		if (!TextUtils.isEmpty(userInfo.getImage())) {
			Picasso.with(context)
			.load(userInfo.getImage())
			.noPlaceholder()
			.networkPolicy(NetworkPolicy.NO_CACHE)
			.into(portraitImage);
		}
		usernameView.setText(userInfo.getNickname());
		// An empty signature falls back to the user_sign_default string resource.
		if(!TextUtils.isEmpty(userInfo.getPersonalizedsignature()))
			signView.setText(userInfo.getPersonalizedsignature());
		else
			signView.setText(context.getResources().getString(ResourceUtil.getStringId(context, "user_sign_default")));
		attentionCountView.setText(userInfo.getAttentioncount());
		fansCountView.setText(userInfo.getFanscount());
		bookListCountView.setText(userInfo.getBooklistcount());

		// The list is cleared first because updateView runs on every resume and after every
		// successful response; without the clear, each call would add two more rows.
		segments.clear();
		segments.add(createSegmentItem(1));
		segments.add(createSegmentItem(2));
		listLayout.setDividerResourceId(ResourceUtil.getLayoutId(context,
				"divider_list_user_setting"));
		listLayout.setAdapter(new SegmentListAdapter(context, segments));
		listLayout.setOnItemClickListener(this);
	}
	
	/**
	 * Action bar actions other than up are ignored.
	 */
	@Override
	public void onAction(APActionBar actionBar, int actionId, View actionView) {
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();

	}

	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		// The response can arrive after the screen has started closing; in that case nothing is
		// stored or redrawn.
		if(!isFinishing()){
			KtUserInfoResponse response = (KtUserInfoResponse) result;
			if(response != null){
				// A response counts only when ret is "0" and uid is non-empty; otherwise the
				// cached values already on screen stay as they are.
				if("0".equals(response.getRet()) && !TextUtils.isEmpty(response.getUid())){
					UserInfo.fromKtUserInfo(context, response).writeIntoLocal(context);
					updateView();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity with the three layouts whose listeners were set in
		// onCreate.
		if(attentionLayout == v){
			Intent intent = new Intent(context, UserFollowListActivity.class);
			intent.putExtra("mode", UserFollowListActivity.MODE_ATTENTION);
			startActivity(intent);
		}else if(fansLayout == v){
			Intent intent = new Intent(context, UserFollowListActivity.class);
			intent.putExtra("mode", UserFollowListActivity.MODE_FANS);
			startActivity(intent);
		}else if(bookListLayout == v){
			Intent intent = new Intent(context, UserBookListActivity.class);
			// The uid is read from the local store at click time, so it reflects the last
			// successful refresh.
			intent.putExtra("uid", UserInfo.readFromLocal(context).getUid());
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_user_info"));
		// The layout is set before this check; when no user is signed in, the early return skips
		// binding the views.
		if (!AppHelper.isSignedIn(context)) {
			finish();
			return;
		}
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("用户中心");
		actionBar.setOnActionBarListener(this);
		portraitImage = (ImageView) findViewById(ResourceUtil.getId(context,
				"image_portrait"));
		usernameView = (TextView) findViewById(ResourceUtil.getId(context,
				"text_username"));
		signView = (TextView) findViewById(ResourceUtil.getId(context,
				"text_sign"));
		attentionLayout = (LinearLayout) findViewById(ResourceUtil.getId(
				context, "layout_attention"));
		attentionCountView = (TextView) findViewById(ResourceUtil.getId(
				context, "text_view_attention"));
		fansLayout = (LinearLayout) findViewById(ResourceUtil.getId(context,
				"layout_fans"));
		fansCountView = (TextView) findViewById(ResourceUtil.getId(context,
				"text_view_fans"));
		bookListLayout = (LinearLayout) findViewById(ResourceUtil.getId(
				context, "layout_book_list"));
		bookListCountView = (TextView) findViewById(ResourceUtil.getId(context,
				"text_view_book_list"));
		listLayout = (ListLayout) findViewById(ResourceUtil.getId(context,
				"list_layout_one"));
		// Allocated here because updateView clears and refills it.
		segments = new ArrayList<SegmentItem>();
		
		attentionLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		bookListLayout.setOnClickListener(this);
	}

	@Override
	public void onItemClick(ListLayout listLayout, int index, View itemView) {
		SegmentItem segmentItem = null;
		// Clicks from any other ListLayout, or with an index outside segments, leave segmentItem
		// null and do nothing; for example, index 1 gives the id 2 item, which opens the logout
		// dialog.
		if(this.listLayout == listLayout)
			if(index >= 0 && index < this.segments.size())
				segmentItem = this.segments.get(index);
		if(segmentItem != null){
			switch(segmentItem.getId()){
			case 1:
				Intent modifyIntent = new Intent(context, SignActivity.class);
				modifyIntent.putExtra("todo", "todo_modify_user_info");
				startActivity(modifyIntent);
				break;
			case 2:
				// The left button confirms and the right one cancels, so logout runs only through
				// ConfirmLogoutListener.
				Builder.from(context)
				.setMsg("确定要注销吗?")
					.setLeftButton("确定", new ConfirmLogoutListener(this))
					.setRightButton("取消", new CancelLogoutListener(this))
					.create().show();
				break;
			}
		}
	}

	@Override
	public void onResume(boolean fromStack) {
		// Cached data is drawn first so the screen is filled while the request is in flight; the
		// request uses the locally stored uid and reports back to this activity.
		updateView();
		UserInfo userInfo = UserInfo.readFromLocal(context);
		KtUserInfoRequest request = new KtUserInfoRequest(context);
		request.setUid(userInfo.getUid());
		SimpleJsonTask.from(context, null, UserInfoActivity.this).configAndExecute(request, KtUserInfoResponse.class);
	}

	/**
	 * Dismisses the inherited dialog before logout finishes the activity.
	 */
	static class ConfirmLogoutListener extends APPromptDialog.OnDialogClickListener {
		private final UserInfoActivity activity;

		ConfirmLogoutListener(UserInfoActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			logout(activity);
		}
	}

	static class CancelLogoutListener extends APPromptDialog.OnDialogClickListener {
		/**
		 * The activity argument is not kept; this listener only dismisses the dialog.
		 */
		CancelLogoutListener(UserInfoActivity activity) {
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}
}
