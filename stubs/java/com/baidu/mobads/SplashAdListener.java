package com.baidu.mobads;

/**
 * Stand-in for the Baidu ad SDK's splash listener. The stand-in serves no ads, so the only call
 * a listener gets is the failure report.
 */
public interface SplashAdListener {
	void onAdFailed(String reason);
}
