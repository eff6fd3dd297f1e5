package com.baidu.mobads.production;

/**
 * Stand-in for the Baidu ad SDK's global context. The stand-in holds no ad state, so there is
 * nothing to release on exit.
 */
public class BaiduXAdSDKContext {
	public static void exit() {
	}
}
