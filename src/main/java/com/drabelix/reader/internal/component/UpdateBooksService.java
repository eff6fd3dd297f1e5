package com.drabelix.reader.internal.component;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.drabelix.reader.internal.AppHelper;

import java.util.Date;

public class UpdateBooksService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	Handler handler = new UpdateHandler(this);

	boolean destroyed;

	// Triggers the update at 21 o'clock and clears the running flag outside that hour.
	static void checkSchedule(UpdateBooksService service) {
		boolean running = true;
		Date date = new Date();
		if (service.getSharedPreferences("pref_local", 0).getInt("is_run", 0) != 1) {
			running = false;
		}
		if (date.getHours() == 21 && !running) {
			service.handler.sendEmptyMessage(2);
		}
		if (running && date.getHours() != 21) {
			AppHelper.setUpdateRunning(service, false);
		}
	}

	static void startUpdate(UpdateBooksService service) {
		AppHelper.setUpdateRunning(service, true);
		new BookUpdateThread(service).start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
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
		return START_STICKY;
	}
}
