package com.wellevik.lib.connect;

/**
 * Told of the push connection's state; held by ConnectionManager.
 */
public interface ConnectionEventListener {
	void onStopped();

	void updateInfo(String key, String data);
}
