/*
 * Whenever this receiver gets a broadcast, it logs the event and starts UpdateBooksService, but
 * only when AppHelper reports that auto-update is enabled.
 */
package com.drabelix.reader.internal.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.AppHelper;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d("BootReceiver", "BootReceiver complete");
		if(AppHelper.isAutoUpdateEnabled(context)){
		Intent serviceIntent = new Intent(context, UpdateBooksService.class);
		serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(serviceIntent);}
	}

}
