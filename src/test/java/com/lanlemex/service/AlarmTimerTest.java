/*
 * Follows an AlarmTimer through AlarmTimerService. startTimer starts the service, the service
 * schedules a wake-up alarm, and the alarm's intent delivered back to the service fires the
 * listener. Each service start is built by hand from the intent the previous step left behind. The
 * main looper is idled after each delivery so the expiry callback can run.
 */
package com.lanlemex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimerTest {

	@Test
	public void theAlarmThroughTheServiceReportsExpiryOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener count its calls.
		final int[] expired = { 0 };
		AlarmTimer timer = new AlarmTimer(activity);
		long before = System.currentTimeMillis();
		timer.startTimer(3000, new AlarmTimer.OnTimeExpiredListener() {
			@Override
			public void onTimeExpired() {
				expired[0]++;
			}
		});

		Intent start = shadowOf(activity).getNextStartedService();
		// Delivers the start intent to the service, which schedules the alarm 3000 ms ahead.
		Robolectric.buildService(AlarmTimerService.class, start).create().startCommand(0, 1);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger time is wall-clock based and falls at least 3000 ms after the time read just
		// before startTimer.
		assertTrue(alarm.triggerAtTime >= before + 3000);
		assertEquals(0, expired[0]);

		// the alarm goes off: the system starts the service with the alarm's intent
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Delivering the alarm's saved intent stands for the system starting the service when the
		// alarm goes off.
		Robolectric.buildService(AlarmTimerService.class, fired).create().startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, expired[0]);

		// the same broadcast again finds no running timer
		Robolectric.buildService(AlarmTimerService.class, fired).create().startCommand(0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, expired[0]);
		timer.destroy();
	}
}
