package com.drabelix.reader.internal.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Gets the media buttons (headset button, play/pause) while the reader is open and hands each
 * press on to the reader as the broadcast com.drabelix.action.mediabutton.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent pressed = new Intent("com.drabelix.action.mediabutton");
				pressed.setPackage(context.getPackageName());
				pressed.putExtra(Intent.EXTRA_KEY_EVENT, event);
				context.sendBroadcast(pressed);
			}
		}
	}
}
