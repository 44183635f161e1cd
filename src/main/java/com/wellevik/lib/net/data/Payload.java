/*
 * Holds a frame payload as key-value text pairs separated by ';' and converts between that map and
 * raw bytes. The parsing constructors decode the bytes to a string and split it into the map; the
 * adaptive form uses '=' between key and value instead of ':'. put followed by generateRawBytes
 * goes the other way. getBytes builds the bytes only when none are held, so a put made after that
 * is not reflected until generateRawBytes or setBytes is called. AuthInfo separately derives a
 * user id and auth type from device identifiers.
 */
package com.wellevik.lib.net.data;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.wellevik.lib.net.data.PushData.PushValidity;
import com.wellevik.lib.util.Utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Payload {

	private static final String ITEM_DIV = ";";
	private static final String KEY_VALUE_DIV = ":";
	private static final String KEY_VALUE_DIV_ADAPTIVE = "=";

	private static final String QUOTE = "\"";

	public static final String KEY_NET_TYPE = "Net-Type";
	public static final String KEY_USER_ID = "User-ID";
	public static final String KEY_AUTH_TYPE = "Auth-Type";
	public static final String KEY_REGI_COUNT = "Regi-Count";

	public static final String KEY_OS = "OS";
	public static final String KEY_OS_VER = "OS-Ver";
	public static final String KEY_MODEL = "Model";
	public static final String KEY_KAM = "Kam";
	public static final String KEY_PUSH_CLIENT_ID = "Push Client-ID";
	public static final String KEY_PUSH_CLIENT_VER = "Push Client-Ver";
	public static final String KEY_AUTHORIZATION = "Authorization";
	public static final String KEY_WWW_AUTHENTICATE = "WWW-Authenticate";
	public static final String KEY_KEEP_ALIVE_INTERVAL = "Keep-Alive-Interval";
	public static final String KEY_PUSH_CLIENT_UPDATE = "PushClientUpdate";
	public static final String KEY_PUSH_CLIENT_LAST_VER = "PushClientLastVer";
	public static final String KEY_GCM_TOKEN = "GCM_RegiID";
	public static final String KEY_GCM_AUTHKEY = "GCM_ApiKey";
	public static final String KEY_IS_DEVICEIDLE = "isDeviceIdle";
	public static final String KEY_ISDOZEPERMIT = "IsDozePermit";
	public static final String KEY_IS_PMODE = "isPmode";
	public static final String KEY_USER_MANAGER_ID = "UserManagerID";

	public static final String AUTH_DIGEST_ALGORITHM = "Digest algorithm";
	public static final String AUTH_USERNAME = "username";
	public static final String AUTH_REALM = "realm";
	public static final String AUTH_NONCE = "nonce";
	public static final String AUTH_URI = "uri";
	public static final String AUTH_RESPONSE = "response";

	public static final String OS_ANDROID = "android";

	public interface NetType {
		public static final String TYPE_3G = "3G";
		public static final String TYPE_3G_OB = "3G-OB";
		public static final String TYPE_WIFI = "WiFi";
	}

	public static final String Auth_VALUE_URI = "sip:tta.or.kr";

	/**
	 * ConcurrentHashMap rejects null keys and values, which is why put and get guard them; its
	 * iteration order is not insertion order.
	 */
	private Map<String, String> mPayload = new ConcurrentHashMap<>();
	private byte[] mRawPayload;
	public String mPayloadString;

	public Payload() {

	}

	public Payload(byte[] rawPayload) {
		this.mRawPayload = rawPayload;
		// new String(byte[]) decodes with the platform default charset.
		mPayloadString = new String(mRawPayload);
		Utils.parseString(mPayloadString, mPayload, ITEM_DIV,
				KEY_VALUE_DIV, QUOTE);
	}

	public Payload(byte[] rawPayload, boolean isAdaptive) {
		this.mRawPayload = rawPayload;
		mPayloadString = new String(mRawPayload);
		String div = KEY_VALUE_DIV;
		if (isAdaptive) {
			div = KEY_VALUE_DIV_ADAPTIVE;
		}
		Utils.parseString(mPayloadString, mPayload, ITEM_DIV,
				div, QUOTE);
	}

	public void put(String key, String value) {
		// A null value is stored as an empty string, because the map would throw on null.
		if (value == null) value = "";
		mPayload.put(key, value);
	}

	public String get(String key) {
		// A null key yields an empty string instead of an exception, while a key that is absent
		// still yields null.
		if (key == null) return "";
		return mPayload.get(key);
	}

	public byte[] generateRawBytes() {
		StringBuilder sb = new StringBuilder();
		Set<String> keys = mPayload.keySet();
		// Pairs are written in map iteration order, which may differ from the order of the puts.
		for (String key : keys) {
			String value = mPayload.get(key);
			if (KEY_AUTHORIZATION.equals(key)) {
				// The Authorization value is passed with no quote, while every other value is
				// quoted.
				Utils.putKeyValuePair(sb, key, KEY_VALUE_DIV, null, value, ITEM_DIV);
			} else {
				Utils.putKeyValuePair(sb, key, KEY_VALUE_DIV, QUOTE, value, ITEM_DIV);
			}
		}

		mPayloadString = sb.toString();
		mRawPayload = Utils.getBytes(mPayloadString);
		return mRawPayload;
	}

	@Override
	public String toString() {
		if (mPayloadString == null) return "null";
		// For example, "a:1;b:2;" is shown as "a:1;" and "b:2;" on separate lines.
		return mPayloadString.replaceAll(ITEM_DIV, ITEM_DIV + '\n');
	}

	public void setBytes(byte[] rawPayload) {
		this.mRawPayload = rawPayload;
	}

	public byte[] getBytes() {
		// Bytes are generated lazily from the map on first use and then reused.
		if (mRawPayload == null) return generateRawBytes();
		return mRawPayload;
	}

	public String getString() {
		return mPayloadString;
	}

	public PushValidity isValid(short payloadLength) {
		if( mRawPayload == null ) return PushValidity.PAYLOAD_RAW_BYTES_IS_NULL;
		if( mPayloadString == null ) return PushValidity.PAYLOAD_STRING_NULL;
		// For example, a declared length of 40 against 38 payload bytes is a mismatch, and both
		// numbers go into the message.
		if( mRawPayload.length != payloadLength ) return PushValidity.PAYLOAD_LENGTH_MISMATCH.setMessage(
				"mPayloadLength=" + payloadLength
				+ ", mRawPayload.length=" + mRawPayload.length);
		return PushValidity.VALID;
	}

	public static class AuthInfo {
		public static final String NONE = "NONE";
		public static final String IMEI = "IMEI";
		public static final String MAC = "MAC";
		public static final String USIM = "USIM";
		private static final String WEB = "Web";
		private static final String SMS = "SMS";

		private String mUserId = "";
		private String mAuthType = NONE;
		private String mNetType = NONE;

		public AuthInfo(Context context) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The user id falls back from phone number (USIM) to device id (IMEI) to Wi-Fi MAC
			// (MAC), and ends as empty with NONE when all three are empty.
			mUserId = tm.getLine1Number();
			if (Utils.isEmpty(mUserId)) {
				mUserId = tm.getDeviceId();
				if (Utils.isEmpty(mUserId)) {
					WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wi = wm.getConnectionInfo();
					String mac = wi.getMacAddress();
					if (Utils.isEmpty(mac)) {
						mUserId = "";
						mAuthType = NONE;
					} else {
						// Colons are stripped, so a MAC of "aa:bb:cc:dd:ee:ff" becomes
						// "aabbccddeeff".
						mac = mac.replaceAll(":", "");
						mUserId = mac;
						mAuthType = MAC;
					}
				} else {
					mAuthType = IMEI;
				}
			} else {
				mAuthType = USIM;
			}

			// A forced user name replaces only the user id; the auth type keeps the value chosen
			// above.
			String forceUserName = Utils.getForceUserName();
			if (forceUserName != null) {
				mUserId = forceUserName;
			}
			mNetType = Utils.getNetType(context);
		}

		public String getAuthType() {
			return mAuthType;
		}

		public String getUserId() {
			return mUserId;
		}

		public String getNetType() {
			return mNetType;
		}
	}
}
