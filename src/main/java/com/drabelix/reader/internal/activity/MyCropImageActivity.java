/*
 * Puts the parent's crop screen under an action bar. Menu item 1007 saves the crop, and the up
 * arrow cancels it.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.view.View;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.cropimage.CropImageActivity;

public class MyCropImageActivity extends CropImageActivity implements APActionBar.OnActionBarListener {
	
	private APActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_crop_image"));
		initOnCreate();
		
		actionBar = (APActionBar)findViewById(ResourceUtil.getId(this, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("选择图片");
		actionBar.setOnActionBarListener(this);
		
		APMenu menu = new APMenu();
		// Shown as text, with -1 in place of an icon id. onAction matches on 1007.
		menu.add(1007, -1, "使用").showAsText();
		actionBar.setMenu(menu);
	}
	
	@Override
	public void onAction(APActionBar actionBar, int actionId, View view) {
		if (actionId == 1007) {
			handleSaveClicked();
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		handleCancelClicked();
	}
}
