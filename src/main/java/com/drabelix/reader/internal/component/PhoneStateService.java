/*
 * Listens for call-state changes from the moment the service is created until it is destroyed, and
 * sends each change as a broadcast to this app's package. onCreate registers the listener with
 * TelephonyManager, and onDestroy unregisters the same instance.
 */
package com.drabelix.reader.internal.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Watches the phone's call state while the app runs and broadcasts each change
 * (com.drabelix.action.phone_state_idle / _offhook / _ringing), so reading aloud can pause for a
 * call.
 */
public class PhoneStateService extends Service {
	private TelephonyManager telephonyManager;
	/**
	 * The same instance must be passed to listen in both onCreate and onDestroy, or unregistering
	 * would not stop it.
	 */
	private final PhoneStateListener listener = new CallStateListener(this);

	static final class CallStateListener extends PhoneStateListener {
		private final PhoneStateService service;

		CallStateListener(PhoneStateService service) {
			this.service = service;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			String action;
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				action = "com.drabelix.action.phone_state_ringing";
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				action = "com.drabelix.action.phone_state_offhook";
			} else {
				action = "com.drabelix.action.phone_state_idle";
			}
			Intent intent = new Intent(action);
			// setPackage limits delivery to receivers in this app's own package.
			intent.setPackage(service.getPackageName());
			service.sendBroadcast(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so other components cannot bind to it; it is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		// LISTEN_NONE on the same listener stops the callbacks before the service goes away.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
}
