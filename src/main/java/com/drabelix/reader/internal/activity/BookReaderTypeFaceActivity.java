/*
 * Shows a fixed list of typefaces: the system face plus six faces downloaded from URLs. Tapping a
 * row stores the system face or a face whose file exists, then closes the screen. For any other
 * face it queues a DownloadTask with the shared task manager, unless an unfinished task for the
 * same key already exists. The activity listens to the task manager from onCreate until onDestroy.
 * Each download callback posts a message to a Handler that refreshes the list. Each row's state is
 * worked out again at every bind from the stored face, the file on disk and the pending tasks.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.download.DownloadListener;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.download.DownloadTask;
import com.drabelix.reader.internal.util.DrawableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookReaderTypeFaceActivity extends BaseActivity implements APActionBar.OnActionBarListener, DownloadListener {
	
	private APActionBar actionBar;
	
	private ListView listView;
	
	FontListAdapter fontAdapter;
	
	private List<FontItem> fontItems;
	
	/**
	 * A Handler built with no arguments uses the looper of the thread creating the activity, so
	 * refreshes posted from download callbacks run on that thread.
	 */
	private Handler downloadHandler = new FontDownloadHandler(this);
	
	//系统字体或已下载的字体直接使用，否则在未下载时开始下载
	static void selectFont(BookReaderTypeFaceActivity activity, FontItem item) {
		// The system face is stored without any file check, which is why its item has no URL.
		if("type_face_system".equals(item.key)) {
			AppHelper.setTypeFace(activity.context, item.key);
			activity.finish();
		} else if(activity.isFontInstalled(item.key)) {
			AppHelper.setTypeFace(activity.context, item.key);
			activity.finish();
		} else if(!activity.isFontDownloading(item.key)) {
			String key = item.key;
			String url = item.url;
			String filepath = DrawableUtil.getTypeFacePath(activity.context, key);
			// The task key is the face key, which is how isFontDownloading and stateOf find this
			// task later.
			AppHolder.getInstance(activity.context).getTaskManager().addTask(new DownloadTask(activity.context, url, filepath, key));
			// The rows are refreshed at once, so the tapped row shows its download percent.
			activity.fontAdapter.notifyDataSetChanged();
		}
	}
	
	private boolean isFontInstalled(String font) {
		String filepath = DrawableUtil.getTypeFacePath(context, font);
		File fontFile = new File(filepath);
		// A directory at the font path does not count as installed.
		if(fontFile.exists() && fontFile.isFile()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Finished tasks are skipped, so true means a download of the font is still pending.
	 */
	final boolean isFontDownloading(String key) {
		List<DownloadRecord> taskList = AppHolder.getInstance(context).getTaskManager().getTasks("type_download_file");
		if(taskList != null) {
			for(int i=0; i<taskList.size(); i++) {
				// Every record of type "type_download_file" is cast to DownloadTask.
				DownloadTask task = (DownloadTask) taskList.get(i);
				if(task.isFinished()) {
					continue;
				}
				if(key != null && key.equals(task.key)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onDownloadProgress(DownloadRecord downloadRecord, Object obj) {
		// The row of the downloading font shows its percent.
		if(!isFinishing() && "type_download_file".equals(downloadRecord.getType())) {
			// Progress posts message 2 with no delay, so each progress callback triggers one more
			// list refresh.
			downloadHandler.sendEmptyMessage(2);
		}
	}

	@Override
	public final void onDownloadChanged(DownloadRecord downloadRecord) {
		if(!isFinishing()) {
			if("type_download_file".equals(downloadRecord.getType())) {
				DownloadTask task = (DownloadTask) downloadRecord;
				// Status 0 posts message 0, and any other status posts message 1, which the
				// handler shows as a failure toast. Both are delayed by 500 ms.
				if(task.status == 0) {
					downloadHandler.sendEmptyMessageDelayed(0, 500);
				} else {
					downloadHandler.sendEmptyMessageDelayed(1, 500);
				}
			}
		}
	}
	
	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}
	
	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_reader_type_face"));
		
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("字体");
		actionBar.setOnActionBarListener(this);
		
		listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));
		
		fontItems = new ArrayList<FontItem>();
		
		// The system entry has a null URL. selectFont handles this key before it ever reads a URL.
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_system"), "type_face_system", null));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_huakangshaonv"), "type_face_huakangshaonv", "http://res.fontstore.example/download/font/dfpshaonvw5-gb.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_xingkai"), "type_face_xingkai", "http://res.fontstore.example/download/font/xingkai.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_kaiti"), "type_face_kaiti", "http://res.fontstore.example/download/font/kaiti.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_stkaiti"), "type_face_stkaiti", "http://res.fontstore.example/download/font/stkaiti.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_hyxiyuanj"), "type_face_hyxiyuanj", "http://res.fontstore.example/download/font/hyxiyuanj.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_tianshi"), "type_face_tianshi", "http://res.fontstore.example/download/font/tianshi-sunold.ttf"));
		
		fontAdapter = new FontListAdapter(this, fontItems);
		listView.setAdapter(fontAdapter);
		// No item click listener is set on the ListView, because taps come from the per-row
		// listeners that getView sets.
		listView.setOnItemClickListener(null);
		
		// This registration is paired with removeListener in onDestroy.
		AppHolder.getInstance(context).getTaskManager().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		try {
			// Any exception from unregistering is swallowed, so super.onDestroy still runs.
			AppHolder.getInstance(context).getTaskManager().removeListener(this);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}

	static class FontItem {
		String name;
		String key;
		String url;

		FontItem(String name, String key, String url) {
			this.name = name;
			this.key = key;
			this.url = url;
		}
	}

	/**
	 * Rows of the faces: the one in use, a downloaded one, the percent of one downloading, or one
	 * to download. A tap picks the face (selectFont).
	 */
	static class FontListAdapter extends BaseAdapter {
		private final BookReaderTypeFaceActivity activity;
		private final List<FontItem> items;

		FontListAdapter(BookReaderTypeFaceActivity activity, List<FontItem> items) {
			this.activity = activity;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public FontItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						ResourceUtil.getLayoutId(activity, "item_list_font"), parent, false);
			}
			// Each bind sets a new click listener, so a recycled row always selects the item it
			// currently shows.
			final FontItem item = items.get(position);
			((TextView) convertView.findViewById(ResourceUtil.getId(activity, "text_name"))).setText(item.name);
			((TextView) convertView.findViewById(ResourceUtil.getId(activity, "text_state"))).setText(stateOf(item));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectFont(activity, item);
				}
			});
			return convertView;
		}

		/**
		 * The checks run in priority order. The face in use wins, so a downloaded face in use
		 * shows "使用中". The system face otherwise shows nothing. Next come installed, then the
		 * percent of an unfinished task, and last the download label.
		 */
		private String stateOf(FontItem item) {
			if (item.key.equals(AppHelper.getTypeFace(activity))) {
				return "使用中";
			}
			if ("type_face_system".equals(item.key)) {
				return "";
			}
			if (activity.isFontInstalled(item.key)) {
				return "已下载";
			}
			List<DownloadRecord> tasks = AppHolder.getInstance(activity).getTaskManager().getTasks("type_download_file");
			// The first unfinished task with this key supplies the percent. Finished tasks are
			// ignored, just as in isFontDownloading.
			for (DownloadRecord record : tasks) {
				DownloadTask task = (DownloadTask) record;
				if (!task.isFinished() && item.key.equals(task.key)) {
					return "下载中 " + task.percent + "%";
				}
			}
			return "下载";
		}
	}

	/** 0: a download finished, 1: it failed, 2: progress; each refreshes the rows. */
	static class FontDownloadHandler extends Handler {
		private final BookReaderTypeFaceActivity activity;

		FontDownloadHandler(BookReaderTypeFaceActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Delayed messages can arrive after finish, so they are dropped once the activity is
			// finishing.
			if (activity.isFinishing()) {
				return;
			}
			// Only message 1 shows a toast, and every message that gets past the finishing check
			// refreshes the rows.
			if (msg.what == 1) {
				APUtil.toast(activity, "字体下载失败", Toast.LENGTH_SHORT);
			}
			activity.fontAdapter.notifyDataSetChanged();
		}
	}
}
