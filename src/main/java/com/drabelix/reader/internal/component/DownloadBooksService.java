package com.drabelix.reader.internal.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.download.DownloadStore;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.task.DownloadBookTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;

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

	/**
	 * Takes up the given books' downloads one after the other until cancelled, then stops the
	 * service: a book whose download record in the registry is missing or unfinished is downloaded
	 * by a new DownloadBookTask, which replaces the record.
	 */
	static final class BookDownloadTask implements Runnable {
		private final Context context;
		private final DownloadBooksService service;
		private final ArrayList<ShelfBook> books;
		private volatile boolean cancelled;
		private volatile DownloadBookTask current;

		BookDownloadTask(Context context, DownloadBooksService service, ArrayList<ShelfBook> books) {
			this.context = context;
			this.service = service;
			this.books = books;
		}

		void cancel() {
			cancelled = true;
			DownloadBookTask task = current;
			if (task != null) {
				task.cancel();
			}
		}

		@Override
		public void run() {
			DownloadStore store = AppHolder.getInstance(context).getTaskManager();
			for (ShelfBook book : books) {
				if (cancelled || service.destroyed) return;
				DownloadBookTask record = null;
				for (DownloadBookTask r : store.<DownloadBookTask>getTasks(DownloadBookTask.TYPE)) {
					if (r.bookId.equals(book.getBookid())) record = r;
				}
				if (record == null || !record.isFinished()) {
					// A record read back from the registry has no context, so a new task takes its
					// place and runs on this thread.
					current = new DownloadBookTask(context, book);
					store.submitTask(current, new Executor() {
						@Override
						public void execute(Runnable task) {
							task.run();
						}
					});
				}
			}
			service.stopSelf();
		}
	}
}
