/*
 * A base fragment that gives subclasses a first-resume flag for each view creation, async results
 * that are dropped once the host is gone or finishing, and empty hooks for results, back presses
 * and tab changes. Progress dialog calls are passed to the host when it is an APActivity, so
 * fragment and activity share one dialog. Otherwise the fragment keeps its own dialog.
 */
package com.lanlemex.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.LogUtil;

public class APFragment extends Fragment implements APAsyncTask.OnAsyncTaskListener {
	private boolean hasResumed;
	private APProgressDialog progressDialog;
	
	/**
	 * Only the dialog owner that matches the host is touched. With an APActivity host, the
	 * fragment's own field is never used.
	 */
	public void dismissProgressDialog() {
		Activity activity = getActivity();
		if (!activity.isFinishing()) {
			if (activity instanceof APActivity) {
				((APActivity)activity).dismissProgressDialog();
			} else {
				if (null != progressDialog) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Default answer of false, meaning the fragment did not handle back.
	 */
	public boolean handleBack() {
		return false;
	}
	
	public void handleTabChanged(String tabId) {
	}
	
	/**
	 * Unlike the two dialog methods, this checks for a missing activity, so results that arrive
	 * after the fragment has detached are ignored.
	 */
	@Override
	public void onAsyncTaskFinish(String key, Object data) {
		FragmentActivity activity = getActivity();
		if (null != activity && !activity.isFinishing()) {
			onAsyncTaskFinishSafely(key, data);
		}
	}
	
	public void onAsyncTaskFinishSafely(String key, Object data) {
	}
	
	/**
	 * Resets the first-resume flag whenever a view is created, and returns no view, so subclasses
	 * supply the layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		hasResumed = false;
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.v(getClass().getSimpleName(), "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		onResume(!hasResumed);
		hasResumed = true;
		LogUtil.v(getClass().getSimpleName(), "onResume");
	}

	public void onResume(boolean firstResume) {
	}

	/**
	 * Mirrors APActivity.showProgressDialog. With a plain FragmentActivity host, the old dialog is
	 * dismissed and a new non-cancelable one is shown.
	 */
	public void showProgressDialog(String msg) {
		Activity activity = getActivity();
		if (!activity.isFinishing()) {
			if (activity instanceof APActivity) {
				((APActivity)activity).showProgressDialog(msg);
			} else {
				if (null != progressDialog) {
					progressDialog.dismiss();
				}
				progressDialog = APProgressDialog.from(getActivity());
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(msg);
				progressDialog.show();
			}
		}
	}
}
