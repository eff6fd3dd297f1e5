/*
 * Checks the typed user name and password and sends a login request. On success it rebuilds the
 * locally stored UserInfo from the response and finishes as signed in. The password is kept in a
 * field between the click and the reply because the stored user takes the typed password, which
 * the fields copied from the response don't include. The sign-up button switches SignActivity to
 * its sign-up fragment instead.
 */
package com.drabelix.reader.internal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.LoginKuaiTingRequest;
import com.drabelix.reader.internal.json.response.LoginKuaiTingResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

/**
 * Sign in with user name and password; a link leads to sign up.
 */
public class SignInFragment extends AuthFragment implements View.OnClickListener {
	private View root;
	private View signInButton;
	private View signUpButton;
	/**
	 * Captured at click time; this value is the one stored after success, even if the field is
	 * edited while the request runs.
	 */
	private String password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_sign_in"), container, false);
		setupActionBar(root, "登录");
		signInButton = root.findViewById(ResourceUtil.getId(getActivity(), "btn_sign_in"));
		signUpButton = root.findViewById(ResourceUtil.getId(getActivity(), "btn_sign_up"));
		signInButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		if (signUpButton == v) {
			((SignActivity) getActivity()).showFragment("tag_sign_up");
		} else if (signInButton == v) {
			// The user name is trimmed, but the password is used exactly as typed.
			String username = textOf(root, "editor_username").trim();
			password = textOf(root, "editor_password");
			// When checkNameAndPassword rejects the input, nothing is sent and no progress dialog
			// appears.
			if (checkNameAndPassword(username, password)) {
				LoginKuaiTingRequest request = new LoginKuaiTingRequest(getActivity());
				request.setUsername(username);
				request.setPassword(password);
				showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
				SimpleJsonTask.from(getActivity(), "sign_in", this).configAndExecute(request, LoginKuaiTingResponse.class);
			}
		}
	}

	@Override
	public void onAsyncTaskFinishSafely(String key, Object data) {
		LoginKuaiTingResponse response = (LoginKuaiTingResponse) data;
		if (checkResponse(response)) {
			// clear() drops the previous user's data before the new values are set, so no field
			// from an earlier account is kept; the response's book count is stored as the
			// book-list count.
			finishSignedIn(UserInfo.readFromLocal(getActivity()).clear()
					.setUid(response.getUid())
					.setUsername(response.getUsername())
					.setPassword(password)
					.setNickname(response.getNickname())
					.setImage(response.getImage())
					.setPersonalizedsignature(response.getPersonalizedsignature())
					.setExperience(response.getExperience())
					.setContributions(response.getContributions())
					.setReviewcount(response.getReviewcount())
					.setAttentioncount(response.getAttentioncount())
					.setFanscount(response.getFanscount())
					.setBooklistcount(response.getBookscount()));
		}
	}
}
