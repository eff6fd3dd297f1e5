/*
 * On app start, sets the shared library's debug flag, installs its uncaught-exception handling,
 * and starts the speech SDK with the app id from resources.
 */
package com.drabelix.reader.internal.activity;

import android.app.Application;

import com.lanlemex.util.APConfig;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.iflytek.cloud.SpeechUtility;
import com.drabelix.reader.internal.DebugFlags;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		APConfig.DEBUG = DebugFlags.isDebug;
		APUtil.catchUncaughtException();
		SpeechUtility.createUtility(this, "appid" + "=" + getString(ResourceUtil.getStringId(this, "app_id_xunfei")));
	}
}
