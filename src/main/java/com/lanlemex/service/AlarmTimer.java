/*
 * Runs a one-shot countdown for an activity and calls a listener once it ends. startTimer hands
 * the timer's entity to AlarmTimerService, which sets a system alarm and later broadcasts the
 * entity back. AlarmTimerReceiver matches that broadcast against timerEntity and calls
 * handleTimeExpired. After openShortTimer, a delayed Handler message races the alarm to the same
 * method. Each path clears timerEntity, so the listener fires once per start.
 */
package com.lanlemex.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

public class AlarmTimer {
	final static int MSG_TIME_EXPIRED = 10001;

	/**
	 * Static, so ids come from one counter shared by all AlarmTimer instances: the first gets
	 * 555000, the next 555001.
	 */
	private static TimerFactory timerFactory = new TimerFactory();
	private final static String TIMER_ACTION_FORMAT = "alarm_timer_spec_id%d_ts%s_td%s_action";

	Activity activity;
	AlarmTimerEntity timerEntity;
	int timerFactoryId;
	boolean openShortTimer;

	private BroadcastReceiver timerReceiver = new AlarmTimerReceiver(this);

	@SuppressLint("HandlerLeak")
	private Handler handler = new AlarmTimerHandler(this);

	public AlarmTimer(Activity activity) {
		this.activity = activity;
		timerFactoryId = timerFactory.getTimerIdAndIncrement();

		timerEntity = null;

		activity.registerReceiver(timerReceiver, new IntentFilter(
				AlarmTimerService.ACTION_TIME_EXPIRED));
		openShortTimer = false;
	}

	@SuppressLint("DefaultLocale")
	private String genTimerAction(long timeDiff) {
		// Time and delay make the action differ per start, e.g. id 555000 with a 30000 ms delay
		// yields alarm_timer_spec_id555000_ts<now>_td30000_action; receiver matching and alarm
		// identity rely on this string.
		long timestamp = System.currentTimeMillis();
		return String.format(TIMER_ACTION_FORMAT, timerFactoryId,
				Long.toString(timestamp), Long.toString(timeDiff));
	}

	/**
	 * 通知监听者并清除当前计时；activity 正在结束时只清除
	 */
	final synchronized void handleTimeExpired() {
		if (activity.isFinishing()) {
			timerEntity = null;
			return;
		}

		// Null once the timer was cancelled or handled by the other path, so a second expiry does
		// nothing.
		if (timerEntity != null) {
			if (timerEntity.listener != null) {
				timerEntity.listener.onTimeExpired();
			}
			timerEntity = null;
		}
	}

	public void cancel() {
		if (timerEntity != null) {
			Intent service = new Intent(activity, AlarmTimerService.class);
			service.setPackage(activity.getPackageName());
			service.putExtra(AlarmTimerService.EXTRA_TODO,
					AlarmTimerService.TODO_STOP_TIMER);
			service.putExtra(AlarmTimerService.EXTRA_ENTITY, timerEntity);
			activity.startService(service);

            handler.removeMessages(MSG_TIME_EXPIRED);

			timerEntity = null;
		}
	}

	public void destroy() {
		cancel();
		if (timerReceiver != null) {
			activity.unregisterReceiver(timerReceiver);
			timerReceiver = null;
		}
	}

	public void openShortTimer() {
		openShortTimer = true;
	}

	public void startTimer(long timeDiff, OnTimeExpiredListener listener) {

		String action = genTimerAction(timeDiff);
		// Replaces any current entity; an earlier alarm still scheduled no longer matches it, so
		// the receiver ignores that alarm.
		timerEntity = new AlarmTimerEntity(timerFactoryId, timeDiff, action,
				listener);

		Intent service = new Intent(activity, AlarmTimerService.class);
		service.setPackage(activity.getPackageName());
		service.putExtra(AlarmTimerService.EXTRA_TODO,
				AlarmTimerService.TODO_START_TIMER);
		service.putExtra(AlarmTimerService.EXTRA_ENTITY, timerEntity);
		activity.startService(service);

		// At most one short-timer message is pending, and it is posted only after openShortTimer;
		// timeDiff is in milliseconds.
		handler.removeMessages(MSG_TIME_EXPIRED);
		if (openShortTimer) {
			handler.sendEmptyMessageDelayed(MSG_TIME_EXPIRED, timeDiff);
		}
	}

	public static class TimerFactory {

		public static final int TIMER_FACTORY_ID_OFFSET = 555000;

		AtomicInteger counter = new AtomicInteger();

		public int getTimerIdAndIncrement() {
			return Math.abs(counter.getAndIncrement()) + TIMER_FACTORY_ID_OFFSET;
		}
	}

	public static interface OnTimeExpiredListener {
		public void onTimeExpired();
	}
}
