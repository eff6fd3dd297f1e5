/*
 * Listens for the service's expiry broadcast and forwards it to its AlarmTimer.
 */
package com.lanlemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AlarmTimerReceiver extends BroadcastReceiver {

	final AlarmTimer owner;

	AlarmTimerReceiver(AlarmTimer owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AlarmTimerService.ACTION_TIME_EXPIRED.equals(intent.getAction())) {
			AlarmTimerEntity entity = intent
					.getParcelableExtra(AlarmTimerService.EXTRA_ENTITY);
			// The broadcast entity must carry the current timer's action string, so stale alarms
			// and other timers' alarms are ignored.
			if (owner.timerEntity != null
					&& owner.timerEntity.entityEquals(entity)) {
				owner.handleTimeExpired();
			}
		}
	}
}
