/*
 * Settings screen for the book reader. Two toggles store volume-key and full-screen-tap page
 * turning. Two rows open choice dialogs for the page-flip animation and the screen-off time. A
 * last row opens the typeface screen. onCreate finds the views and wires the clicks, and onResume
 * reads the stored values each time the screen shows, so the typeface row is refreshed on return
 * from that screen. The two dialog listeners store the choice through AppHelper and set the row
 * text themselves, reading the activity's package-private fields, including the label map that
 * only onResume builds.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionDialog;
import com.lanlemex.widget.APActionDialog.OnActionDialogListener;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.util.DrawableUtil;
import com.drabelix.reader.internal.widget.ToggleChangeListener;
import com.drabelix.reader.internal.widget.ToggleImageView;

import java.util.HashMap;

public class BookReaderSettingActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener, ToggleChangeListener {
	
	private APActionBar actionBar;
	
	private RelativeLayout pageFlipLayout;
	
	TextView pageFlipDesc;
	
	private RelativeLayout brightnessWakeTimeLayout;
	
	TextView brightnessWakeTimeDesc;
	
	/**
	 * Maps each stored screen-off key to its label. It stays null until the first onResume, and
	 * both onClick and WakeTimeDialogListener read it.
	 */
	HashMap<String, String> brightnessWakeTimeTexts;
	
	private ToggleImageView volumeNextPageSwitch;
	
	private ToggleImageView fullScreenNextPageSwitch;
	
	private RelativeLayout typeFaceLayout;

	private TextView typeFaceDesc;

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}
	
	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
		
	}
	
	@Override
	public void onClick(View view) {
		if(pageFlipLayout == view) {
			APActionDialog.Builder builder = new APActionDialog.Builder(context);
			builder.setTitle("翻页动画");
			builder.setOnActionDialogListener(new PageFlipDialogListener(this));
			// Action ids 1 and 2 must match the ids that PageFlipDialogListener checks, where 1
			// means curl and 2 means slide.
			builder.addAction(1, getString(ResourceUtil.getStringId(context, "page_flip_curl")));
			builder.addAction(2, getString(ResourceUtil.getStringId(context, "page_flip_slide")));
			builder.build().show();
		} else if(brightnessWakeTimeLayout == view) {
			APActionDialog.Builder builder = new APActionDialog.Builder(context);
			builder.setTitle("屏幕关闭时间");
			builder.setOnActionDialogListener(new WakeTimeDialogListener(this));
			// Ids 3 to 6 must stay in the same order as WakeTimeDialogListener.KEYS, because the
			// listener indexes KEYS with actionId - 3.
			builder.addAction(3, brightnessWakeTimeTexts.get("brightness_wake_time_two_minutes"));
			builder.addAction(4, brightnessWakeTimeTexts.get("brightness_wake_time_five_minutes"));
			builder.addAction(5, brightnessWakeTimeTexts.get("brightness_wake_time_ten_minutes"));
			builder.addAction(6, brightnessWakeTimeTexts.get("brightness_wake_time_always"));
			builder.build().show();
		} else if(typeFaceLayout == view) {
			// Nothing is passed back from this screen, because onResume re-reads the typeface and
			// sets typeFaceDesc when the user returns.
			Intent intent = new Intent(context, BookReaderTypeFaceActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public final void onSwitchChanged(View view, boolean checked) {
		if(fullScreenNextPageSwitch == view) {
			// The flag is stored as an int, 1 for checked and 0 for unchecked, and committed at
			// once.
			AppHelper.edit(context).putInt("is_next_page_on_click_full_screen", checked ? 1 : 0).commit();
		} else if(volumeNextPageSwitch == view) {
			AppHelper.edit(context).putInt("is_volume_key_next_page", checked ? 1 : 0).commit();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_reader_setting"));
		
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("阅读设置");
		actionBar.setOnActionBarListener(this);
		
		volumeNextPageSwitch = (ToggleImageView) findViewById(ResourceUtil.getId(context, "switch_volume_next_page"));
		fullScreenNextPageSwitch = (ToggleImageView) findViewById(ResourceUtil.getId(context, "switch_full_screen_next_page"));
		brightnessWakeTimeLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_brightness_wake_time"));
		brightnessWakeTimeDesc = (TextView) findViewById(ResourceUtil.getId(context, "text_desc_brightness_wake_time"));
		pageFlipLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_page_flip"));
		pageFlipDesc = (TextView) findViewById(ResourceUtil.getId(context, "text_desc_page_flip"));
		typeFaceLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_type_face"));
		typeFaceDesc = (TextView) findViewById(ResourceUtil.getId(context, "text_desc_type_face"));
		
		// The switches also send clicks here, but onClick has no branch for them, so their state
		// changes arrive only through onSwitchChanged.
		volumeNextPageSwitch.setOnClickListener(this);
		fullScreenNextPageSwitch.setOnClickListener(this);
		brightnessWakeTimeLayout.setOnClickListener(this);
		pageFlipLayout.setOnClickListener(this);
		typeFaceLayout.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The map is rebuilt on every resume, before the dialogs or the row description read it.
		brightnessWakeTimeTexts = new HashMap<String, String>();

		//音量键翻页
		boolean volume_key_enabled = AppHelper.isVolumeKeyNextPage(context);
		volumeNextPageSwitch.setChecked(volume_key_enabled);
		// The listener is attached only after setChecked, so on the first resume, restoring the
		// stored state cannot call onSwitchChanged to write it back.
		volumeNextPageSwitch.setOnToggleChangeListener(this);
		
		//点击全屏翻页
		boolean full_screen_next_page_enabled = AppHelper.isFullScreenNextPage(context);
		fullScreenNextPageSwitch.setChecked(full_screen_next_page_enabled);
		fullScreenNextPageSwitch.setOnToggleChangeListener(this);

		//屏幕关闭时间
		String brightness_wake_time = AppHelper.getBrightnessWakeTime(context);
		brightnessWakeTimeTexts.put("brightness_wake_time_two_minutes", "2分钟");
		brightnessWakeTimeTexts.put("brightness_wake_time_five_minutes", "5分钟");
		brightnessWakeTimeTexts.put("brightness_wake_time_ten_minutes", "10分钟");
		brightnessWakeTimeTexts.put("brightness_wake_time_always", "屏幕常亮");
		// The row is cleared first, so a null or unrecognised stored key shows an empty row
		// instead of stale text.
		brightnessWakeTimeDesc.setText("");
		if(brightness_wake_time != null) {
			if(brightnessWakeTimeTexts.containsKey(brightness_wake_time)) {
				brightnessWakeTimeDesc.setText(brightnessWakeTimeTexts.get(brightness_wake_time));
			}
		}
		
		//翻页动画
		String pageFlipMode = AppHelper.getPageFlipMode(context);
		// A mode that is neither curl nor slide leaves pageFlipDesc unchanged.
		if("page_flip_mode_curl".equals(pageFlipMode)) {
			pageFlipDesc.setText(getString(ResourceUtil.getStringId(context, "page_flip_curl")));
		} else if("page_flip_mode_slide".equals(pageFlipMode)) {
			pageFlipDesc.setText(getString(ResourceUtil.getStringId(context, "page_flip_slide")));
		}

		String currentTypeFace = AppHelper.getTypeFace(context);
		typeFaceDesc.setText(DrawableUtil.getTypeFaceName(currentTypeFace));
	}

	/** Flip animation: action 1 curl, 2 slide; stored, and the row shows it. */
	static class PageFlipDialogListener implements OnActionDialogListener {
		/**
		 * Keeps a reference to the activity so it can reach its context, its string resources and
		 * pageFlipDesc.
		 */
		private final BookReaderSettingActivity activity;

		PageFlipDialogListener(BookReaderSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAction(APActionDialog dialog, int actionId) {
			// Any other id is ignored. For example, id 2 stores "page_flip_mode_slide" and shows
			// the page_flip_slide string in the row.
			if (actionId == 1 || actionId == 2) {
				AppHelper.setPageFlipMode(activity.context, actionId == 1 ? "page_flip_mode_curl" : "page_flip_mode_slide");
				activity.pageFlipDesc.setText(activity.getString(ResourceUtil.getStringId(activity.context,
						actionId == 1 ? "page_flip_curl" : "page_flip_slide")));
			}
		}
	}

	/** Screen-off time: actions 3..6 are 2, 5, 10 minutes and always on; stored, and the row shows it. */
	static class WakeTimeDialogListener implements OnActionDialogListener {
		/**
		 * Index i belongs to dialog action id i + 3, in the order the actions are added in
		 * onClick.
		 */
		private static final String[] KEYS = { "brightness_wake_time_two_minutes", "brightness_wake_time_five_minutes",
				"brightness_wake_time_ten_minutes", "brightness_wake_time_always" };
		private final BookReaderSettingActivity activity;

		WakeTimeDialogListener(BookReaderSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAction(APActionDialog dialog, int actionId) {
			if (actionId >= 3 && actionId <= 6) {
				// For example, actionId 5 gives index 2, so "brightness_wake_time_ten_minutes" is
				// stored and the row shows its label from the map onResume built.
				String key = KEYS[actionId - 3];
				AppHelper.setBrightnessWakeTime(activity.context, key);
				activity.brightnessWakeTimeDesc.setText(activity.brightnessWakeTimeTexts.get(key));
			}
		}
	}
}
