package com.drabelix.reader.internal.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

public class DownloadBooksService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private BookDownloadTask downloadTask;
	boolean destroyed;
	
	@Override
	public void onCreate() {
		super.onCreate();
		destroyed = false;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		if(downloadTask != null)
			downloadTask.cancel();
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			ArrayList downloadBooks = intent.getParcelableArrayListExtra("book_list");
			if(downloadBooks != null && downloadBooks.size() > 0){
				this.downloadTask = new BookDownloadTask(this, this, downloadBooks);
				new Thread(this.downloadTask).start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
