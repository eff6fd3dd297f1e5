package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the iFlytek speech SDK's entry point. It keeps the one utility the app creates at
 * start; speech itself is done by the stand-in {@link SpeechSynthesizer}.
 */
public class SpeechUtility {
	private static SpeechUtility utility;

	private SpeechUtility() {
	}

	/** params has the form "appid=..."; the stand-in needs no account, so it is not read. */
	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (utility == null) utility = new SpeechUtility();
		return utility;
	}

	public static synchronized SpeechUtility getUtility() {
		return utility;
	}

	/** The stand-in has no engine settings screen to open, so it answers false. */
	public boolean openEngineSettings(String engine) {
		return false;
	}
}
