/*
 * Static helpers for a push library. They read device, network, user and package state from
 * Android system services, and detect other push components through package lookups and named
 * local sockets. They also build the digest string used for registration and parse or pack message
 * payloads. Static force fields override the load-balancer host and port, user name, network type
 * and user id: getLbIp, getLbPort, getUserName, getNetType and getUserId check them before the
 * real values, and the matching remove methods restore normal behavior. Apart from these fields,
 * state is kept only through Prefs and DbMsgLog, where the user id cached in Prefs drives isOwner,
 * getUniqueId and isPmode.
 */
package com.wellevik.lib.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.wellevik.lib.KPNSApis;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.net.data.ResponseData;
import com.wellevik.lib.popup.GrantedPermission;
import com.wellevik.lib.service.ServiceGateway;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.channel.Channel;

public class Utils {
     /**
      * DISABLE means there is no active network at all; DISCONNECTED means there is an active
      * network that is not connected.
      */
     public enum NetworkStatus{ DISABLE, DISCONNECTED, CONNECTED}
     
     /**
      * A negative value means no override; getLbPort uses any value of zero or more in place of
      * the default port.
      */
     public static int forceLbPort = -1;
     /**
      * Null here and in the following force fields means no override; each matching remove method
      * sets the field back to null.
      */
     public static String forceLbIp = null;
     public static String forceUserName = null;
     public static String forceNetType = null;
     public static String forceClientId = null;
     /**
      * Read only through getForceError in this class; null means no forced error code.
      */
     public static ResponseData.ReturnCode forceError = null;
     /**
      * Defaults to 0, and removeForceUserId resets it to 0; getUserId reacts only when this holds
      * -1.
      */
     private static long forceUserId = 0;
         
     /**
      * Returns null when context is null. The device id is logged, and when it is null or empty
      * the WLAN MAC address is read and logged instead; a failure while reading the MAC leaves it
      * as the empty string.
      */
     public static DeviceInfo getDeviceInfo(Context context){
        final DeviceInfo info = new DeviceInfo();
        String deviceModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;
        
        if(context == null){
            return null;
        }
        
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Wrapped because reading the line number can throw a SecurityException when the
            // phone-state permission is missing.
            telephonyManager.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(Utils.class, "getDeviceInfo: call TelephonyManager::getDeviceId() function." );
        String deviceId = telephonyManager.getDeviceId();
        Logger.d(Utils.class, "getDeviceInfo: device id > " + deviceId);
        if(deviceId == null || deviceId.equals("")){
            MacAddressProvider macAddressProvider = new MacAddressProvider(context);
            String wlanMacAddress = "";
            try {
                wlanMacAddress = macAddressProvider.getMacAddress();
            } catch (Exception e) {
                Logger.e(Utils.class, e);
            }
            Logger.d(Utils.class, "getDeviceInfo: wifi mac > " + wlanMacAddress);
        }
        
        telephonyManager.getNetworkOperatorName();
        telephonyManager.getSimOperator();
        
        return info;
    }
    
    /**
     * Used only for the debug log, so any type other than mobile or WiMAX, not just Wi-Fi, is
     * printed as WIFI.
     */
    private static String getNetworkName(int networkType){
        switch (networkType) {
        case ConnectivityManager.TYPE_MOBILE:
            return "MOBILE";
        case ConnectivityManager.TYPE_WIMAX:
            return "WIBRO";
        default:
            return "WIFI";
        }
    }
    
