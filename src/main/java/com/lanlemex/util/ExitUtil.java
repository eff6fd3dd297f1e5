/*
 * Implements press-back-twice-to-exit: the first exit() call shows a hint and arms a two-second
 * reset, and a second call within that window returns false to tell the caller to exit.
 */
package com.lanlemex.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ExitUtil {

    private static final int TIME_INTERVAL_MS = 2 * 1000;

    private static ExitUtil sInstance;
    Context context;
    /**
     * Bound to the looper of the thread that first creates the instance; its delayed message
     * clears canExit after TIME_INTERVAL_MS.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            canExit = false;
        }

    };
    // 是否退出
    boolean canExit = false;

    private ExitUtil() {
    }

    private void attach(Activity activity) {
        this.context = activity.getApplicationContext();
        canExit = false;
    }

    /**
     * Keeps one shared instance; each call rebinds the application context and resets the pending
     * state.
     */
    public static ExitUtil fromContext(Activity activity) {
        if (sInstance == null) {
            sInstance = new ExitUtil();
        }
        sInstance.attach(activity);
        return sInstance;
    }

    public boolean exit() {
        if (canExit == false) {
            // 设置为true
            canExit = true;
            Toast.makeText(context, context.getString(ResourceUtil.getStringId(context, "hint_exit")), Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(0, TIME_INTERVAL_MS);
            return true;
        } else {
            // Cancels the pending reset, so canExit stays true.
            handler.removeMessages(0);
            return false;
        }
    }
}
