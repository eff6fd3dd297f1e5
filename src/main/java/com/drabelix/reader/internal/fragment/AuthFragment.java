package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.response.JsonResponse;

/**
 * A page of the sign panel (SignActivity): sign in, sign up or the profile editor. The account
 * actions answer ret "1" on success.
 */
public abstract class AuthFragment extends APFragment implements APActionBar.OnActionBarListener {

	protected void setupActionBar(View root, String title) {
		APActionBar actionBar = (APActionBar) root.findViewById(ResourceUtil.getId(getActivity(), "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		actionBar.setOnActionBarListener(this);
	}

	protected String textOf(View root, String id) {
		return ((EditText) root.findViewById(ResourceUtil.getId(getActivity(), id))).getText().toString();
	}

	protected void toast(String msg) {
		APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Refuses an empty user name or password with its toast; true when both are given.
	 */
	protected boolean checkNameAndPassword(String username, String password) {
		if (TextUtils.isEmpty(username)) {
			toast("请输入用户名");
		} else if (TextUtils.isEmpty(password)) {
			toast("请输入密码");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Shows the server's message (or net_error) unless the answer is a success; true on success.
	 */
	protected boolean checkResponse(JsonResponse response) {
		dismissProgressDialog();
		if (response != null && "1".equals(response.getRet())) {
			return true;
		}
		String msg = response != null ? response.getMsg() : null;
		toast(TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(getActivity(), "net_error")) : msg);
		return false;
	}

	/**
	 * Stores the signed-in user and closes the panel.
	 */
	protected void finishSignedIn(UserInfo user) {
		user.writeIntoLocal(getActivity());
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int itemId, View itemView) {
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}
}
