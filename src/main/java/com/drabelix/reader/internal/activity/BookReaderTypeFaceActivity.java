package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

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

/**
 * Font picker. The system font or a font whose file already exists is applied at once and the
 * screen closes. Otherwise the font file is queued for download.
 */
public class BookReaderTypeFaceActivity extends BaseActivity implements APActionBar.OnActionBarListener, DownloadListener {
	
	private APActionBar actionBar;
	
	private ListView listView;
	
	FontListAdapter fontAdapter;
	
	private List<FontItem> fontItems;
	
	private Handler downloadHandler = new FontDownloadHandler(this);
	
	//系统字体或已下载的字体直接使用，否则在未下载时开始下载
	static void selectFont(BookReaderTypeFaceActivity activity, FontItem item) {
		// Checked first because the system font has no file under getTypeFacePath.
		if("type_face_system".equals(item.key)) {
			AppHelper.setTypeFace(activity.context, item.key);
			activity.finish();
		} else if(activity.isFontInstalled(item.key)) {
			AppHelper.setTypeFace(activity.context, item.key);
			activity.finish();
		} else if(!activity.isFontDownloaded(item.key)) {
			String key = item.key;
			String url = item.url;
			String filepath = DrawableUtil.getTypeFacePath(activity.context, key);
			AppHolder.getInstance(activity.context).getTaskManager().addTask(new DownloadTask(activity.context, url, filepath, key));
			activity.fontAdapter.notifyDataSetChanged();
		}
	}
	
	private boolean isFontInstalled(String font) {
		String filepath = DrawableUtil.getTypeFacePath(context, font);
		File fontile = new File(filepath);
		// A directory at the font path does not count as installed.
		if(fontile.exists() && fontile.isFile()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The argument is compared with task.key, and selectFont passes the font key. Finished tasks
	 * are skipped, so true means a download is still pending.
	 */
	final boolean isFontDownloaded(String url) {
		List<DownloadRecord> taskList = AppHolder.getInstance(context).getTaskManager().getTasks("type_download_file");
		if(taskList != null) {
			for(int i=0; i<taskList.size(); i++) {
				// Assumes every record of type "type_download_file" is a DownloadTask.
				DownloadTask task = (DownloadTask) taskList.get(i);
				if(task.isFinished()) {
					continue;
				}
				if(url != null && url.equals(task.key)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onDownloadUpdate(DownloadRecord downloadRecord, Object obj) {
		
	}

	@Override
	public final void onDownloadChanged(DownloadRecord downloadRecord) {
		// Events are ignored once the activity is finishing. Status 0 posts message 0 and any
		// other status posts message 1, both after 500 ms.
		if(!isFinishing()) {
			if("type_download_file".equals(downloadRecord.getType())) {
				DownloadTask task = (DownloadTask) downloadRecord;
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
		
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_system"), "type_face_system", null));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_huakangshaonv"), "type_face_huakangshaonv", "http://res.fontstore.example/download/font/dfpshaonvw5-gb.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_xingkai"), "type_face_xingkai", "http://res.fontstore.example/download/font/xingkai.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_kaiti"), "type_face_kaiti", "http://res.fontstore.example/download/font/kaiti.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_stkaiti"), "type_face_stkaiti", "http://res.fontstore.example/download/font/stkaiti.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_hyxiyuanj"), "type_face_hyxiyuanj", "http://res.fontstore.example/download/font/hyxiyuanj.ttf"));
		fontItems.add(new FontItem(DrawableUtil.getTypeFaceName("type_face_tianshi"), "type_face_tianshi", "http://res.fontstore.example/download/font/tianshi-sunold.ttf"));
		
		fontAdapter = new FontListAdapter(this, fontItems);
		listView.setAdapter(fontAdapter);
		listView.setOnItemClickListener(null);
		
		// Registered here and removed in onDestroy, so the download manager stops calling back
		// after this screen is destroyed.
		AppHolder.getInstance(context).getTaskManager().registerListener(this);
	}
	
	@Override
	public void onDestroy() {
		// Any failure to unregister is swallowed so super.onDestroy still runs.
		try {
			AppHolder.getInstance(context).getTaskManager().unregisterListener(this);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
}
