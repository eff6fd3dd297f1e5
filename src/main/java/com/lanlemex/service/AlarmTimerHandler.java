/*
 * Delivers the delayed short-timer message to its AlarmTimer's handleTimeExpired; other message
 * codes are ignored.
 */
package com.lanlemex.service;

import android.os.Handler;
import android.os.Message;

class AlarmTimerHandler extends Handler {

	private final AlarmTimer owner;
	
	AlarmTimerHandler(AlarmTimer owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case AlarmTimer.MSG_TIME_EXPIRED:
			owner.handleTimeExpired();
			break;

		default:
			break;
		}
	}
}
