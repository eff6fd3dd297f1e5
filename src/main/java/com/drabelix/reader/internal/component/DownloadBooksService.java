package com.drabelix.reader.internal.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.download.BookDownloadRecord;
import com.drabelix.reader.internal.download.DownloadStore;
import com.drabelix.reader.internal.entity.ShelfBook;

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

	/**
	 * Takes up the given books' downloads one after the other until cancelled, then stops the
	 * service: each book's record in the download registry (added when missing) is run when the
	 * record is itself the runnable book download.
	 */
	static final class BookDownloadTask implements Runnable {
		private final Context context;
		private final DownloadBooksService service;
		private final ArrayList<ShelfBook> books;
		private volatile boolean cancelled;

		BookDownloadTask(Context context, DownloadBooksService service, ArrayList<ShelfBook> books) {
			this.context = context;
			this.service = service;
			this.books = books;
		}

		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			DownloadStore store = AppHolder.getInstance(context).getTaskManager();
			for (ShelfBook book : books) {
				if (cancelled || service.destroyed) return;
				BookDownloadRecord record = null;
				for (BookDownloadRecord r : store.<BookDownloadRecord>getTasks(BookDownloadRecord.TYPE)) {
					if (r.bookId.equals(book.getBookid())) record = r;
				}
				if (record == null) {
					record = new BookDownloadRecord(book);
					store.addTask(record);
				}
				if (!record.isFinished() && record instanceof Runnable) {
					((Runnable) record).run();
				}
			}
			service.stopSelf();
		}
	}
}
