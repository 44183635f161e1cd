/*
 * JSONObject subclass giving typed access to the ID and MSG_DATA keys used in IPC message bodies.
 * The setters log errors and swallow them. The getters return an empty string when the key is
 * missing or its value is not a String, so callers cannot tell an absent value from an empty one.
 */
package com.wellevik.lib.connect;

import com.wellevik.lib.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMessage extends JSONObject {

	public JsonMessage() {

	}

	public JsonMessage(final String jsonData) throws JSONException {
		super(jsonData);
	}

	public final void setId(String id) {
		try {
			put("ID", id);
		} catch (JSONException e) {
			Logger.e(getClass(), e);
		} catch (Exception e) {
			Logger.e(getClass(), e);
		}
	}

	public final String getId() {
		try {
			return (String) get("ID");
		} catch (JSONException e) {
			Logger.e(getClass(), e);
		} catch (Exception e) {
			Logger.e(getClass(), e);
		}
		return "";
	}

	public final void setMsgData(String msgData) {
		try {
			put("MSG_DATA", msgData);
		} catch (JSONException e) {
			Logger.e(getClass(), e);
		} catch (Exception e) {
			Logger.e(getClass(), e);
		}
	}

	public final String getMsgData() {
		try {
			return (String) get("MSG_DATA");
		} catch (JSONException e) {
			Logger.e(getClass(), e);
		} catch (Exception e) {
			Logger.e(getClass(), e);
		}
		return "";
	}

}
