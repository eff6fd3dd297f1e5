/*
 * A base activity that gives subclasses a first-resume flag, a single blocking progress dialog,
 * and async task results that are dropped once the activity is finishing. Its pause and resume
 * hooks log in debug mode and report to APMobStat.
 */
package com.lanlemex.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APMobStat;
import com.lanlemex.util.LogUtil;

public class APActivity extends FragmentActivity implements
		APAsyncTask.OnAsyncTaskListener {
	/**
	 * Reset in onCreate, so firstResume is true once per created instance, including after
	 * recreation.
	 */
	private boolean hasResumed;
	/**
	 * At most one progress dialog is kept. APFragment hands its calls to this one when hosted
	 * here.
	 */
	private APProgressDialog progressDialog;
	
	public void dismissProgressDialog() {
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Results that arrive while the activity is finishing are dropped. Subclasses override
	 * onAsyncTaskFinishSafely instead.
	 */
	@Override
	public void onAsyncTaskFinish(String key, Object data) {
		if (!isFinishing()) {
			onAsyncTaskFinishSafely(key, data);
		}
	}
	
	public void onAsyncTaskFinishSafely(String key, Object data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasResumed = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.v(getClass().getSimpleName(), "onPause");
		APMobStat.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hook runs before hasResumed is set, so it sees true on the first resume only.
		onResume(!hasResumed);
		hasResumed = true;
		LogUtil.v(getClass().getSimpleName(), "onResume");
		APMobStat.onResume(this);
	}

	protected void onResume(boolean firstResume) {
	}
	
	/**
	 * Any shown dialog is dismissed and replaced, so repeated calls only update which dialog is
	 * visible. The user cannot cancel it by back or by touching outside.
	 */
	public void showProgressDialog(String msg) {
		if (null != progressDialog) {
			progressDialog.dismiss();
		}
		progressDialog = APProgressDialog.from(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
}
