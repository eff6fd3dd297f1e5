/*
 * One Robolectric test checking that the phone state service rebroadcasts call state changes as
 * app-level actions. It collects received actions through a receiver registered on the service,
 * switches the shadow telephony state through ringing, off-hook and idle, and then idles the main
 * looper so the broadcasts are delivered.
 */
package com.drabelix.reader.internal.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateServiceTest {

    @Test
    public void callStateChangesAreBroadcast() {
        PhoneStateService service = Robolectric.buildService(PhoneStateService.class).create().get();
        final List<String> actions = new ArrayList<String>();
        // The filter covers all three actions the service is expected to send, so one receiver
        // records the whole sequence.
        IntentFilter filter = new IntentFilter("com.drabelix.action.phone_state_ringing");
        filter.addAction("com.drabelix.action.phone_state_offhook");
        filter.addAction("com.drabelix.action.phone_state_idle");
        service.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // The state changes go through the shadow `TelephonyManager` so the listener the service
        // registered at creation is invoked.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the last action and the presence of the other two are asserted, so extra or
        // repeated broadcasts do not fail the test; the message prints the full list if the
        // assertion fails.
        assertEquals(actions.toString(), "com.drabelix.action.phone_state_idle", actions.get(actions.size() - 1));
        assertTrue(actions.contains("com.drabelix.action.phone_state_ringing"));
        assertTrue(actions.contains("com.drabelix.action.phone_state_offhook"));
    }
}