    /**
     * Returns null for a null context. info is DISABLE without an active network; otherwise it is
     * CONNECTED or DISCONNECTED. success stays false unless the active network is mobile and the
     * operator check below matches.
     */
    public static ResultHolder getNetworkInfo(Context context){
        if(context == null){
            return null;
        }
        
        ConnectivityManager connectMgr =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();

        ResultHolder netInfo = new ResultHolder();
        
        if (networkInfo == null) {
            netInfo.info = NetworkStatus.DISABLE;
        } else {
            String extraInfo = networkInfo.getExtraInfo();
            netInfo.info =
                    (networkInfo.isConnected() ? NetworkStatus.CONNECTED : NetworkStatus.DISCONNECTED);
            
            int type = networkInfo.getType(); 
            Logger.d(Utils.class, "getNetworkInfo: Network Type > " + getNetworkName(type));
            
            if(type == ConnectivityManager.TYPE_WIFI){
                netInfo.success = false;
            }else{
                if(type == ConnectivityManager.TYPE_MOBILE){
                    TelephonyManager telephonyManager =
                            (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    // success is true only on a mobile network whose operator code equals this
                    // fixed value; Wi-Fi, WiMAX and every other type give false.
                    if ("45008".equals(telephonyManager.getNetworkOperator())) {
                        netInfo.success = true;
                    } else {
                        netInfo.success = false;
                    }
                } else {
                    netInfo.success = false;
                }
            }
        }
        Logger.d(Utils.class, "getNetworkInfo() status : " + netInfo.info + ", isOlleh : " + netInfo.success);
        return netInfo;
    }
    
    /**
     * A forced IP set through setForceLbIp wins over the fixed host name, and the switch is logged
     * as an error so it stands out.
     */
    public static String getLbIp(){
        String realIp = null;
        String IP = getForceLbIp();
        
        realIp = "lb.push-service.example";
        if(IP == null){
            Logger.d(Utils.class, "LB IP=" + realIp);
        }else{
            Logger.e(Utils.class, "be careful!!! FORCE LB IP=" + IP);
            realIp = IP;
        }
        return realIp;
    }
    
    /**
     * 15001 is used unless a forced port of zero or more is set, e.g. setForceLbPort(9000) makes
     * this return 9000 until removeForceLbPort.
     */
    public static int getLbPort(){
        int realPort = 15001;
        final int PORT = getForceLbPort();
        
        if(PORT < 0){
            realPort = 15001;
            Logger.d(Utils.class, "LB PORT=" + realPort);
        }else{
            Logger.e(Utils.class, "be careful!!! FORCE LB PORT=" + PORT);
            realPort = PORT;
        }
        return realPort;
    }
    
    /**
     * Order of sources: the forced name, then the phone number, then the device id when the number
     * is empty. The result always passes through getUniqueId, so secondary users get their user id
     * appended.
     */
    public static String getUserName(Context context) {
        String userName = getForceUserName();
        
        try {    
            if(userName == null) {
                TelephonyManager telephonyManager =
                        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On 6.0 and later the number is read only when READ_PHONE_STATE is granted;
                    // isRequestPermission also resets the stored permission-request state when it
                    // is.
                    if (isRequestPermission(context) && telephonyManager != null) {
                        userName = telephonyManager.getLine1Number();
                        if (isEmpty(userName)) {
                            // UserName이 없는경우 : UserName으로 DeviceId 를 사용한다.
                            String deviceId = telephonyManager.getDeviceId();
                            userName = deviceId;
                        }
                    }
                } else {
                    if (telephonyManager != null) {
                        userName = telephonyManager.getLine1Number();
                        if (isEmpty(userName)) {
                            String deviceId = telephonyManager.getDeviceId();
                            userName = deviceId;
                        }
                    }
                }
            } else {
                Logger.e(Utils.class, "Set ForceUserName..");
            }
        } catch (Exception e) {
            // Any exception leaves userName at whatever was read so far, possibly null;
            // getUniqueId returns a null name unchanged.
            e.printStackTrace();
        }

        return getUniqueId(context, userName);
    }
    
    /**
     * Synchronized on the class; false when there is no active network or it is not connected.
     */
    public static synchronized boolean isNetworkAvailable(Context context){
        boolean available = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null){
            available = networkInfo.isConnected();
        }
        
