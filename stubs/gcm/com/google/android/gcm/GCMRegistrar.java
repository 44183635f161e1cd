// Stand-in for the GCM client library (served by no registry reachable here); see README, "stubs/".
package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the old GCM client library, which no registry reachable here serves. It talks to
 * no Google server: no registration id ever arrives, so getRegistrationId gives "", and register
 * only keeps the sender ids it was asked for.
 */
public final class GCMRegistrar {

	/** The sender ids of the last register call, null before any. */
	public static volatile String[] requestedSenderIds;

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		requestedSenderIds = senderIds.clone();
	}

	public static void onDestroy(Context context) {
	}
}
