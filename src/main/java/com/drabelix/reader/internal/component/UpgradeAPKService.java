/*
 * Downloads an APK from the url intent extra into a ktreader folder on external storage, shows
 * progress in a custom notification with id 10001, and then hands the file to the package
 * installer. onStartCommand ignores new starts while a download is running; otherwise it resolves
 * the target file, posts the 0% notification and starts ApkDownloadTask on a new thread. That task
 * calls downloadFile, which copies the stream and updates the notification at every five-percent
 * step. It then posts message 1 or 2 to UpgradeHandler on the main looper, which clears the
 * downloading flag, removes the notification, opens the installer or shows a toast, and stops the
 * service.
 */
package com.drabelix.reader.internal.component;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeAPKService extends Service {
	File downloadDir = null;
	File apkFile = null;
	String url = null;
	private String fileName = null;
	/**
	 * Set in onStartCommand and cleared only by UpgradeHandler, both on the main thread; while it
	 * is true, further start commands are ignored.
	 */
	boolean downloading = false;
	NotificationManager notificationManager = null;
	Notification notification = null;
	Intent serviceIntent = null;
	PendingIntent contentPendingIntent;

	static void clearDownloading(UpgradeAPKService service) {
		service.downloading = false;
	}

	/**
	 * Canonical paths resolve ".." and symlinks, and the separator is appended so that a sibling
	 * such as ktreader2/a.apk is not counted as inside ktreader; if the path cannot be resolved,
	 * the file counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the number of bytes written and throws on a 404 or any I/O failure; the caller turns
	 * any exception into the failure message.
	 */
	public final long downloadFile(String downloadUrl, File targetFile)
			throws Exception {
		long totalSize = 0L;
		URL url = null;
		HttpURLConnection urlConnection = null;
		InputStream instream = null;
		FileOutputStream outstream = null;
		try {
			url = new URL(downloadUrl);
			int count = 0;
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			// Connecting may take up to 10 s, and each read may block up to 20 s.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(20000);
			long fileSize = urlConnection.getContentLength();// 根据响应获取文件大小
			// A 404 is rejected explicitly; for other error statuses HttpURLConnection's
			// getInputStream throws an IOException.
			if (urlConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			instream = urlConnection.getInputStream();

			// Opened in overwrite mode, not append mode.
			outstream = new FileOutputStream(targetFile, false);

			byte[] buf = new byte[1024 * 4];
			int reportedPercent = 0;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((count = instream.read(buf)) > 0) {
				outstream.write(buf, 0, count);
				totalSize += count;
				// The notification is updated only when the percentage has grown by at least 5
				// since the last report: with a file size of 1,000,000, the first update comes at
				// 50,000 bytes (5%), the next at 10%, so there are about 20 updates in all.
				if ((((int) ((totalSize * 100) / fileSize)) - reportedPercent) >= 5) {
					LogUtil.i(
							"UpgradeAPKService",
							"download(" + totalSize + "," + fileSize + "):"
									+ (int) ((totalSize * 100) / fileSize));
					this.notification.contentView.setProgressBar(
							ResourceUtil.getId(this, "progressBar1"), 100,
							(int) (100 * totalSize / fileSize), false);
					this.notification.contentView.setTextViewText(
							ResourceUtil.getId(this, "textView1"),
							"进度"
									+ ((int) ((totalSize * 100) / fileSize))
									+ "%");
					notification.contentIntent = contentPendingIntent;
					notificationManager.notify(10001, notification);
					reportedPercent = (int) ((totalSize * 100) / fileSize);
				}
			}
		} finally {
			// Whatever was opened is released even when the copy fails.
			if (urlConnection != null)
				urlConnection.disconnect();
			if (instream != null)
				instream.close();
			if (outstream != null)
				outstream.close();
		}
		return totalSize;
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new UpgradeHandler(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A sticky restart delivers a null intent, which is skipped.
		if (intent != null && !downloading) {
			url = intent.getStringExtra("url");
			fileName = intent.getStringExtra("filename");
			if (TextUtils.isEmpty(fileName))
				fileName = "ktreader-up.apk";
			LogUtil.i("UpgradeAPKService", "启动下载   :" + url);
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				downloadDir = new File(
						Environment.getExternalStorageDirectory(), "ktreader");
				apkFile = new File(downloadDir, fileName);
				// A filename extra that escapes the folder, such as "../x.apk", falls back to the
				// default name.
				if (!isInsideDir(downloadDir, apkFile)) {
					fileName = "ktreader-up.apk";
					apkFile = new File(downloadDir, fileName);
				}
				// Any file left from an earlier download is removed before the new one is written.
				if (apkFile.exists())
					apkFile.delete();
				
			}
			serviceIntent = new Intent(this, UpgradeAPKService.class);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification(
					ResourceUtil.getDrawableId(this, "ic__launcher"),
					getString(ResourceUtil.getStringId(this, "app__name"))
							+ "提醒", System.currentTimeMillis());
			contentPendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(), 0);
			notification.contentView = new RemoteViews(
					getApplication().getPackageName(),
					ResourceUtil.getLayoutId(this, "layout_upgrade_apk"));
			notification.contentView.setProgressBar(
					ResourceUtil.getId(this, "progressBar1"), 100, 0, false);
			notification.contentView.setTextViewText(
					ResourceUtil.getId(this, "textView1"), "进度0%");
			notification.contentIntent = contentPendingIntent;
			
			// The same id 10001 is reused for progress updates and cancelled by UpgradeHandler.
			notificationManager.notify(10001, notification);// 发出通知
			
			new Thread(new ApkDownloadTask(this)).start();
			// Setting the flag after starting the thread is safe, because UpgradeHandler runs on
			// the main looper and cannot clear the flag before this method returns.
			downloading = true;
		}
		return START_STICKY;
	}

	/* message 1: the APK is downloaded, 2: the download failed */
	static final class UpgradeHandler extends Handler {
		private final UpgradeAPKService service;

		UpgradeHandler(UpgradeAPKService service) {
			super(Looper.getMainLooper());
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			// Both outcomes clear the flag and remove the progress notification before branching.
			clearDownloading(service);
			service.notificationManager.cancel(10001);
			if (msg.what == 1) {
				// offer the downloaded APK to the package installer
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(service.apkFile), "application/vnd.android.package-archive");
				// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(install);
			} else {
				APUtil.toast(service, "更新下载失败", Toast.LENGTH_SHORT);
			}
			// The service stops after either outcome.
			service.stopSelf();
		}
	}

	static final class ApkDownloadTask implements Runnable {
		private final UpgradeAPKService service;

		ApkDownloadTask(UpgradeAPKService service) {
			this.service = service;
		}

		@Override
		public void run() {
			try {
				// Creates the ktreader folder when it is missing.
				service.downloadDir.mkdirs();
				service.downloadFile(service.url, service.apkFile);
				service.handler.sendEmptyMessage(1);
			} catch (Exception e) {
				LogUtil.x(e);
				// Any exception, including one from an unwritable target, reports a failure as
				// message 2.
				service.handler.sendEmptyMessage(2);
			}
		}
	}
}
