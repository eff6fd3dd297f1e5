/*
 * Screen showing the books of one category. onCreate reads the category id and title from the
 * intent, titles the action bar with that title, and mounts a single fragment tab that receives
 * the id. The up button finishes the activity.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.FragmentTabs;
import com.drabelix.reader.internal.fragment.BaiDuCategoryBookFragment;

/**
 * Hosts a single BaiDuCategoryBookFragment tab and passes the category id through as the "id" argument.
 * The page stats hooks are no-ops here.
 */
public class BookCategoryActivity extends BaseActivity implements APActionBar.OnActionBarListener {
	private APActionBar actionBar;
	private FragmentTabs fragmentTabs;

	private String title;

	@Override
	protected final void startPageStats() {
	}

	@Override
	protected final void endPageStats() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_category"));

		Intent intent = getIntent();
		String categoryId = null;
		// With no intent, both values stay null; the fragment then gets a null id and the bar a
		// null title.
		if (intent != null) {
			categoryId = intent.getStringExtra("id");
			title = intent.getStringExtra("title");
		}

		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		actionBar.setOnActionBarListener(this);

		fragmentTabs = (FragmentTabs) findViewById(ResourceUtil.getId(context, "fragment_tabs"));
		fragmentTabs.setup(this, getSupportFragmentManager(), ResourceUtil.getId(context, "fragment_tabcontent"));

		Bundle args = new Bundle();
		args.putString("id", categoryId);
		fragmentTabs.addTab("tag_baidu", BaiDuCategoryBookFragment.class, args);

		// Only one tab is added, so selecting it by tag just shows that fragment.
		fragmentTabs.setCurrentTabByTag("tag_baidu");
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onResume(boolean isActivityResume) {
	}
}
