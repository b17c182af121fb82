package com.obvovel.murderisland;

public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String APPLICATION_ID = "com.obvovel.murderisland";
	public final static String BUILD_TYPE = "release";
	public final static int VERSION_CODE = 1278;
	public final static String VERSION_NAME = "2.3.2";
}
