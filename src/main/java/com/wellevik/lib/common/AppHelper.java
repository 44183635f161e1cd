/*
 * Gathers helpers for the push library. The constructor builds a fixed table of known packages,
 * and insertPreVersionApps checks which of them are installed and stores each one in the app-info
 * database, tagged by whether the installed build is newer than the table's version code. The
 * static helpers share no state: they name result codes, split a byte array into fixed-size
 * fields, read a big-endian int and schedule a delayed restart broadcast through AlarmManager.
 * Others build key material from a device-ID string, an MD5 digest, AES encryption and hex text.
 */
package com.wellevik.lib.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.data.DataAppInfo;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.HexCodec;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AppHelper {

	private Context context;
	/**
	 * Filled once by the constructor; insertPreVersionApps changes each entry's thirdType in place
	 * before inserting it.
	 */
	private List<DataAppInfo> appInfoList = null;

	/**
	 * Maps the int codes returned by RequestManager.startServer and stopServer to log text; any
	 * other value, such as 5, gives "Unknown.".
	 */
	public final static String describeResult(final int result) {
		switch (result) {
		case 1:
			return "SUCCESS";
		case 0:
			return "FAIL";
		case -2:
			return "STOPPING";
		case -1:
			return "DUPLICATED";
		case -3:
			return "INVALID_PARAM";
		default:
			return "Unknown.";
		}
	}

	/**
	 * 기설치 하위버전 적용 리스트 구성
	 */
	public AppHelper(Context con) {
		this.context = con;
		this.appInfoList = new ArrayList<>();
		DataAppInfo appInfo = null;

		// Only packageName, versionCode and thirdType are read back by insertPreVersionApps; the
		// timestamp is taken when this helper is built, not when the row is inserted.
		appInfo = new DataAppInfo("0WU2R10110", "", "", "com.kt.ollehkidsafe", 0,
				1, System.currentTimeMillis(), "1.3.6", 8, 0);
		appInfoList.add(appInfo);
		appInfo = new DataAppInfo("0WU2R100v0", "", "", "com.kt.kbma", 0,
				1, System.currentTimeMillis(), "2.1.0", 7, 0);
		appInfoList.add(appInfo);
		appInfo = new DataAppInfo("0WU2R101e0", "", "", "net.daum.android.air", 0,
				1, System.currentTimeMillis(), "4.8.0", 416, 0);
		appInfoList.add(appInfo);
		appInfo = new DataAppInfo("0WU2R101D0", "", "", "com.ktshow.cs", 0,
				1, System.currentTimeMillis(), "", 1111, 0);
		appInfoList.add(appInfo);
		appInfo = new DataAppInfo("0WU2R100t0", "", "", "com.kt.findmyphone.v8.main", 0,
				1, System.currentTimeMillis(), "2.1.17", 41, 0);
		appInfoList.add(appInfo);
		appInfo = new DataAppInfo("0WU2R101A0", "", "", "com.kth.widgets.uucloud", 0,
				1, System.currentTimeMillis(), "3.3.0", 330, 0);
		appInfoList.add(appInfo);
	}

	/**
	 * 기설치하위버전적용리스트 중 설치된 앱을 DB에 입력
	 */
	public final boolean insertPreVersionApps() {
		boolean result = false;
		PackageManager pkgManager = this.context.getPackageManager();

		PackageInfo pkgInfo;
		try {
			Iterator<DataAppInfo> iter = this.appInfoList.iterator();
			while (iter.hasNext()) {
				DataAppInfo appInfo = iter.next();
				try {
					// getPackageInfo throws for a package that is not installed; the inner catch
					// logs it and moves to the next entry, so one missing app does not end the
					// loop.
					pkgInfo = pkgManager.getPackageInfo(appInfo.packageName, 0);

					if (pkgInfo != null) {
						// A strictly higher installed versionCode gives THIRD_TYPE_LIB_2X. An
						// equal or lower one, such as installed 8 against a table value of 8,
						// gives THIRD_TYPE_LIB_1X.
						if (pkgInfo.versionCode > appInfo.versionCode) {
							appInfo.thirdType = Constant.THIRD_TYPE_LIB_2X;
						} else {
							appInfo.thirdType = Constant.THIRD_TYPE_LIB_1X;
						}

						boolean isOk = DbAppInfo.insert(this.context, appInfo);
						Logger.d(getClass(), "[ " + appInfo.packageName + " ] Insert PreVersionAppInfo Result = "
								+ (isOk ? "Success" : "Fail"));
					}
				} catch (Exception e) {
					// Not Install.
					Logger.e(getClass(), e);
				}
			}
			// true only means the loop finished; the result of each insert is logged, not
			// returned.
			result = true;
		} catch (Exception e) {
			Logger.e(getClass(), e);
		}

		return result;
	}

	/**
	 * Cuts b into consecutive fields of the given sizes. On the first field that would overrun b,
	 * that field is left zero-filled and any later slots stay null. Example: a 6-byte b with sizes
	 * {4,4} gives a full first field and an all-zero 4-byte second field.
	 */
	public static byte[][] splitBytes(byte[] b, int[] sizes) {

		byte[][] nb = new byte[sizes.length][];
		int startIndex = 0;
		for (int i = 0; i < sizes.length; i++) {
			nb[i] = new byte[sizes[i]];
			if (b.length < (startIndex + sizes[i])) {
				break;
			}
			// startIndex 번째 데이터부터 sizes[i] 길이만큼 복사
			System.arraycopy(b, startIndex, nb[i], 0, sizes[i]);
			startIndex += sizes[i];
		}
		return nb;
	}

	/**
	 * Reads the first four bytes as a big-endian int, ByteBuffer's default order, and ignores any
	 * bytes after them. Arrays shorter than four give 0. Example: {0,0,1,2} gives 258.
	 */
	public static int bytesToInt(byte[] src) {
		if (src.length < 4) {
			return 0;
		}
		int version = 0;
		ByteBuffer bb = ByteBuffer.wrap(src);
		try {
			version = bb.getInt();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Arms a one-shot RTC_WAKEUP alarm that broadcasts the service-priority check 40 seconds from
	 * now. With onlyPs the intent also names the push client package as the only one to restart.
	 * Nothing is scheduled when Utils.isRequestPermission is false.
	 */
	public static void scheduleRestart(final Context context, boolean onlyPs) {

		if (!Utils.isRequestPermission(context)) {
			return;
		}

		// 40초 후에 재시작 요청 브로드캐스트가 발생한다.
		Intent intent = new Intent("com.wellevik.pa.CHECK_SERVICE_PRIORITY");
		intent.putExtra("priority", Constant.PRIORITY_TYPE_START_CLIENT);

		if (onlyPs) {
			DbMsgLog.getInstance().putMsgLogForTester(
					context,
					"\uC7AC\uC2DC\uC791 \uC694\uCCAD : \uD478\uC2DC \uD074\uB77C\uC774\uC5B8\uD2B8\uB9CC 40\uCD08 \uD6C4\uC5D0 \uC7AC\uC2DC\uC791");
			intent.putExtra("onlyPushClient", "com.wellevik.pa");
		} else {
			DbMsgLog.getInstance()
					.putMsgLogForTester(context,
							"\uC7AC\uC2DC\uC791 \uC694\uCCAD : 40\uCD08 \uD6C4\uC5D0 \uC7AC\uC2DC\uC791");
		}

		// The fixed request code with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent
		// and replace its extras. Setting the alarm again with it replaces the earlier alarm, so
		// only the latest call stands.
		PendingIntent sender = PendingIntent.getBroadcast(context, Constant.REQ_ACTION_START_PUSH_CLIENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Get the AlarmManager service
		long firstTime = System.currentTimeMillis();
		// Wall-clock time matches RTC_WAKEUP, so a change of the device clock shifts when the
		// alarm fires.
		firstTime += 40000;

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, firstTime, sender);
	}

	/**
	 * <pre>
	 * 1. 개요 : 단말기의 IMEI 값으로 키 문자열 생성
	 * </pre>
	 * @return String
	 * @exception Exception 
	 */
	public static String getDeviceKey(final Context con) throws Exception {
		final TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);

		// getDeviceId needs phone-state permission and may return null; string concatenation then
		// yields "keyValue@null".
		final String tmDevice = tm.getDeviceId();
		return "keyValue@" + tmDevice;
	}

	/**
	 * <pre>
	 * 1. 개요 : 입력 바이트의 MD5 다이제스트 계산
	 * </pre>
	 * @param uuid
	 * @return byte[]
	 * @exception Exception 
	 */
	public final static byte[] md5(final byte[] uuid) throws Exception {
		// MD5 always yields 16 bytes, which is one of the key lengths aesEncrypt accepts.
		final MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(uuid);
		return md5.digest();
	}

	/**
	 * device is used directly as the AES key, so it must be 16, 24 or 32 bytes or init throws. The
	 * bare "AES" transformation leaves mode and padding to the provider's default.
	 */
	public final static byte[] aesEncrypt(final byte[] device, final byte[] randomBytes) throws Exception {
		final SecretKeySpec skeySpec = new SecretKeySpec(device, "AES");
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		final byte[] plain = randomBytes;
		final byte[] cipherText = cipher.doFinal(plain);
		return cipherText;
	}

	public final static String toHexString(final byte[] bytes) {
		// Null is returned as null instead of being passed to HexCodec.
		if (bytes == null) {
			return null;
		}
		return HexCodec.toHexString(bytes);
	}
}
