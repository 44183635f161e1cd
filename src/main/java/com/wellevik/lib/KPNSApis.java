/*
 * Connects the host app to an on-device push client and answers registration and connection-state
 * requests through it. requestInstance sets the static context and listener, starts a client when
 * none is running, and hands the listener a single shared instance once one is up. register and
 * getConnectionState choose between intents and a direct local-socket exchange, based on whether a
 * client is installed and on its version. The instance methods read the static context, so
 * requestInstance has to run first. Ping replies are cached in mCurrentRequestManagerInfo, and
 * GetStatus reads STATE_INFO from that cache.
 */
package com.wellevik.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.lib.connect.IpcMessage;
import com.wellevik.lib.connect.JsonMessage;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.ResultHolder;
import com.wellevik.lib.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class KPNSApis {
    /**
     * Sleeps the calling thread for howlong milliseconds; an interrupt is printed and swallowed,
     * so the caller simply resumes early.
     */
    private static void Wait(int howlong) {
        try {
            Thread.sleep(howlong);
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    /**
     * Holds the last values of STATE_INFO, SERVER_PKG_NAME, KEEP_ALIVE_TIME and LIB_VERSION
     * returned by PingToRQManager; GetStatus reads STATE_INFO from here.
     */
    JsonMessage mCurrentRequestManagerInfo = null;

    /**
     * Overwritten by every requestInstance call and read by all instance methods, so the most
     * recent caller's context is the one used.
     */
    private static Context mContext = null;
    private static OnKPNSInitializeEventListener mListener;
    /**
     * Shared instance, created lazily by requestInstance or by InitHandler, whichever needs it
     * first.
     */
    private static KPNSApis kpnsApis;
    /**
     * Kept in a field so the package's monitor socket stays bound after setPushLocalSocket
     * returns.
     */
    private static LocalServerSocket mPushLocalSocket;

    /**
     * Built at class load with no Looper argument, so it posts to the Looper of the thread that
     * loads the class; the polling thread reports through it so the listener runs on that thread.
     */
    private static Handler handler = new InitHandler();

    // Message 1 reports a successful initialization to the listener, 0 a failure.
    static final class InitHandler extends Handler {
        @Override
        public final void handleMessage( Message msg ) {
            switch ( msg.what ) {
            case 1:
                if ( kpnsApis == null ) {
                    // The same lazy creation as in requestInstance, for the path where the client
                    // had to be started first.
                    kpnsApis = new KPNSApis( mContext );
                }
                mListener.onSuccessInitialize( kpnsApis );
                break;
            case 0:
                mListener.onFailInitialize();
                break;
            }
        }
    }

    private static final int MAX_RETRY_COUNT = 5;

    /**
     * Returns after calling the listener when a client is already running, and otherwise starts
     * one and lets the handler call the listener later. Example: a client is installed but not
     * running, so invokePushClient is called and the result arrives after up to five polls.
     */
    public static void requestInstance( final Context context,
            final OnKPNSInitializeEventListener listener ) {

        mListener = listener;
        mContext = context;

        if ( Utils.isExistClient( context ) ) {
            if ( !Utils.isClientRunning() ) {
                invokePushClient( context );
                return;
            }
        }
        else {
            // With no client installed, readiness is judged by the second running-client test
            // instead.
            if ( !Utils.isMqtt2XRunning() ) {
                // Permission is requested again only when it is not yet granted and the stored
                // retry preference allows it.
                if ( !Utils.isRequestPermission( context )
                        && Prefs.isPermissionRetry( context ) ) {
                    Utils.checkPermission( context );
                }

                invokePushClient( context );
                return;
            }
        }

        if ( kpnsApis == null ) {
            kpnsApis = new KPNSApis( context );
        }

        mListener.onSuccessInitialize( kpnsApis );

    }

    /**
     * Also binds the package's monitor server socket; the null guard on kpnsApis in the callers
     * keeps this to one instance per process.
     */
    private KPNSApis(final Context context) {


        // The field initializer leaves this null, so the cache is created here on every
        // construction.
        if ( mCurrentRequestManagerInfo == null ) {
            mCurrentRequestManagerInfo = new JsonMessage();
        }
        setPushLocalSocket( context );

    }

    /**
     * Uses the intent path when no client is installed or the client version is 200 or above, and
     * the older-client path below 200. Example: version 150 calls registerToClient(false, ...).
     * GCM registration follows only when no client is installed.
     */
    public void register(String in_appID, String in_cpId) {
        Context context = mContext;
        Logger.d(getClass(), "register :: Call Status [111]");

        if ( !Utils.isExistClient( context ) ) {

            Logger.d( getClass(), "register :: Client is not exist." );

            registerToClient( true, context, in_appID, in_cpId );
        }
        else {

            Logger.d( getClass(), "register :: Client is exist." );

            if ( Utils.getPushClientVer( context ) < 200 ) {

                Logger.d( getClass(), "register :: Client is old version." );

                registerToClient( false, context, in_appID, in_cpId );
            }
            else {

                Logger.d( getClass(), "register :: Client is tta version" );
                registerToClient( true, context, in_appID, in_cpId );
            }

        }

        Logger.d( getClass(), "register :: Call Status [999]" );
        if ( !Utils.isExistClient( mContext ) ) {
            registerGCM();
        }
    }

    /**
     * Chooses the path the same way as the two-argument register, but takes an already-obtained
     * GCM id and auth key from the caller instead of registering with GCM, and stores both.
     */
    public void register(String in_appID,
            String in_cpId,
            String in_GCMAuthKey,
            String in_GCMRegistrationId ) {
        Context context = mContext;
        Logger.d(getClass(), "register :: Call Status [111]");
        if(!Utils.isExistClient(context)) {

            Logger.d(getClass(), "register :: Client is not exist.");
            registerToClient(true, context, in_appID, in_cpId);
        }
        else{

            Logger.d(getClass(), "register :: Client is exist.");
            if(Utils.getPushClientVer(context) < 200){

                Logger.d(getClass(), "register :: Client is old version.");
                registerToClient(false, context, in_appID, in_cpId);
            }
            else{

                Logger.d(getClass(), "register :: Client is tta version");
                registerToClient(true, context, in_appID, in_cpId);
            }

        }
        DbMsgLog.getInstance().putMsgLogForTester(context, "GCM 3rd앱 토큰 요청");
        // Handed on first: registerGCMRegiID acts only on an id that Constant does not hold yet.
        if (!Utils.isExistClient(context)) {
            ServiceGateway.registerGCMRegiID(context, in_GCMRegistrationId, in_GCMAuthKey);
        }
        // Kept in Constant for this process and in Prefs so that later runs can read them back.
        Constant.GCM_REGISTRATION_ID = in_GCMRegistrationId;
        Constant.GCM_AUTH_KEY = in_GCMAuthKey;
        Prefs.setGCMAuthKey(context, in_GCMAuthKey);
        Prefs.setGCMRegisterID(context, in_GCMRegistrationId);
        Logger.d(getClass(), "register :: Call Status [999]");
    }

    /**
     * Requests a GCM registration id only when GCMRegistrar has none stored. The register call is
     * asynchronous and nothing here sets Constant.GCM_REGISTRATION_ID afterwards, so it stays
     * empty after this call.
     */
    public void registerGCM() {
        final Context context = mContext;

        if ( !Utils.isPushClient( context ) ) {
            // Both checks throw when the device lacks GCM support or the manifest is incomplete,
            // and the exception propagates to the caller.
            GCMRegistrar.checkDevice( context );
            GCMRegistrar.checkManifest( context );

            Constant.GCM_REGISTRATION_ID = GCMRegistrar
                    .getRegistrationId( context );
            if ( TextUtils.isEmpty( Constant.GCM_REGISTRATION_ID ) ) {
                DbMsgLog.getInstance()
                        .putMsgLogForUser( context, "GCM REGISTER" );
                String senderId = "YOUR_GCM_SENDER_ID";
                GCMRegistrar.register( context, senderId );

            }
            else {
                DbMsgLog.getInstance().putMsgLogForUser(
                        context,
                        "GCM REGID : " + Constant.GCM_REGISTRATION_ID );
            }
        }
    }


    /**
     * A launch failure is only logged, so polling still runs and ends with a failure message after
     * the retries.
     */
    private static void invokePushClient(final Context context) {
        Logger.d( KPNSApis.class, "pushManager::invokePushClient()" );
        try {

            Utils.invokePushClient( context );

        }
        catch ( Exception e ) {
            Logger.e( KPNSApis.class, e.toString() );
        }

        Thread thread = new Thread( new Runnable() {

            @Override
            public void run() {

                // Poll once a second until a push client is running or the retries run out.
                for ( int i = 0; i < MAX_RETRY_COUNT; i++ ) {

                    // Success also needs the permission; a running client without it reports
                    // failure at once instead of polling again.
                    if ( Utils.isClientRunning()
                            || Utils.isMqtt2XRunning() ) {

                        if ( Utils.isRequestPermission( mContext ) ) {
                            KPNSApis.handler.sendEmptyMessage( 1 );
                        }
                        else {
                            KPNSApis.handler.sendEmptyMessage( 0 );
                        }

                        return;
                    }

                    Wait( 1000 );

                }

                // Reached after five polls with no running client, about five seconds in all.
                KPNSApis.handler.sendEmptyMessage( 0 );

            }
        }, KPNSApis.class.getName() );
        thread.start();

    }

    /**
     * The values returned by getConnectionState(Context) and matched in sendServiceStatus.
     */
    public static final int PUSH_CONNECTED = 0;
    public static final int PUSH_CONNECTING = 1;
    public static final int PUSH_DISCONNECTED = 2;

    /**
     * The client-specific branch only sends a status request. The returned value is read
     * separately from PushClientService, so it need not reflect the request just sent.
     */
    public int getConnectionState() {
        Context context = mContext;
        Logger.d(getClass(), "ConnectionState :: Call Status [111]");
        if (!Utils.isExistClient(context)) {

            Logger.d(getClass(), "ConnectionState :: Client is not exist.");

            getConnectionState(true, context);
        }
        else {

            Logger.d(getClass(), "ConnectionState :: Client is exist.");

            if (Utils.getPushClientVer(context) < 200) {

                Logger.d(getClass(), "ConnectionState :: Client is old version.");
                getConnectionState(false, context);
            }
            else {
                Logger.d(getClass(), "ConnectionState :: Client is tta version ");
                getConnectionState(true, context);
            }

        }

        Logger.d(getClass(), "ConnectionState :: Call Status [999]");
        return PushClientService.getPushClientState(context);
    }

    /**
     * When isTransaction is true, the same intent is sent as a permission-guarded broadcast and
     * then used to start a service. When it is false, the host package's permission decides
     * between starting a service and computing the status locally over the socket.
     */
    private void getConnectionState(boolean isTransaction, Context context) {

        if(isTransaction){

            Intent intent = new Intent("com.tta.push.intent.send.CHECK_STATUS_OF_SERVICE");
            intent.putExtra("package", context.getPackageName());
            ServiceGateway.sendBroadcastWithPermission(context, intent, "com.tta.push.permission.Push_RECEIVE");
            try {
                context.startService(intent);
            }catch(Exception e){
                Logger.d(this.getClass(), e.toString());
            }
        }
        else{

            // Checked against the host's own package name, so this tests whether the app itself
            // holds the permission.
            int permission = context.getPackageManager().checkPermission(
                    "com.kt.pns.permission.RECEIVE", context.getPackageName());

            if(permission != PackageManager.PERMISSION_DENIED){
                Intent intent = new Intent("com.wellevik.pa.send.SERVICE_STATUS");
                intent.putExtra("package", context.getPackageName());
                try {
                    context.startService(intent);
                }catch(Exception e){
                    Logger.d(this.getClass(), e.toString());
                }
            }
            else{
                sendServiceStatus(context);
            }
        }

    }

    /**
     * Maps the socket-derived state to a status broadcast whose category is the package name.
     * Example: state 1 sends status -2 with detail "connecting to server". It returns true on
     * every path that does not throw.
     */
    private boolean sendServiceStatus(Context context) {
        int state = 0;
        String pkg = context.getPackageName();
        try {
            state = getConnectionState(context);
        }
        catch (Exception e) {
            Logger.d(this.getClass(), e);
        }
        // The broadcast reports 1 only for a live connection, -2 otherwise.
        int status = -2;
        String statusStr;
        switch(state){
        case 0:
            status = 1;
            statusStr = "connected with server";
            break;
        case 1:
            statusStr = "connecting to server";
            break;
        default:
            statusStr = "disconnected with server";
            break;
        }


        Intent intent = new Intent(
                "com.wellevik.pa.receive.SERVICE_STATUS");
        intent.addCategory(pkg);
        intent.putExtra("status", status);
        intent.putExtra("detail", statusStr);
        context.sendBroadcast(intent);

        return true;

    }

    /**
     * Returns 2 without using the socket when the network is disabled or disconnected. Otherwise a
     * fresh ping decides: only the two exact strings compared here map to 0 or 1, and any other
     * value, empty included, gives 2.
     */
    public int getConnectionState(Context context) {
        ResultHolder nwinfo = Utils.getNetworkInfo(context);
        if (nwinfo.info == Utils.NetworkStatus.DISABLE || nwinfo.info == Utils.NetworkStatus.DISCONNECTED) {
            return 2;
        }

        String state = GetStatus(context);
        int connectionState = 2;
        if ("CONNECT".equals(state)) {
            connectionState = 0;
        }
        else if ("CONECTING".equals(state)) {
            connectionState = 1;
        }

        return connectionState;
    }

    /**
     * A failed ping gives "DISCONNECT". Otherwise it returns the cached STATE_INFO, which can date
     * from an earlier ping if the latest reply lacked the field. If STATE_INFO was never stored,
     * get throws and the method returns the empty string.
     */
    protected String GetStatus(Context context) {
        String sState = "";
        int ret = PingToRQManager(context);
        if (ret == -1) {
            sState = "DISCONNECT";
        }
        else {
            try {
                sState = (String) mCurrentRequestManagerInfo.get("STATE_INFO");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sState;
    }

    /**
     * Returns 0 when the write and read complete and -1 on any IOException, including a failed
     * connect or the 4-second read timeout. A reply that fails to parse is logged but still counts
     * as success and leaves the cache unchanged.
     */
    private int PingToRQManager(Context context) {
        int result = 0;
        LocalSocket localSocket = new LocalSocket();
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        try {
            inStream = new BufferedInputStream(
                    localSocket.getInputStream());
            outStream = new BufferedOutputStream(
                    localSocket.getOutputStream());
            // Makes a silent peer cause read to throw after four seconds instead of blocking
            // indefinitely.
            localSocket.setSoTimeout(4000);

            LocalSocketAddress localSocketAddr = new LocalSocketAddress(
                    "psw.local.ipc.desc");
            localSocket.connect(localSocketAddr);

            IpcMessage ipcMsg = new IpcMessage();
            JsonMessage req = new JsonMessage();
            req.setId(context.getPackageName());
            req.setMsgData("ok");
            ipcMsg.body = req.toString();
            ipcMsg.name = "_IPC_PING_REQ_";
            ipcMsg.write(outStream);
            ipcMsg.read(inStream);
            try {
                JsonMessage jsonMsg = new JsonMessage(ipcMsg.body);
                // Copies only keys that are present and non-null, so an absent key keeps its
                // earlier cached value.
                if (jsonMsg.isNull("STATE_INFO") == false)
                    mCurrentRequestManagerInfo.put(
                            "STATE_INFO",
                            jsonMsg.get("STATE_INFO"));
                if (jsonMsg.isNull("SERVER_PKG_NAME") == false)
                    mCurrentRequestManagerInfo.put(
                            "SERVER_PKG_NAME",
                            jsonMsg.get("SERVER_PKG_NAME"));
                if (jsonMsg.isNull("KEEP_ALIVE_TIME") == false)
                    mCurrentRequestManagerInfo.put(
                            "KEEP_ALIVE_TIME",
                            jsonMsg.get("KEEP_ALIVE_TIME"));
                if (jsonMsg.isNull("LIB_VERSION") == false)
                    mCurrentRequestManagerInfo.put(
                            "LIB_VERSION",
                            jsonMsg.get("LIB_VERSION"));
            }
            catch (Exception e) {
                Logger.d(this.getClass(), e);
            }

            outStream.close();
            outStream = null;
            inStream.close();
            inStream = null;
            localSocket.close();
            localSocket = null;
        }
        catch (IOException e) {
            Logger.d(this.getClass(), e);
            result = -1;
        }
        return result;
    }

    /**
     * The isTta path broadcasts REGISTER with appId, package and operator 2, guarded by the
     * permission. The other path sends cpId, either through a service start or directly over the
     * socket when the permission is denied.
     */
    private void registerToClient(boolean isTta, Context context, String in_appID,
            String in_cpId) {

        if ( isTta ) {
            DbMsgLog.getInstance().putMsgLogForUser( mContext, "등록 요청" );
            Intent intent = new Intent( "com.tta.push.intent.send.REGISTER" );
            intent.putExtra( "appId", in_appID );
            intent.putExtra( "package", context.getPackageName() );
            intent.putExtra( "operator", 2 );
            ServiceGateway.sendBroadcastWithPermission( context, intent,
                    "com.tta.push.permission.Push_RECEIVE" );
        }
        else {

            int permission = context.getPackageManager().checkPermission(
                    "com.kt.pns.permission.RECEIVE", context.getPackageName() );
            Logger.e( getClass(), "퍼미션 : " + permission );
            if ( permission != PackageManager.PERMISSION_DENIED ) {
                Intent intent = new Intent( "com.wellevik.pa.send.REGISTER" );
                intent.putExtra( "cpId", in_cpId );
                intent.putExtra( "package", context.getPackageName() );
                try {
                    context.startService( intent );
                }
                catch ( Exception e ) {
                    Logger.d( this.getClass(), e.toString() );
                }
            }
            else {
                // Registers directly over the local socket; the returned code is not used here.
                RegisgerID( in_cpId, context.getPackageName() );
            }
        }

    }

    /**
     * Binds a server socket named after the package name plus "_PUSH_MONITOR". If the bind fails,
     * for example because the name is already in use, the failure is only logged and the field
     * keeps its previous value.
     */
    public static void setPushLocalSocket(Context context) {
        String local_name = new StringBuilder( context.getPackageName() )
                .append( "_PUSH_MONITOR" ).toString();
        try {
            mPushLocalSocket = new LocalServerSocket( local_name );
        }
        catch ( Exception e ) {
            DbMsgLog.getInstance().putMsgLogForUser(
                    context,
                    "Already exist LocalServerSocket Exception." + e );
        }
    }

    /**
     * Sends an _IPC_CMD_REQ_ message carrying MQTT_REGISTER and device details to the same socket
     * address as the ping, then reads a reply whose content is not examined. Returns 0 on
     * completion and -1 on any exception. No timeout is set here, so the read waits on the peer.
     */
    protected int RegisgerID(String in_cpId, String in_pkg) {
        int result = 0;
        LocalSocket localSocket = new LocalSocket();
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;

        try {
            inStream = new BufferedInputStream(
                    localSocket.getInputStream());
            outStream = new BufferedOutputStream(
                    localSocket.getOutputStream());

            LocalSocketAddress localSocketAddr = new LocalSocketAddress(
                    "psw.local.ipc.desc");
            localSocket.connect(localSocketAddr);

            IpcMessage ipcMsg = new IpcMessage();
            String s = "MQTT_REGISTER";
            // Uses the static context rather than a parameter, so requestInstance must already
            // have set it.
            TelephonyManager tmanager = (TelephonyManager) mContext.
                    getSystemService(Context.TELEPHONY_SERVICE);
            JsonMessage req = new JsonMessage();
            // If filling a field throws, for instance when reading the phone number without the
            // needed permission, the error is logged and the request is sent with the fields set
            // up to that point.
            try {
                req.setId(in_pkg);
                req.setMsgData(s);
                req.put("CP_ID", in_cpId);
                req.put("MODELNAME", Build.MODEL);
                req.put("MANUFACT", Build.MANUFACTURER);
                req.put("OSVERSION", Build.VERSION.RELEASE);
                req.put("PHONENUMBER", tmanager.getLine1Number());
                req.put("DEVICE_ID", tmanager.getDeviceId());
            }
            catch (JSONException e) {
                Logger.d(this.getClass(), e);
            }
            catch (Exception e) {
                Logger.d(this.getClass(), e);
            }

            ipcMsg.body = req.toString();
            ipcMsg.name = "_IPC_CMD_REQ_";
            ipcMsg.write(outStream);
            ipcMsg.read(inStream);
            outStream.close();
            outStream = null;
            inStream.close();
            inStream = null;
            localSocket.close();
            localSocket = null;
        }
        catch (IOException e) {
            Logger.d(this.getClass(), e);
            result = -1;
        }
        catch (Exception e) {
            Logger.d(this.getClass(), e);
            result = -1;
        }
        return result;
    }

}
