/*
 * Builds the user tab from one layout: a sign-in row or a user row, history and about rows, and
 * two setting check boxes. onResume reads the sign-in state and the stored UserInfo again each
 * time to choose which row shows and to fill in the portrait, nickname and signature. Clicks on
 * the four rows are mapped to an activity class, which is then started. Check box changes are
 * written straight to AppHelper's settings.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.activity.AboutActivity;
import com.drabelix.reader.internal.activity.BookHistoryActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.UserInfoActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.squareup.picasso.Picasso;

/**
 * The main screen's user tab (TabHostActivity, tag "tag_user"): sign in, or the signed-in user
 * leading to the profile; the browsing history, about, and the switches for the automatic update
 * check and the automatic download at exit.
 */
public class UserFragment extends APFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private View signInLayout;
	private View userLayout;
	private ImageView portraitImage;
	private TextView usernameText;
	private TextView signText;
	private View historyLayout;
	private View aboutLayout;
	private CheckBox autoUpdateCheck;
	private CheckBox autoDownloadCheck;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_user"), container, false);
		((APActionBar) root.findViewById(id("action_bar"))).setTitle("我的");
		signInLayout = root.findViewById(id("layout_sign_in"));
		userLayout = root.findViewById(id("layout_user"));
		portraitImage = (ImageView) root.findViewById(id("image_portrait"));
		usernameText = (TextView) root.findViewById(id("text_username"));
		signText = (TextView) root.findViewById(id("text_sign"));
		historyLayout = root.findViewById(id("layout_history"));
		aboutLayout = root.findViewById(id("layout_about"));
		autoUpdateCheck = (CheckBox) root.findViewById(id("check_auto_update"));
		autoDownloadCheck = (CheckBox) root.findViewById(id("check_auto_download"));

		signInLayout.setOnClickListener(this);
		userLayout.setOnClickListener(this);
		historyLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		// The boxes are set from the stored settings before the listeners are attached, so these
		// setChecked calls don't write the settings back.
		autoUpdateCheck.setChecked(AppHelper.isAutoUpdateEnabled(getActivity()));
		autoDownloadCheck.setChecked(AppHelper.isAutoDownloadEnabled(getActivity()));
		autoUpdateCheck.setOnCheckedChangeListener(this);
		autoDownloadCheck.setOnCheckedChangeListener(this);
		return root;
	}

	/**
	 * Looks up a view id by name in the host activity's resources through ResourceUtil.
	 */
	private int id(String name) {
		return ResourceUtil.getId(getActivity(), name);
	}

	/**
	 * Every resume, since sign in, sign out and profile edits happen on other screens.
	 */
	@Override
	public void onResume(boolean firstResume) {
		boolean signedIn = AppHelper.isSignedIn(getActivity());
		// Exactly one of the sign-in and user rows is visible.
		signInLayout.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		userLayout.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		if (signedIn) {
			UserInfo user = UserInfo.readFromLocal(getActivity());
			// The default icon is set first, so a user without an image doesn't keep showing an
			// earlier portrait.
			portraitImage.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_man"));
			if (!TextUtils.isEmpty(user.getImage())) {
				Picasso.with(getActivity()).load(user.getImage()).noPlaceholder().into(portraitImage);
			}
			usernameText.setText(user.getNickname());
			// An empty signature falls back to the user_sign_default string.
			signText.setText(TextUtils.isEmpty(user.getPersonalizedsignature())
					? getString(ResourceUtil.getStringId(getActivity(), "user_sign_default"))
					: user.getPersonalizedsignature());
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for any view other than the four rows, so nothing is started.
		Class<?> screen = null;
		if (signInLayout == v) {
			screen = SignActivity.class;
		} else if (userLayout == v) {
			screen = UserInfoActivity.class;
		} else if (historyLayout == v) {
			screen = BookHistoryActivity.class;
		} else if (aboutLayout == v) {
			screen = AboutActivity.class;
		}
		if (screen != null) {
			startActivity(new Intent(getActivity(), screen));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Each toggle is saved at once; there is no separate save step.
		if (autoUpdateCheck == button) {
			AppHelper.setAutoUpdateEnabled(getActivity(), isChecked);
		} else if (autoDownloadCheck == button) {
			AppHelper.setAutoDownloadEnabled(getActivity(), isChecked);
		}
	}
}