        return available;
    }

    /**
     * Idle mode exists only above 5.1, so older versions report not idle. Each check on newer
     * versions also writes a tester log entry.
     */
    public static synchronized boolean isDeviceIdle(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            DbMsgLog.getInstance().putMsgLogForTester(context, "버전 : " + Build.VERSION.SDK_INT + " 현재 IDLE 상태 ? " + powerManager.isDeviceIdleMode());
            return powerManager.isDeviceIdleMode();
        } else {
            return false;
        }
    }

    /**
     * Below 6.0 there is no battery optimization, so the app counts as whitelisted.
     */
    public static synchronized boolean isOnWhitelist(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } else {
            return true;
        }
    }
    
    /**
     * Fills m with key/value pairs. For example, source "a=1;b='x y'" with separators ";" and "="
     * and mark "'" puts a→1 and b→x y. A null or empty source leaves m untouched.
     */
    public static void parseString(String source, Map m, String entrySeparator, String keyValueSeparator, String convertString) {
    	if(TextUtils.isEmpty(source)){
    		return;
    	}
    	
		// String.split takes a regular expression, so separators such as "|" or "." must be passed
		// escaped.
		String entry[] = source.split(entrySeparator);
		
		for(int i=0; i<entry.length; i++){
			String attribute = entry[i];
			if(attribute!=null && attribute.contains(keyValueSeparator)){
				// Only the first separator splits the entry, so later separators stay in the
				// value. The value starts one character after the separator, which fits a
				// single-character separator.
				int idx = attribute.indexOf(keyValueSeparator);
				String key = attribute.substring(0, idx);
				String value = attribute.substring(idx + 1);
				value = parseValue(value, convertString);
				
				// A later entry with the same key replaces the earlier value.
				m.put(key, value);
			}
		}
	}

    /**
     * Trims, then strips the first and last occurrence of the mark when the value starts with it:
     * "'x y'" gives startIdx 0, endIdx 4, result "x y". A value that starts with the mark must
     * also contain it again later.
     */
    private static String parseValue(String str, String convertString) {
        String result = str.trim();
        if(result.startsWith(convertString)) {
            int startIdx = result.indexOf(convertString);
            int endIdx = result.lastIndexOf(convertString);
            result = result.substring(startIdx +1, endIdx);
        }
        return result;
    }

    public static void putKeyValuePair(StringBuilder builder, 
            String key, String keyValueSeparator, String value, String leftConvertString, String rightConvertString){
        
        // With a null value the two marks are written with nothing between them: key "a",
        // separator "=" and marks "'" append a=''.
        if(value == null){
            builder.append(key).append(keyValueSeparator).append(leftConvertString).append(rightConvertString);
        }else{
            builder.append(key).append(keyValueSeparator).append(value).append(leftConvertString).append(value).append(rightConvertString);
        }
    }
    
    /**
     * Null or empty input gives the empty string; bytes are decoded as UTF-8.
     */
    public static String newString(final byte[] bytes){
        if(bytes == null || bytes.length <= 0){
            return "";
        }
        
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * A null string encodes as an empty array.
     */
    public static byte[] getBytes(final String s){
        try {
            return (s == null ? "" : s).getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "".getBytes();
        }
    }
    
    /**
     * Does not trim, so " " is not empty.
     */
    public static boolean isEmpty(final String s){
        return (s == null || s.length() == 0) ? true : false;
    }
    
    public static boolean isEmpty(final byte[] b){
        return (b == null || b.length == 0) ? true : false;
    }
    
    /**
     * Returns the client package's versionCode, or -1 when that package is not installed or the
     * lookup throws a NullPointerException.
     */
    public static int getPushClientVer(Context context){
        int ver = -1;//Unknown version
        
        try {
            String pkgName = "com.wellevik.pa";
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            ver = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Utils.class, e);
        } catch (NullPointerException e){
            Logger.e(Utils.class, e);
        }
        
        return ver;
    }
    
    /**
     * Probes by binding the named local socket: a successful bind means no other process holds the
     * name, so the socket is closed at once and false is returned. Any exception, including the
     * name already in use, counts as running.
     */
    public static boolean isMqtt2XRunning(){
        boolean running = true;
        
        try {
            LocalServerSocket socket = new LocalServerSocket(Constant.LOCALSOCKET_MQTT_2X);
            socket.close();
            running = false;
        } catch (Exception e) {
            Logger.e(Utils.class, e);
        }
        
        Logger.d(Utils.class, "Mqtt2x Running=" + running);
        return running;
    }
    
    /**
     * Same bind probe as isMqtt2XRunning, against the 5.x socket name.
     */
    public static boolean isMqtt5XRunning(){
        boolean running = true;
        
        try {
            LocalServerSocket socket = new LocalServerSocket(Constant.LOCALSOCKET_MQTT_5X);
            socket.close();
            running = false;
        } catch (Exception e) {
            Logger.e(Utils.class, e);
        }
        
        Logger.d(Utils.class, "Mqtt5x Running=" + running);
        return running;
    }
    
    /**
     * Same bind probe, against the base socket name.
     */
    public static boolean isMqtt1XRunning(){
        boolean running = true;
        
        try {
            LocalServerSocket socket = new LocalServerSocket(Constant.LOCALSOCKET_MQTT);
            socket.close();
            running = false;
        } catch (Exception e) {
            Logger.e(Utils.class, e);
        }
        
        Logger.d(Utils.class, "Mqtt1x Running=" + running);
        return running;
    }
    
    /**
     * Same bind probe against the client-running socket name; the failure is logged with a message
     * saying the client runs, and the result is logged at info level.
     */
    public static boolean isClientRunning(){
        boolean running = true;
        
        try {
            LocalServerSocket socket = new LocalServerSocket(Constant.LOCALSOCKET_CLIENT_RUNNING);
            socket.close();
            running = false;
        } catch (Exception e) {
            Logger.e(Utils.class, "KPNS Client is Running.", e);
        }
        
        Logger.i(Utils.class, "Util::IsClientRunning() return " + running);
        return running;
    }
    
    /**
     * True only when the client package is installed and its application is enabled; an unknown
     * package gives false.
     */
    public static boolean isExistClient(Context context){
        try{
            String pkgName = "com.wellevik.pa";
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            Logger.d(Utils.class, "isExistClient :: PackageInfo = " + info);
            if(info == null) {
            	return false;
            } else {
            	return info.applicationInfo.enabled;
            }
        }catch(PackageManager.NameNotFoundException e){
            Logger.e(Utils.class, e);
            return false;
        }

    }
      
    /**
     * PackageManager.checkPermission takes the permission name first and the package second, so
     * this asks whether the package named by the argument holds the fixed receive permission. It
     * returns true when granted, except for one excluded package. Any exception gives false.
     */
    public static boolean checkPermission(Context context, String permission){
        boolean isDenied = false;
        try {
            int per = context.getPackageManager().checkPermission("com.kt.pns.permission.RECEIVE", permission);
            Logger.d(Utils.class, "checkPermission: > " + per);
            if(per == PackageManager.PERMISSION_GRANTED){
                // permission is granted.
                if(!"com.kt.ollehtalk".equals(permission)){
                    isDenied = true;
                }
            }
        } catch (Exception e) {
            Logger.e(Utils.class, e);
        }
        Logger.d(Utils.class, "Util::checkPermission(" + permission + ") return " + isDenied);
        return isDenied;
    }
    
    /**
     * Checks the calling app's own package name.
     */
    public static boolean isPushClient(Context context){
        return isPushClient(context.getPackageName());
    }
    
    /**
     * Matches only the two exact client package names, the release one and its dev variant.
     */
    public static boolean isPushClient(String packageName){
        if ("com.wellevik.pa".equals(packageName) 
                || "com.wellevik.pa_dev".equals(packageName)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Exact match of this app's package against Constant.PUSH_LIB_HIGH_PRIORITY.
     */
    public static boolean isHighPriorityPackage(Context context){
        String packageName = context.getPackageName();
        for(String appname : Constant.PUSH_LIB_HIGH_PRIORITY ){
            if(appname.equals(packageName)){
                return true;
            }
        }
        return false;
    }
    
    public static boolean isServiceRunning(Context context) {
        boolean isRunning = false;

        // targetService : PushClientService
        // 위 타겟 서비스가 현재 실행되고있는지 체크한다.
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service so the scan cannot miss the target. The
        // match is by the full class name only, whichever package hosts it.
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo runningServiceInfo : list) {
            if("com.wellevik.lib.service.PushClientService".equals(runningServiceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        if(isRunning) {
            Logger.d(Utils.class , "Push Client Service is already running");
        } else {
            Logger.d(Utils.class , "Push Client Service is not running");
        }

        return isRunning; 
    }
    
    /*u : user Name
     *nonce : server nonce
     *p : realm
     *Response = md5 Hash calculate
     */
    public static String getMD5Hash(
            String u, String nonce, String p){
        String Response = null;

        try {

            String nc = "00000001";
            String cnonce = "0a4f113b";
            String qop = "'";
            String uri = "sip:tta.or.kr";
            String pw = "WELLEVIK";

            // HA1 is computed with plain "MD5", so the md5-sess branch in DigestCalcHA1 is not
            // taken and the nonce and cnonce passed here do not change HA1.
            char[] HA1 = DigestCalcHA1("MD5",u,p,pw,nonce,cnonce);
            String method = "Register";
            // The method and uri make HA2. The char array of 32 hex digits becomes the response
            // string.
            Response =new String (DigestCalcResponse(HA1, nonce, nc, cnonce, qop, method, uri, true));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any exception the response stays null, so callers get null rather than an exception.
        Log.e("", "getMD5Hash Response=" + Response);
        return Response;
    }  

    /**
     * Two hashes: HA2 is the hex MD5 of "method:digestUri", then the result is the hex MD5 of
     * "HA1:serverNonce:HA2". The nonce count, client nonce and qop are accepted but do not enter
     * either hash. Both returns are 32 lowercase hex characters.
     */
    private static char[] DigestCalcResponse(
            char[] HA1,
            String serverNonce,
            String nonceCount,
            String clientNonce,
            String qop,
            String method,
            String digestUri,
            boolean sipRequest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        char[] responseHex = null;
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");

            // Without sipRequest the method is left out, and HA2 hashes ":" followed by the uri.
            if (sipRequest) {
                md5Digest.update(method.getBytes("UTF-8"));
                Logger.d(Utils.class, "method = " + method);
            }

            md5Digest.update(":".getBytes("UTF-8"));

            md5Digest.update(digestUri.getBytes("UTF-8"));
            Logger.d(Utils.class, "digestUri = " + digestUri);
            char[] hexA2 = convertToHex(md5Digest.digest());
            String A2 = new String(hexA2);

            // A new digest instance for the second hash; digest() above already reset the first
            // one.
            md5Digest = MessageDigest.getInstance("MD5");

            md5Digest.update(new String(HA1).getBytes("UTF-8"));
            Logger.d(Utils.class, "HA1Hex = " + new String(HA1));
            md5Digest.update(":".getBytes("UTF-8"));

            md5Digest.update(serverNonce.getBytes("UTF-8"));
            Logger.d(Utils.class, "serverNonce = " + serverNonce);

            md5Digest.update(":".getBytes("UTF-8"));

            md5Digest.update(A2.getBytes("UTF-8"));
            Logger.d(Utils.class, "HA2Hex = " + A2);

            byte[] digestKD = md5Digest.digest();
            responseHex = convertToHex(digestKD);

        } catch (NoSuchAlgorithmException e) {
            // The rethrow keeps the original cause, but the encoding rethrow below drops it.
            throw new NoSuchAlgorithmException("No provider found for MD5 hash", e);
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedEncodingException("UTF-8 encoding not supported by platform.");
        }
        return responseHex;
    }

    /**
     * Returns the hex MD5 of "user:realm:password". With "md5-sess" that digest is hashed again,
     * followed by ":nonce:cnonce".
     */
    private static char[] DigestCalcHA1(
            String algorithm,
            String serverUserName,
            String serverRealm,
            String serverPassword,
            String serverNonce,
            String clientNonce)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        char[] ret = null;

        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(serverUserName.getBytes("UTF-8"));
            Logger.d(Utils.class, "userName = " + serverUserName);
            md5Digest.update(":".getBytes("UTF-8"));
            md5Digest.update(serverRealm.getBytes("UTF-8"));
            Logger.d(Utils.class, "realm = " + serverRealm);
            md5Digest.update(":".getBytes("UTF-8"));
            md5Digest.update(serverPassword.getBytes("UTF-8"));

            byte[] digest = md5Digest.digest();

            if ("md5-sess".equals(algorithm)) {
                // The session hash feeds the raw 16-byte first digest, not its hex form. digest()
                // has reset the instance, so this starts a fresh hash.
                md5Digest.update(digest);
                md5Digest.update(":".getBytes("UTF-8"));
                md5Digest.update(serverNonce.getBytes("UTF-8"));
                md5Digest.update(":".getBytes("UTF-8"));
                md5Digest.update(clientNonce.getBytes("UTF-8"));

                digest = md5Digest.digest();
            }

            ret = convertToHex(digest);

        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("No provider found for MD5 hash", e);
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedEncodingException("UTF-8 encoding not supported by platform.");
        }

        return ret;
    }

    /**
     * Expects at least 16 bytes, the MD5 digest length, and reads exactly 16. Each byte gives its
     * high nibble then its low nibble, so 0xA7 becomes 'a','7'. Masking with 0xF0 before the shift
     * keeps negative bytes in 0..15.
     */
    private static char[] convertToHex(byte[] data) {
        int    pos = 0;
        char[] hex = new char[32];

        for (int i = 0; i < 16; i++) {
            hex[pos++] = getHexChar((byte)((data[i] & 0xF0) >> 4));
            hex[pos++] = getHexChar((byte)(data[i] & 0x0F));
        }

        return hex;
    }

    /**
     * 'Z' is returned only for values outside 0..15, which convertToHex never passes.
     */
    private static char getHexChar(byte value) {
        char ret;

        switch (value) {
        case 0:
            ret = '0';

            break;

        case 1:
            ret = '1';

            break;

        case 2:
            ret = '2';

            break;

        case 3:
            ret = '3';

            break;

        case 4:
            ret = '4';

            break;

        case 5:
            ret = '5';

            break;

        case 6:
            ret = '6';

            break;

        case 7:
            ret = '7';

            break;

        case 8:
            ret = '8';

            break;

        case 9:
            ret = '9';

            break;

        case 10:
            ret = 'a';

            break;

        case 11:
            ret = 'b';

            break;

        case 12:
            ret = 'c';

            break;

        case 13:
            ret = 'd';

            break;

        case 14:
            ret = 'e';

            break;

        case 15:
            ret = 'f';

            break;

        default:
            ret = 'Z';
        }

        return ret;
    } 

    
    /**
     * Any lookup failure, including an unknown package, gives false.
     */
    public static boolean isPackageExist(Context context, String pakName){
        try{
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pakName, 0);
            if(ai != null){
                return true;
            }
        }catch (Exception e) {
            Logger.d(Utils.class, "isPackageExist exception msg="+e.getMessage());
        }
        return false;
    }
    
    /**
     * Exact match against Constant.CLIENT_LINK_APPLICATION_LIST; a null name simply never matches.
     */
    public static boolean isClientLinkApplication(String pakName){
        try 
        {
            for(String app : Constant.CLIENT_LINK_APPLICATION_LIST) 
            {
                if(app.equals(pakName)) {
                    return true;
                }
            }
        }catch (Exception e)
        {
            Logger.e(Utils.class, e.toString(), e);
        }
                
        return false;
    }
    
    /**
     * Any failure, including an unknown package, returns the empty string; the log text reuses the
     * isPackageExist wording.
     */
    public static String getAppName(Context context, String pakName){
        try{
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(pakName, 0);
            String appName = (String) pm.getApplicationLabel(appInfo);
            return appName;
        }catch (Exception e) {
            Logger.d(Utils.class, "isPackageExist exception msg="+e.getMessage());
        }
        return "";
    }
    
    /**
     * True only when the channel's remote address matches both the load-balancer host and port,
     * with any overrides applied. A null channel or a non-IP address gives false.
     */
    public static boolean isLbServer(Channel ch) {
        boolean isLbServer = false;
        if (ch != null) {
            SocketAddress socketAddress = ch.getRemoteAddress();

            if (socketAddress instanceof InetSocketAddress) {
                InetSocketAddress addr = (InetSocketAddress)socketAddress;
                Logger.d(Utils.class, "Utils.getLbIp() = " + Utils.getLbIp()
                        + ", addr.getAddress().getHostName() = " + addr.getAddress().getHostName()
                        + ", Utils.getLbPort() = " + Utils.getLbPort()
                        + ", addr.getPort() = " + addr.getPort());
                // InetAddress.getHostName may perform a reverse lookup, so the match depends on
                // the peer's resolved name equalling the configured host string.
                if(Utils.getLbIp().equals(addr.getAddress().getHostName()) && Utils.getLbPort() == addr.getPort()){
                    isLbServer = true;
                }               
            }
        }
        return isLbServer;
    }
    
    /**
     * Returns the string "1" when the SIM is ready, else "0", for direct use as a flag value.
     */
    public static String isWapPushAvailable(Context context) {
        String isAvailable = "0";   // WAP PUSH 가능(1) / 불가(0)
        
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        if(manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            isAvailable = "1";
        }
        
        Logger.d(Utils.class, "isWapPushAvailable=" + (isAvailable.equals("1") ? "true" : "false"));
        return isAvailable;
    }
    
    /**
     * Formats with the default locale and time zone.
     */
    public static String printDate(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:sss", Locale.getDefault());
        return formatter.format(time);
    }
    
    //network
    public static String getNetType(Context context) {
    	String netType;
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A forced type set through setForceNetType replaces the detected one.
        if(getForceNetType()==null){
            if (networkInfo == null) {
                netType = "NONE";
            } else {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "WiFi";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                	// Mobile and WiMAX share the same labels: a roaming mobile network gives
                	// "3G-OB", a home one "3G". Other types give "UNKNOWN" and no active network
                	// gives "NONE".
                	if (networkInfo.isRoaming()) {
                        netType = "3G-OB";
                    } else {
                        netType = "3G";
                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                    if (networkInfo.isRoaming()) {
                        netType = "3G-OB";
                    } else {
                        netType = "3G";
                    }
                } else {
                    netType = "UNKNOWN";
                }
            }
            Logger.d(Utils.class, "netType="+netType);
        }else{
            netType = getForceNetType();
            Logger.e(Utils.class, "be careful!!! FORCE NET-TYPE =" + netType);
        }

        return netType;
    }

    /**
     * Clients below version code 200 get the legacy start action. Newer ones get the priority
     * broadcast, sent to the client's package only, plus an explicit start of the client's
     * service. When the client is absent or disabled, only the broadcast is sent, to every package.
     */
    public static void invokePushClient(Context context){
        Logger.d(KPNSApis.class, "pushManager::invokePushClient()");
        if(Utils.isExistClient(context) == true){
            int ver = Utils.getPushClientVer(context);
            
            // A client whose version lookup fails reports -1, so it also takes this legacy start
            // path.
            if(ver < 200){
                try {
                    Intent intent = new Intent("com.wellevik.pa.send.CLIENT_START");
                    context.startService(intent);
                } catch(IllegalArgumentException e) {
                    Logger.e(Utils.class, e.toString());
                }catch (Exception e) {
                    Logger.e(Utils.class, e.toString());
                }
            }else{
                Intent intent = new Intent("com.wellevik.pa.CHECK_SERVICE_PRIORITY");
                intent.putExtra("priority", Constant.PRIORITY_TYPE_START_CLIENT);
                ComponentName compName = new ComponentName("com.wellevik.pa", "com.wellevik.lib.service.PushClientService");
                // Restricting the intent to the client's package keeps the broadcast from reaching
                // other apps.
                intent.setPackage(compName.getPackageName());
                ServiceGateway.sendBroadcastWithPermission(context,intent, "com.tta.push.permission.Push_SEND");
                // The copy keeps the action and priority extra, and the component makes the
                // service start explicit.
                context.startService(new Intent(intent).setComponent(compName));
            }
        }else{
            Intent intent = new Intent("com.wellevik.pa.CHECK_SERVICE_PRIORITY");
            intent.putExtra("priority", Constant.PRIORITY_TYPE_START_CLIENT);
            ServiceGateway.sendBroadcastWithPermission(context,intent, "com.tta.push.permission.Push_SEND");
        }
    }
    
    /**
     * Parses "k=v&k=v" text into a little-endian packet. It holds a 2-byte entry count, then a
     * 2-byte key length and a 2-byte value length per entry, then all key and value bytes in the
     * same entry order.
     */
    public static byte[] parsePayloadVer1x(String msgBody){
        // byte[] keys use identity hashing and each getBytes call makes a new array, so repeated
        // keys become separate entries rather than overwriting.
        HashMap<byte[], byte[]> map = new HashMap<byte[], byte[]>();
        
        String[] splitValue = msgBody.split("&");
        
        for(int i=0;i<splitValue.length;i++){
            if(splitValue[i] == null) continue;
            if(splitValue[i].equals("")) continue;
            // An entry without "=" holds no pair and is skipped.
            if(!splitValue[i].contains("=")) continue;
            int firstEqualIdx = splitValue[i].indexOf("=");
            int last = splitValue[i].length();
            // Only the first "data." in the key is removed, and the value is everything after the
            // first "=", so it may itself contain "=".
            String key   = splitValue[i].substring(0, firstEqualIdx).replaceFirst("data\\.", "");
            String value = splitValue[i].substring(firstEqualIdx + 1, last);
            
            map.put(Utils.getBytes(key), Utils.getBytes(value));
        }
        
        
        // 2 bytes for the entry count.
        int __len = 2; 
        
        Set<byte[]> keySet = map.keySet();
        Iterator<byte[]> iter = keySet.iterator();

        while(iter.hasNext()){
            byte[] key = iter.next();
            // Each entry adds two length shorts plus its bytes. For "data.a=1&b=22", the length is
            // 2 + (4+1+1) + (4+1+2) = 15.
            __len = __len + 2 + 2 + key.length + map.get(key).length;
        }
        
        ByteBuffer packet = ByteBuffer.allocate(__len);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        
        // Add entry count
        packet.putShort((short) map.size());
        
        // Add key and value lengths
        iter = keySet.iterator();
        // The same key set is iterated three times without changes in between, so lengths and data
        // appear in matching order.
        while (iter.hasNext()){
            byte[] key = iter.next();
            packet.putShort((short)key.length);
            packet.putShort((short)map.get(key).length);
        }
        
        iter = keySet.iterator();
        while(iter.hasNext()){
            byte[] key = iter.next();
            packet.put(key);
            packet.put(map.get(key));
        }
        
        return packet.array();
    }
    
    /**
     * Empty string when there is no telephony service; otherwise whatever the subscriber id call
     * returns.
     */
    public static String getImsi(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager == null) {
            return "";
        } else {
            return manager.getSubscriberId();
        }
    }    
    
    public static boolean existPopupActivity(Context context) {
        boolean result = false;
        try {
            // Lists the activities declared by this app. When none are declared, activities is
            // null and the loop throws, which the catch turns into false.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            for(ActivityInfo activityInfo : info.activities) {
                if(activityInfo.name.equals("com.wellevik.lib.popup.PopupActivity")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Logger.e(Utils.class, e);
        }
        return result;
    }
    
    /**
     * The last line starting with "key=" wins, so ["a=1","a=2"] with key "a" gives "2". replace
     * removes every "key=" in that line, not just the prefix. With no match, or a null source, the
     * result is null.
     */
    public static String getNoticeValue(String[] source, String key){
        String returnValue = null;
        try {
            for(String line : source){
                if(line.startsWith(key + "=")){
                    returnValue = line.replace(key + "=", "");
                }
            }
        } catch (Exception e) {
            Logger.e(Utils.class, e);
        }
        return returnValue;
    }

    /**
     * Returns this app's versionName, or "00.00.00" when the lookup fails or the name is null.
     */
    public static String getMyVersionName(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Utils.class, e);
        }
        String defaultVersion = "00.00.00";
        String version = null;
        if (pInfo != null) {
            version = pInfo.versionName;
        }
        if (version != null) {
            return version;
        }
        return defaultVersion;
    }
    
    /**
     * A value of zero or more overrides the load-balancer port; a negative value behaves like
     * removeForceLbPort.
     */
    public static void setForceLbPort(final int port){
        forceLbPort = port;
    }
    
    public static int getForceLbPort(){
        return forceLbPort;
    }
    
    public static void removeForceLbPort(){
        forceLbPort = -1;
    }    
    /**
     * Any non-null value replaces the load-balancer host returned by getLbIp.
     */
    public static void setForceLbIp(final String ip){
        forceLbIp = ip;
    }
    
    public static String getForceLbIp(){
        return forceLbIp;
    }
    
    public static void removeForceLbIp(){
        forceLbIp = null;
    }
    
    /**
     * A non-null value makes getUserName skip the telephony reads, but it still passes through
     * getUniqueId.
     */
    public static void setForceUserName(final String userName){
        forceUserName = userName;
    }
    
    public static String getForceUserName(){
        return forceUserName;
    }
    
    public static void removeForceUserName(){
        forceUserName = null;
    }

    /**
     * A non-null value is returned by getNetType as-is.
     */
    public static void setForceNetType(final String netType){
        forceNetType = netType;
    }
    
    public static String getForceNetType(){
        return forceNetType;
    }
    
    public static void removeForceNetType(){
        forceNetType = null;
    }
    
    public static void setForceClientId(final String clientId){
        forceClientId = clientId;
    }
    
    public static String getForceClientId(){
        return forceClientId;
    }
    
    public static void removeForceClientId(){
        forceClientId = null;
    }
    
    /**
     * Stored only; getForceError is the sole reader here.
     */
    public static void setForceError(final ResponseData.ReturnCode retCode){
        forceError = retCode;
    }
    
    public static ResponseData.ReturnCode getForceError(){
        return forceError;
    }
    
    public static void removeForceError(){
        forceError = null;
    }

    //          마쉬멜로 버전에서 권한체크를 해본다.
    public static void checkPermission(Context context) {

        // Only from 6.0 on, where phone-state access needs a runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionAccepted = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, "안드로이드 6.0 KPNS 전화 권한 체크>>> " + permissionAccepted);
            // The prompt is skipped once the user has chosen never to be asked again.
            if (!(permissionAccepted) && !Prefs.isNeverAskAgain(context)) {

                try {
                    // NEW_TASK is needed because the context may not be an Activity.
                    context.startActivity(new Intent(context, GrantedPermission.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Error e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public static boolean isAvailableRequest(Context context) {

        // True once at least Constant.INTERVAL_CHECK_REQUEST_DELAY milliseconds have passed since
        // the stored request time.
        long prevRequestTime = Prefs.getReqeustTime(context);
        long currentTime = System.currentTimeMillis();
        //24시간
        if (currentTime - prevRequestTime >= Constant.INTERVAL_CHECK_REQUEST_DELAY){
            return true;
        }
        return false;

    }

    // 시간 계산
    public static long getNextTime(long time, int type , int add){
        long result = 0;

        Date date=new Date(time);
        Calendar cal= Calendar.getInstance();
        cal.setTime(date);                    // 넣으 날짜  설정



        // Only year, month and day-of-month types shift the time; any other type returns the input
        // unchanged. Calendar.add clamps the day, so Jan 31 plus one month lands on the last day
        // of February.
        switch (type) {
            case Calendar.YEAR:
                cal.add(Calendar.YEAR,add);
                break;
            case Calendar.MONTH:
                cal.add(Calendar.MONTH,add);
                break;
            case Calendar.DAY_OF_MONTH:
                cal.add(Calendar.DATE,add);
                break;

            default:
                break;
        }
        result = cal.getTimeInMillis();

        return result;
    }

    //        마쉬멜로(6.0) 미만 버전에서는 무조건 true
    public static boolean isRequestPermission(Context context){

        boolean result = false;

        // 버전 체크
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 6.0버전 이전은 모든 권한이 사용자 실제 동의 없이 자동 승인
            return true;
        }

        // A failing check leaves the result false.
        try {
            result =  (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        DbMsgLog.getInstance().putMsgLogForTester(context, "권한 횟수를 초기화 해야하나?." + result);

        // Granting resets the stored permission-request state kept in Prefs.
        if(result){
            Prefs.initRequestPermission(context);
        }
        return result;
    }

    public static String isDozePermission(Context context){

        String result = "0";
        // Returns "0" up to 5.1, "1" when the temporary whitelist call succeeds for the fixed
        // duration, and "2" when it does not.
        if(Build.VERSION.SDK_INT >Build.VERSION_CODES.LOLLIPOP_MR1){
            boolean isGuardWhitelisted = DozeWhitelistHelper.whitelistAppTemporarily(context, context.getPackageName(), 9999L, android.os.Process.myUserHandle());
            if (isGuardWhitelisted) {
                result = "1";
            } else {
                result = "2";
            }
        }
        return result;
    }

    // true : sim_state_ready //false : otherwise
    public static boolean isSimStateReady(Context context) {
        boolean isSimCheckResult = false;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only SIM_STATE_READY gives true; absent, locked and every other state give false.
        switch (tm.getSimState()) {

            case TelephonyManager.SIM_STATE_READY:

                isSimCheckResult = true;
                break;
            case TelephonyManager.SIM_STATE_ABSENT:

                isSimCheckResult = false;
                break;
        }
        return isSimCheckResult;
    }

    // TRUE : Owner false : Sub
    public static boolean isOwner(Context context) {
        // An error id of -1 also counts as not the owner.
        return 0 == Utils.getUserId(context);
    }

    //  -1 : error
    public static long getUserId(Context context) {

        // Only a forced -1 short-circuits; any other forced value, including the default 0, falls
        // through to the real lookup.
        final long forceId = Utils.getForceUserId();
        if (forceId == -1) {
            return forceId;
        }

        // Before 4.2 there are no multiple users, so every caller is the owner with id 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long userId = Prefs.getUserId(context);
            // -1 in Prefs means not yet cached. The serial number is looked up once and then
            // stored; if the lookup throws, -1 itself is stored and the lookup repeats on the next
            // call.
            if (userId == -1) {
                UserHandle userHandle = android.os.Process.myUserHandle();
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

                if (um != null) {

                    try {
                        userId = um.getSerialNumberForUser(userHandle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Prefs.setUserId(context, userId);
                } else {
                    userId = -1;
                }

            }
            return userId;
        } else {
            return 0;
        }
    }

    /**
     * Only -1 changes getUserId's result; removeForceUserId restores 0.
     */
    public static void setForceUserId(final long userId) {
        forceUserId = userId;
    }

    public static long getForceUserId() {
        return forceUserId;
    }

    public static void removeForceUserId() {
        forceUserId = 0;
    }

    /**
     * For a secondary user the id is appended with no separator, so "abc" with user id 10 gives
     * "abc10". Null or empty names, and the owner's names, are returned unchanged.
     */
    public static String getUniqueId(Context context, final String usrName) {
        String uniqueId = usrName;

        // 오너 유저(UserId가 0)가 아니면 userName에 UserId를 추가한다.
        if (!isOwner(context) && !isEmpty(usrName)) {
            uniqueId = usrName + getUserId(context);
        }

        return uniqueId;
    }

    public static String isPmode(Context context) {
        String result = "0";

        // "0" only for the owner id 0; secondary users and the error id -1 both give "1".
        if(getUserId(context) == 0){    // owner
            result = "0";
        } else {
            result = "1";
        }
        return result;
    }

}
