/*
 * Static settings read across the library, such as the keep-alive time that RequestManager
 * reports.
 */
package com.wellevik.lib.common;

public final class Config {

	public static String versionName;

	/**
	 * 연결주기 유지시간
	 */
	public final static Short keepAliveTime = (short) 2940;

	public static boolean isPushClientApp = true;

}
