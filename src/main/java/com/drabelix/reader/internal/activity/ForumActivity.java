/*
 * Hosts one ForumFragment in the layout's container and passes activity results on to it.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.fragment.ForumFragment;

public class ForumActivity extends BaseActivity {

	/**
	 * Both page-stats hooks have empty final bodies, so this activity and any subclass skip
	 * whatever BaseActivity does in them.
	 */
	@Override
	protected final void startPageStats() {
		
	}
	
	@Override
	protected final void endPageStats() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_forum"));
		ForumFragment forumFragment = new ForumFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace removes any fragment already in the container, so a recreated activity still
		// shows a single forum fragment.
		ft.replace(ResourceUtil.getId(context, "container"), forumFragment);
		ft.commit();
	}

	/**
	 * The fragment starts its screens through this activity, so their results are handed on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceUtil.getId(context, "container"));
		// Only an APFragment in the container receives the result.
		if (fragment instanceof APFragment) {
			((APFragment) fragment).handleActivityResult(requestCode, resultCode, data);
		}
	}
}
