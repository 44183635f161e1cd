/*
 * Persists the library's settings and counters in the private SharedPreferences file "PREFS_KPNS",
 * mostly as one static getter and setter per key, with every write committed synchronously.
 * Besides plain values it keeps connection retry counters, a SIM-change check built from the SIM
 * serial and line number, five log-display flags packed into one string, and a permission-request
 * throttle in which isPermissionRetry counts allowed requests and pushes the next allowed time
 * forward once four are used. One blob is kept instead in the private file "DEV_ENV_INFO", which
 * getDevEnvInfo deletes after reading, so it can be read only once.
 */
package com.wellevik.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.wellevik.lib.database.DbMsgLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Prefs {
	
	/**
	 * Caller-chosen keys share this file with the fixed keys used below. getKpnsAppInfo returns
	 * null for a key that was never set.
	 */
	public static void setKpnsAppInfo(Context context, String key, String value) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putString(key, value)
				.commit();
	}
	
	public static String getKpnsAppInfo(Context context, String key) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getString(key, null);
	}
	
	/**
	 * Caps the starting level at 4, so a call with 7 stores level 4, then clears both the fail
	 * count and the skip count. Each of the three writes commits on its own.
	 */
	public static void resetConnectRetryPrefs(Context context, int initRetryLevel) {
		if (initRetryLevel > 4) initRetryLevel = 4;
		Prefs.setRetryLevel(context, initRetryLevel);
		Prefs.setConnectFailCount(context, 0);
		Prefs.setConnectSkipCount(context, 0);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// TIME 접속 Retry
	//////////////////////////////////////////////////////////////////////////////
	public static void setRetryLevel(Context context, int level) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putInt("Retry_Level", level)
				.commit();
	}

	public static int getRetryLevel(Context context) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getInt("Retry_Level", 0);
	}

	public static void setConnectSkipCount(Context context, int count) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putInt("Connect_Skip_Count", count)
				.commit();
	}

	public static int getConnectSkipCount(Context context) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getInt("Connect_Skip_Count", 0);
	}

	public static void setConnectFailCount(Context context, int count) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putInt("Connect_Fail_Count", count)
				.commit();
	}

	public static int getConnectFailCount(Context context) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getInt("Connect_Fail_Count", 0);
	}

	public static void setServiceRunning ( Context context, boolean running ){
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("service_running", running)
				.commit();
	}

	public static boolean getServiceRunning (Context context) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getBoolean("service_running", false);
	}

	/**
	 * This key is separate from the retry time that the permission throttle further down stores
	 * under a Constant key.
	 */
	public static void setServiceRetryTime ( Context context, long requestTime ) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
			.edit()
			.putLong("service_retry_time", requestTime)
			.commit();
	}
	
	/**
	 * Returns -1 when no retry time has been stored.
	 */
	public static long getServiceRetryTime (Context context) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getLong("service_retry_time", -1L);
	}

	/////////////////////////////////////////////////////////////////////
	// SET, GET Config Section
	// KEEP_ALIVE INTERVAL
	/////////////////////////////////////////////////////////////////////
	public static int setKeepAliveInterval(Context context, String keepAlive) {
		try {
			// A parse failure, including a null string, is logged, and the method returns the
			// value already stored (300 if none) without writing anything.
			return setKeepAliveInterval(context, Integer.parseInt(keepAlive));
		} catch (Exception e) {
			Logger.e(Prefs.class, e);
			return getKeepAliveInterval(context);
		}
	}
	public static int setKeepAliveInterval(Context context, int keepAlive) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putInt("KEEP_ALIVE_INTERVAL", keepAlive)
				.commit();
		// Returns the value it was given, not the commit result.
		return keepAlive;
	}
	public static int getKeepAliveInterval(Context context) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getInt("KEEP_ALIVE_INTERVAL", 300);
	}

	
	/////////////////////////////////////////////////////////////////////
	// SET, GET Config Section
	// Client ID
	/////////////////////////////////////////////////////////////////////
	public static boolean setClientId(Context context, String clientId) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putString("CLIENT_ID", clientId)
				.commit();
	}
	public static String getClientId(Context context) {
		// A non-null forced id from Utils replaces the stored one. Otherwise the stored id is
		// returned, or an empty string if none was saved.
		String clientId = "";
		//Force Client Id Test Method
		if ( Utils.getForceClientId() == null ){
			clientId = context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE).getString("CLIENT_ID", "");
			Logger.v(Utils.class, "clientId=" + clientId);
		}else{
			clientId = Utils.getForceClientId();
			Logger.e(Utils.class, "be careful!!! FORCE CLIENT-ID =" + clientId);
		}
		
		return clientId;
	}
	
	public static boolean setRegisterFailedCount(Context context, int count) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putInt("REGISTER_FAILED_COUNT", count)
				.commit();
	}
	
	public static boolean setRegisterFailedCountAdd1(Context context) {
		SharedPreferences pref = context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE);
		// Starts from 0 when no count is stored, so the first failure stores 1. The method returns
		// the commit result.
		int count = pref.getInt("REGISTER_FAILED_COUNT", 0);
		return pref.edit()
				.putInt("REGISTER_FAILED_COUNT", ++count)
				.commit();
	}
	
	public static int getRegisterFailedCount(Context context) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getInt("REGISTER_FAILED_COUNT", 0);
	}
	

	/**
	 * get Byte Array clientId
	 */
	public static byte[] getClientIdBytes(Context context) {
		// Converts the same id that getClientId returns, whether forced or stored.
		return Utils.getBytes(getClientId(context));
	}

	/**
	 * USIM 정보 저장
	 */
	public static boolean saveUsimInfo(Context context) {
		boolean isSave = false;
		TelephonyManager tmg = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// If either TelephonyManager value is null, concatenation puts the text "null" in its
		// place. checkUsimChanged builds its string the same way, so the two values still compare
		// equal.
		String usimInfo = tmg.getSimSerialNumber() + tmg.getLine1Number();

		// 저장
		isSave = context
				.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit().putString("USIM_INFO", usimInfo).commit();

		return isSave;
	}

	/**
	 * USIM 변경여부 확인
	 */
	public static boolean checkUsimChanged(Context context) {
		boolean isChanged = false;
		TelephonyManager tmg = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String usimInfo = tmg.getSimSerialNumber() + tmg.getLine1Number();

		// 로드
		String saved = context.getSharedPreferences("PREFS_KPNS",
				Context.MODE_PRIVATE).getString("USIM_INFO", "");

		// With nothing saved yet the stored value is empty, so a change is reported unless the
		// combined SIM string is also empty.
		isChanged = !saved.equals(usimInfo);

		return isChanged;
	}

	/**
	 * Library 사용 앱 여부 저장
	 */
	public static boolean setMainLibApp(Context context, boolean isMainLibApp) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit().putBoolean("IS_MAIN_LIB_APP", isMainLibApp)
				.commit();
	}

	/**
	 * 메인 앱 여부 확인
	 */
	public static boolean isMainLibApp(Context context) {
		return context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE)
				.getBoolean("IS_MAIN_LIB_APP", false);
	}

	/**
	 * 초기화 주도 App 여부 저장
	 */
	public static boolean setInitializePreApp(Context context, boolean isInitPreApp) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit().putBoolean("IS_INITIALIZE_PRE_APP", isInitPreApp)
				.commit();
	}
	
	/**
	 * 초기화 주도 App 여부 확인
	 */
	public static boolean isInitializePreApp(Context context) {
		return context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE)
				.getBoolean("IS_INITIALIZE_PRE_APP", false);
	}
	
	/**
	 * Token 정보만료 시간 저장
	 */
	public static boolean setTokenExpireTime(Context context, long expireTime) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit().putLong("TOKEN_EXPIRE_TIME", expireTime)
				.commit();
	}
	
	/**
	 * Token 정보만료 시간 반환
	 */
	public static long getTokenExpireTime(Context context) {
		return context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE)
				.getLong("TOKEN_EXPIRE_TIME", -1L);
	}
	
	
	/**
	 * 로그창 정보를 셋팅한다 
	 */
	public static boolean setLogDisplay(Context context, boolean logU, boolean logT, boolean logD, boolean logN, boolean logC) {
		// Packs the flags as letters in fixed order, so logU and logD true give "UD". All false
		// stores an empty string.
		String value  = "";
		if ( logU ) value += "U";
		if ( logT ) value += "T";
		if ( logD ) value += "D";
		if ( logN ) value += "N";
		if ( logC ) value += "C";
		
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit().putString("LOG_DISPLAY", value)
				.commit();
	} 
	
	/**
	 * 로그창 정보를 가져온다.
	 */
	public static boolean[] getLogDisplay(Context context) {
		SharedPreferences pref = context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE);
		// A stored empty string turns every flag off, while a key that was never written turns all
		// five on.
		if ( pref.contains("LOG_DISPLAY") ) {
			String value  = pref.getString("LOG_DISPLAY", "");
			
			boolean[] ret = null;
			// Order matches setLogDisplay's parameters: U, T, D, N, C.
			ret = new boolean[] {
				value.contains("U"), 
				value.contains("T"), 
				value.contains("D"), 
				value.contains("N"), 
				value.contains("C")
			};
			
			return ret;
		}
		
		boolean[] ret = new boolean[] { true, true, true, true, true };
		return ret;
	}
	
	public static boolean setDevEnvInfoFlags(Context context, String flag){
		// A null flag removes the key, so getDevEnvInfoFlags returns null again afterwards.
		if ( flag == null ) {
			return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
					.edit().remove("DEV_ENV_INFO_FLAGS")
					.commit();
		} else {
			return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
					.edit().putString("DEV_ENV_INFO_FLAGS", flag)
					.commit();
		}
	}
	
	public static String getDevEnvInfoFlags(Context context){
		return context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE)
				.getString("DEV_ENV_INFO_FLAGS", null);
	}
	
	/**
	 * Reads the key that setNetworkType writes and returns -1 if no type was recorded.
	 */
	public static int getPreNetwotkType(Context context){
		return context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE).getInt("PRE_NETWORK_TYPE", -1);
	}
	
	public static void setNetworkType(Context context, int type){
		context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE).edit().putInt("PRE_NETWORK_TYPE", type).commit();
	}
	
	public static void setDevEnvInfo(Context context, byte[] data){
		// Deletes any earlier file first, then writes data into a fresh private file. Errors,
		// including a null data array, are logged rather than thrown, so the file can end up
		// missing.
		removeDevEnvInfo(context);
		FileOutputStream fos = null;
		try{
			Logger.d(Prefs.class, "setDevEnvInfo Call Status [111]");
			fos = context.openFileOutput("DEV_ENV_INFO", Context.MODE_PRIVATE);
			fos.write(data);
			Logger.d(Prefs.class, "setDevEnvInfo Call Status [999]");
		}catch(FileNotFoundException e){
			Logger.e(Prefs.class, e);
		}catch(IOException e){
			Logger.e(Prefs.class, e);
		}catch(NullPointerException e) {
			Logger.e(Prefs.class, e);
		}finally{
			if(fos!=null){
				try{
					fos.close();
					fos = null;
				}catch(IOException e){
					Logger.e(Prefs.class, e);
				}
			}
		}
	}
	
	public static byte[] getDevEnvInfo(Context context){
		byte[] data = null;
		FileInputStream fis = null;
		try{
			fis = context.openFileInput("DEV_ENV_INFO");
			// Sizes the buffer from available() and fills it with one read. A missing file is
			// logged and leaves data null.
			data = new byte[fis.available()];
			fis.read(data);
		}catch(FileNotFoundException e){
			Logger.e(Prefs.class, e);
		}catch(IOException e){
			Logger.e(Prefs.class, e);
		}catch(NullPointerException e){
			Logger.e(Prefs.class, e);
		}finally{
			if(fis!=null){
				try{
					fis.close();
					fis = null;
				}catch(IOException e){
					Logger.e(Prefs.class, e);
				}
			}
		}
		// The file is deleted whether or not the read succeeded, so a second call finds nothing
		// and returns null.
		removeDevEnvInfo(context);
		return data;
	}
	
	public static boolean removeDevEnvInfo(Context context){
		return context.deleteFile("DEV_ENV_INFO");
	}
	
	
	public static boolean isPermissionRetry(Context context){
		// Decides whether a permission request may be shown. Below four, each call made after the
		// stored retry time is allowed and counted, except the call that reaches four: it moves
		// the retry time forward through Utils.getNextTime and returns false. At four or more, the
		// first call after that time is allowed and resets the count to 0. For example, starting
		// from count 0 with the time already passed, successive calls return true, true, true,
		// then false.
		boolean isPermission = false;
		int deny_count = getServiceDenyCount(context);
		if(deny_count >= 4){
			if(isServiceRetryTime(context)){
				isPermission = true;
				setServiceDenyCount(context, 0);
			}else{
				isPermission=false;
			}
		}else{
			if(isServiceRetryTime(context)){
				isPermission = true;
				setServiceDenyCount(context, ++deny_count);
				if(deny_count==4){
					setServiceTime(context, Utils.getNextTime(System.currentTimeMillis(), 2, 1));
					isPermission = false;
				}
			}else{
				isPermission = false;
			}
		}
		DbMsgLog.getInstance().putMsgLogForDeveloper(context, "권한 요청 팝업 호출 가능한가? "+isPermission);
		return isPermission;
	}
	
	public static void initRequestPermission(Context context){
		// Acts only when the count is nonzero: it resets the count and sets the retry time to now,
		// so the next isPermissionRetry call is allowed.
		int deny_count = getServiceDenyCount(context);
		if(deny_count!=0){
			DbMsgLog.getInstance().putMsgLogForDeveloper(context, "퍼미션 조회 시도 초기화");
			setServiceDenyCount(context, 0);
			setServiceTime(context, System.currentTimeMillis());
		}
	}
	
	public static void setRequestTime(Context context){
		// Stamps the current time. getReqeustTime reads it back and returns 0 if it was never set.
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
		.edit()
		.putLong( Constant.PREFS_M_REQUEST_TIME, System.currentTimeMillis())
		.commit();
	}
	
	protected static long getReqeustTime(Context context){
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
		.getLong( Constant.PREFS_M_REQUEST_TIME, 0);
	}
	
	public static int getServiceDenyCount(Context context) {
		// Every read also writes a developer log entry through DbMsgLog, so each isPermissionRetry
		// call logs at least once.
		int count = context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
		.getInt( Constant.PREFS_M_SERVICE_STATE, 0);
		DbMsgLog.getInstance().putMsgLogForDeveloper(context, "퍼미션 조회 시도 "+count);
		return count;
	}
	
	private static void setServiceDenyCount(Context context, int count){
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
		.edit()
		.putInt( Constant.PREFS_M_SERVICE_STATE, count)
		.commit();
		DbMsgLog.getInstance().putMsgLogForDeveloper(context, "퍼미션 조회 시도 횟수 저장"+count);
	}
	
	private static void setServiceTime ( Context context, long requestTime ) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
			.edit()
			.putLong(Constant.PREFS_M_SERVICE_RETRY_TIME, requestTime)
			.commit();
	}
	
	private static boolean isServiceRetryTime (Context context) {
		// A time that was never set reads as 0, which has already passed, so the first check
		// succeeds.
		long retryTime = context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE).getLong(Constant.PREFS_M_SERVICE_RETRY_TIME, 0);
		long nowTime = System.currentTimeMillis();
		if(nowTime >= retryTime){
			DbMsgLog.getInstance().putMsgLogForDeveloper(context, "마지막 조회 후 1달 지남.");
			return true;
		}else{
			DbMsgLog.getInstance().putMsgLogForDeveloper(context, "마지막 조회 후 1달 미만임. ");
			return false;
		}
	}

	public static void setGCMRegisterID (Context context, String registrationID ) {
		context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE)
				.edit().putString(Constant.PREFS_GCM_REGID, registrationID)
				.commit();
	}
	
	public static void setGCMAuthKey ( Context context, String authKey ) {
		context.getSharedPreferences("PREFS_KPNS" , Context.MODE_PRIVATE)
				.edit().putString(Constant.PREFS_GCM_AUTHKEY, authKey)
				.commit();
	}
	
	public static String getGCMRegisterID (Context context ) {
		// Returns an empty string, not null, when no registration id has been stored;
		// getGCMAuthKey does the same for its key.
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getString(Constant.PREFS_GCM_REGID, "");
	}
	
	public static String getGCMAuthKey ( Context context ) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getString(Constant.PREFS_GCM_AUTHKEY, "");
	}
	
	public static void setUserId (Context context , long userId ) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
			.edit().putLong(Constant.PREFS_USER_ID, userId)
			.commit();
	}
	
	public static long getUserId (Context context) {
		// Returns -1 when no user id has been stored.
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getLong(Constant.PREFS_USER_ID, -1L);
	}
	
	public static void setForeground (Context context, boolean isForeground ) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putBoolean(Constant.PREFS_IS_FOREGROUND, isForeground)
				.commit();
	}
	
	public static boolean isForeground ( Context context ) {
		// Defaults to true, so this reports foreground until setForeground has been called.
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getBoolean(Constant.PREFS_IS_FOREGROUND, true);
	}
	
	public static void setNeverAskAgain ( Context context, boolean neverAskAgain ) {
		context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.edit()
				.putBoolean(Constant.PREFS_IS_NEVER_ASK_AGAIN, neverAskAgain)
				.commit();
	}
	
	public static boolean isNeverAskAgain ( Context context ) {
		return context.getSharedPreferences("PREFS_KPNS", Context.MODE_PRIVATE)
				.getBoolean(Constant.PREFS_IS_NEVER_ASK_AGAIN, false);
	}
}
