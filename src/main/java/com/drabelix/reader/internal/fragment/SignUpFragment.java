/*
 * Registers a new account from user name, password and nickname, then stores the returned profile
 * as the signed-in user in the same way sign in does. Any click that reaches onClick is treated as
 * the sign-up button, since that button is the only view given this listener. Up in the action bar
 * switches SignActivity back to the sign-in fragment.
 */
package com.drabelix.reader.internal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.UnionRegKuaiTingRequest;
import com.drabelix.reader.internal.json.response.UnionRegKuaiTingResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

/**
 * Creates an account and signs it in; up returns to sign in.
 */
public class SignUpFragment extends AuthFragment implements View.OnClickListener {
	private View root;
	/**
	 * Kept from the click so that it can be stored after a successful registration.
	 */
	private String password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_sign_up"), container, false);
		setupActionBar(root, "注册");
		root.findViewById(ResourceUtil.getId(getActivity(), "btn_sign_up")).setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		String username = textOf(root, "editor_username").trim();
		password = textOf(root, "editor_password");
		if (checkNameAndPassword(username, password)) {
			UnionRegKuaiTingRequest request = new UnionRegKuaiTingRequest(getActivity());
			request.setUsername(username);
			request.setPassword(password);
			// The nickname is trimmed but not checked, so it may be sent empty.
			request.setNickname(textOf(root, "editor_nickname").trim());
			showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
			SimpleJsonTask.from(getActivity(), "sign_up", this).configAndExecute(request, UnionRegKuaiTingResponse.class);
		}
	}

	@Override
	public void onAsyncTaskFinishSafely(String key, Object data) {
		UnionRegKuaiTingResponse response = (UnionRegKuaiTingResponse) data;
		if (checkResponse(response)) {
			// Unlike sign in, only these fields are set after clear(); the attention, fans and
			// book-list counts stay as clear() left them.
			finishSignedIn(UserInfo.readFromLocal(getActivity()).clear()
					.setUid(response.getUid())
					.setUsername(response.getUsername())
					.setPassword(password)
					.setNickname(response.getNickname())
					.setImage(response.getImage())
					.setPersonalizedsignature(response.getPersonalizedsignature())
					.setExperience(response.getExperience())
					.setContributions(response.getContributions())
					.setReviewcount(response.getReviewcount()));
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		((SignActivity) getActivity()).showFragment("tag_sign_in");
	}
}
