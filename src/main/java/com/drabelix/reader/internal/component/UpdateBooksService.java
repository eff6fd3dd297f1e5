/*
 * Keeps a sticky service running that checks the clock once a minute and, in the hour the schedule
 * names, fetches new-chapter info for the shelf. onCreate starts a daemon polling thread that
 * calls checkSchedule. This check reads the is_run flag from the pref_local preferences and, if it
 * is not yet set, posts message 2 to UpdateHandler on the main looper. The handler sets the
 * running flag through AppHelper and starts BookUpdateThread. That thread asks the server about
 * the shelf's books, marks updated books with hasnew, and posts one notification listing their
 * titles. Repeated runs within the hour are skipped only if AppHelper.setUpdateRunning stores the
 * same is_run flag that checkSchedule reads.
 */
package com.drabelix.reader.internal.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;
import com.drabelix.reader.internal.json.request.UpdateBooksRequest;
import com.drabelix.reader.internal.json.response.UpdateBooksResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateBooksService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * UpdateHandler binds to the main looper, so startUpdate runs on the main thread even though
	 * the polling thread posts the message.
	 */
	Handler handler = new UpdateHandler(this);

	/**
	 * Set in onDestroy; the polling loop checks it before each check, so polling ends within about
	 * a minute of destruction.
	 */
	boolean destroyed;

	// Triggers the update at 21 o'clock and clears the running flag outside that hour.
	static void checkSchedule(UpdateBooksService service) {
		boolean running = true;
		Date date = new Date();
		// Only the value 1 counts as running; a missing key reads as 0.
		if (service.getSharedPreferences("pref_local", Context.MODE_PRIVATE).getInt("is_run", 0) != 1) {
			running = false;
		}
		// For example, at 21:05 with the flag at 0, message 2 is posted; at 22:00 with the flag at
		// 1, the flag is cleared so the next day's 21 o'clock hour can trigger again. getHours
		// uses local time.
		if (date.getHours() == 21 && !running) {
			service.handler.sendEmptyMessage(2);
		}
		if (running && date.getHours() != 21) {
			AppHelper.setUpdateRunning(service, false);
		}
	}

	static void startUpdate(UpdateBooksService service) {
		// The flag is set before the thread starts, so the next minute's check in the same hour
		// finds it set.
		AppHelper.setUpdateRunning(service, true);
		new BookUpdateThread(service).start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The poller starts once per service instance, so repeated startService calls do not add
		// pollers.
		new UpdateCheckThread(this).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.destroyed = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets the system recreate the service after it is killed, and the new
		// onCreate starts a fresh poller.
		return START_STICKY;
	}

	/* message 2 starts the update check */
	static final class UpdateHandler extends Handler {
		private final UpdateBooksService service;

		UpdateHandler(UpdateBooksService service) {
			super(Looper.getMainLooper());
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				startUpdate(service);
			}
		}
	}

	/* looks at the clock once a minute while the service runs */
	static final class UpdateCheckThread extends Thread {
		private final UpdateBooksService service;

		UpdateCheckThread(UpdateBooksService service) {
			this.service = service;
			// As a daemon thread it does not keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!service.destroyed) {
				checkSchedule(service);
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					// An interrupt ends polling for good.
					return;
				}
			}
		}
	}

	/**
	 * Sends the shelf's server books to updatebooks, marks each book the server reports with new
	 * chapters, and posts a notification that opens the shelf.
	 */
	static final class BookUpdateThread extends Thread {
		private final UpdateBooksService service;

		BookUpdateThread(UpdateBooksService service) {
			this.service = service;
		}

		@Override
		public void run() {
			try {
				BookCatalogCache cache = BookCatalogCache.getInstance(service);
				List<BookUpdateInfo> infos = new ArrayList<BookUpdateInfo>();
				for (ShelfBook book : cache.getShelfBooks()) {
					// Only books that are neither native nor on a foreign server are sent; with
					// none, no request is made.
					if (!book.getIsnative() && !book.isForeignServer()) {
						BookUpdateInfo info = new BookUpdateInfo();
						info.setBookid(book.getBookid());
						info.setBookname(book.getTitle());
						infos.add(info);
					}
				}
				if (infos.isEmpty()) return;
				UpdateBooksRequest request = new UpdateBooksRequest(service);
				request.setBooksinfo(infos);
				UpdateBooksResponse response = request.performRequest(UpdateBooksResponse.class);
				// Nothing is marked when the response is null, ret is not "0" or the list is
				// missing.
				if (response == null || !"0".equals(response.getRet()) || response.getBooksinfo() == null) return;
				List<String> titles = new ArrayList<String>();
				for (BookUpdateInfo info : response.getBooksinfo()) {
					// Counts that are empty or "0", and book ids no longer on the shelf, are
					// skipped; a count of "3" for a shelf book sets hasnew to "1" and adds its
					// title.
					if (!TextUtils.isEmpty(info.getCount()) && !"0".equals(info.getCount())
							&& cache.containsBook(info.getBookid())) {
						cache.updateField(info.getBookid(), "hasnew", "1");
						titles.add(cache.getShelfBook(info.getBookid()).getTitle());
					}
				}
				if (!titles.isEmpty()) {
					notifyUpdates(service, titles);
				}
			} catch (Exception e) {
				// Any failure is only logged; the running flag stays set until the hour passes.
				LogUtil.x(e);
			}
		}
	}

	/**
	 * Titles are joined with "、" into one line, for example "A、B 有新章节". Reusing id 10002 replaces
	 * any earlier update notification, FLAG_UPDATE_CURRENT refreshes the pending intent's extras,
	 * and the notification cancels itself when tapped.
	 */
	static void notifyUpdates(UpdateBooksService service, List<String> titles) {
		Intent intent = new Intent(service, TabHostActivity.class);
		intent.putExtra("todo", "todo_start_bookshelf");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(service)
				.setSmallIcon(ResourceUtil.getDrawableId(service, "ic__launcher"))
				.setContentTitle("书架有更新")
				.setContentText(TextUtils.join("、", titles) + " 有新章节")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.getNotification();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(10002, notification);
	}
}
