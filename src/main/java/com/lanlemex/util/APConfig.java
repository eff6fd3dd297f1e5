package com.lanlemex.util;

import android.content.Context;

public class APConfig {

	public static final String LOG_PATH = "log";
	public static final String TAG = "Config";
	
	public static String PROJECT_NAME = "ktreader";
	public static boolean DEBUG = false;
		
	public static void config(Context context){
	    String pkgName = context.getPackageName();
	    // "com.lanlemex.reader" gives "reader"; with no dot the whole name is kept. Until this is
	    // called, the default stays.
	    PROJECT_NAME = pkgName.substring(pkgName.lastIndexOf('.') + 1);
	}
}
