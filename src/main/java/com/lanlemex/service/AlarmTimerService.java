/*
 * Schedules and cancels timer alarms with AlarmManager and turns a fired alarm into a
 * package-local broadcast. Each command arrives through startService, with EXTRA_TODO naming the
 * step. A start builds a PendingIntent aimed back at this service with the expiry step and the
 * entity as a URI. A stop rebuilds a matching PendingIntent to cancel it. The expiry step parses
 * the URI and broadcasts the entity.
 */
package com.lanlemex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

public class AlarmTimerService extends Service {

	public static final String ACTION_FILTER = "com.todo.action.alarmtimerservice";
	public static final String ACTION_TIME_EXPIRED = "action_time_expired_for_alarmtimerservice";

	public static final String EXTRA_TODO = "todo";
	public static final String EXTRA_ENTITY = "entity";
	public static final String EXTRA_ENTITY_URI = "entity_uri";
	public static final String EXTRA_ACTION = "action";

	public static final String TODO_START_TIMER = "todo_start_timer";
	public static final String TODO_STOP_TIMER = "todo_stop_timer";
	public static final String TODO_TIMER_EXPIRED = "todo_timer_expired";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void handleTimerExpired(Intent intent) {
		Log.i("tag", "dev handleTimerExpired");
		
		AlarmTimerEntity entity = null;
		
		// The entity arrives as a URI string here, not a Parcelable, because startTimer stores it
		// that way in the alarm's intent.
		String entityUri = intent.getStringExtra(EXTRA_ENTITY_URI);
		if(entityUri != null){
			try {
				entity = AlarmTimerEntity.fromUri(Uri.parse(entityUri));
			} catch (Exception e) {
			}
		}

		if (entity != null) {
			Intent expired = new Intent(ACTION_TIME_EXPIRED);
			expired.setPackage(getPackageName());
			expired.putExtra(EXTRA_ENTITY, entity);
			sendBroadcast(expired);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			String todo = intent.getStringExtra(EXTRA_TODO);
			if (TODO_START_TIMER.equals(todo)) {
				startTimer(intent);
			} else if (TODO_STOP_TIMER.equals(todo)) {
				stopTimer(intent);
			} else if (TODO_TIMER_EXPIRED.equals(todo)) {
				handleTimerExpired(intent);
			}
		} catch (Exception e) {
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	protected void startTimer(Intent intent) {
		AlarmTimerEntity entity = intent
				.getParcelableExtra(AlarmTimerService.EXTRA_ENTITY);
		if (entity != null) {

			Intent service = new Intent(this, AlarmTimerService.class);
			service.setPackage(getPackageName());
			// The per-timer action keeps different timers' alarms apart, since intent matching
			// compares the action but not extras.
			service.setAction(entity.timerAction);
			service.putExtra(EXTRA_TODO, TODO_TIMER_EXPIRED);
			service.putExtra(EXTRA_ENTITY_URI, entity.toUri());

			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
			// instead of creating another.
			PendingIntent contentIntent = PendingIntent.getService(this,
					entity.id, service, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Wall-clock wake-up alarm: a timeMillis of 30000 fires 30 s after this call.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ entity.timeMillis, contentIntent);

		}
	}

	protected void stopTimer(Intent intent) {
		AlarmTimerEntity entity = intent
				.getParcelableExtra(AlarmTimerService.EXTRA_ENTITY);
		if (entity != null) {
			// Same component, package, action and request code as in startTimer, so this matches
			// the scheduled PendingIntent even without its extras.
			Intent service = new Intent(this, AlarmTimerService.class);
			service.setPackage(getPackageName());
			service.setAction(entity.timerAction);

			PendingIntent contentIntent = PendingIntent.getService(this,
					entity.id, service, 0);

			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(contentIntent);
		}
	}
	
}
