/*
 * Decides through named local server sockets which process on the device acts as the push client
 * or the main push library, then feeds incoming intents to PushClientManager on a background
 * thread. onCreate applies a series of gates (user id, permission, foreground preference, presence
 * of a standalone client) and, if they pass, posts a message to StartupHandler. StartupHandler
 * binds the 2.x/5.x and 1.x sockets through occupyMainLibrary, creates the worker HandlerThread
 * with its IntentHandler, and calls initializeClient to register receivers, GCM and a six-hour
 * alarm. onStartCommand routes each intent through processCurrentIntent to dispatchIntent, holding
 * intents in the static pendingIntents queue while the 2.x socket is not held. onDestroy undoes
 * the registrations and closes the sockets, and it schedules a restart unless stopWithMessage set
 * libraryStopped.
 */
package com.wellevik.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.LocalServerSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.common.Config;
import com.wellevik.lib.connect.ConnectionEventListener;
import com.wellevik.lib.connect.IpcClient;
import com.wellevik.lib.connect.JsonMessage;
import com.wellevik.lib.connect.RequestManager;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.net.ConnectionManager;
import com.wellevik.lib.receiver.LocalEventReceiver;
import com.wellevik.lib.receiver.SsomonResponseReceiver;
import com.wellevik.lib.receiver.ThirdPartyReceiver;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

public class PushClientService extends Service
{
	/**
	 * Non-null marks this process as the push client; processCurrentIntent and occupyMainLibrary
	 * branch on it, and acquireMqtt2x may also hold it briefly in a library process.
	 */
	private LocalServerSocket clientRunningSocket = null;
	/**
	 * Non-null means this instance owns the main-library role; processCurrentIntent queues intents
	 * until it is set.
	 */
	private LocalServerSocket mqtt2xSocket = null;
	private LocalServerSocket mqtt5xSocket = null;
	private LocalServerSocket mqttSocket = null;
	/**
	 * Written by StartupHandler on the main thread and read in onDestroy; it stays null if startup
	 * never reached the worker setup.
	 */
	private volatile Looper workerLooper;
	/**
	 * Null until StartupHandler finishes occupying the sockets; a dispatch before then ends in
	 * dispatchIntent's catch block and is only logged.
	 */
	private volatile IntentHandler intentHandler;
	private ThirdPartyReceiver thirdPartyReceiver;
	private SsomonResponseReceiver ssomonResponseReceiver;
	private LocalEventReceiver localEventReceiver;
	private RequestManager clientConnector;
	private Context appContext;
	/**
	 * Set by stopWithMessage and by the failed client-socket bind in onCreate; while true,
	 * onDestroy skips AppHelper.scheduleRestart, and it is reset at the end of onDestroy.
	 */
	private boolean libraryStopped;
	/**
	 * Static, so queued intents outlive a single service instance within the process; they are
	 * drained in arrival order once mqtt2xSocket is held.
	 */
	private static LinkedBlockingQueue<Intent> pendingIntents = new LinkedBlockingQueue<>();
	/* priority 획득 시도 회수 */
	private int mGetPriorityTryCount = 0;
	private StartupHandler startupHandler;
	/**
	 * Static flags let acquireMqtt2x and acquireMqtt1x skip rebinding when a socket is already
	 * open in this process; onDestroy clears them when it closes the sockets.
	 */
	private static boolean mqtt2xSocketsOpen = false;
	private static boolean mqttSocketOpen = false;
	/**
	 * Latest intent from onStartCommand, which may be null on a sticky restart.
	 */
	private Intent currentIntent = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.d(getClass(), "onCreate :: Call Status [111]");

		appContext = this;
		// UserMangerID 조회
		if (Utils.getUserId(appContext) == -1)
		{
			stopWithMessage("UserMangerID 조회에 실패하였습니다.");
			return;
		}

		// Uses stopSelf rather than stopWithMessage, so libraryStopped stays false and no
		// DISCONNECT update is sent; only the push client app with a deny count of 0 and the retry
		// preference set asks for permission again.
		if (!Utils.isRequestPermission(getApplicationContext())){

			if (Utils.isPushClient(this) && Prefs.getServiceDenyCount(this) == 0)
			{
				if (Prefs.isPermissionRetry(this))
					Utils.checkPermission(this);
			}

			stopSelf();
			return;
		}

		if(!Prefs.isForeground(appContext)){
			stopWithMessage("BACKGROUND Client입니다.");
			return;
		}

		Logger.d(getClass(), "onCreate :: Call Status [222]");

		// Local Socket Open
		if (Utils.isPushClient(this)) {
			Logger.d(getClass(), "저는 푸시 클라이언트 입니다.");

			// 로컬소켓 등록
			try {
				// Binding fails if another process already holds this name, which is how a second
				// running client instance is detected.
				clientRunningSocket = new LocalServerSocket(Constant.LOCALSOCKET_CLIENT_RUNNING);
				Logger.d(getClass(), "onCreate :: Call Status [333]");
			} catch (Exception e) {
				e.printStackTrace();
				clientRunningSocket = null;
				libraryStopped = true;
				DbMsgLog.getInstance().putMsgLogForUser(this, "푸시 클라이언트가 존재합니다.");
				// Unlike the other exits, this one does not call stopSelf; libraryStopped keeps
				// onDestroy from scheduling a restart.
				return;
			}

		} else {
			Logger.d(getClass(), "저는 푸시 라이브러리 입니다.");

			Logger.d(getClass(), "onCreate :: Call Status [444]");

			// The library looks for a standalone client only when it has both permission and
			// network. If the client exists, the library stops whether or not the client was
			// running, after asking an idle client to start. Otherwise execution falls through and
			// the library competes for the main-library role.
			if (Utils.isRequestPermission(getApplicationContext()) && Utils.isNetworkAvailable(getApplicationContext())) {

				if (Utils.isExistClient(this)) {
					Logger.d(getClass(), "푸시 클라이언트가 존재합니다.");

					if (Utils.isClientRunning()) {
						Logger.d(getClass(), "푸시 클라이언트가 존재하며, 동작중입니다.");
						stopWithMessage("푸시 클라이언트가 존재하며, 동작중입니다.");
						return;

					} else {
						Logger.d(getClass(), "푸시 클라이언트가 존재하지만, 동작하지 않아 기동 요청합니다.");
						try {
							Utils.invokePushClient(this);
						} catch (Exception e) {
							Logger.e(getClass(), e.toString());
						}
						stopWithMessage("푸시 클라이언트가 존재하지만, 동작하지 않아 기동 요청합니다.");
						return;
					}
				} else {
					Logger.d(getClass(), "푸시 클라이언트가 존재하지 않습니다.");
				}
			}
		}

		Logger.d(getClass(), "onCreate :: Call Status [555]");


		// The message defers socket acquisition until onCreate has returned, but StartupHandler
		// runs on the main looper, so the 2-second retry sleeps happen on the main thread.
		startupHandler = new StartupHandler(getMainLooper());
		startupHandler.sendEmptyMessage(1);
		DbMsgLog.getInstance().putMsgLogForUser(this, "서비스가 시작되었습니다.");

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only when the ServiceRunning preference is already true is the intent processed now. On
		// a fresh start the preference is set and the intent is only stored in currentIntent.
		super.onStartCommand(intent, flags, startId);

		try
		{

			if (Prefs.getServiceRunning(appContext)) {

				Logger.d(getClass(), "onStartCommand() startId=" + startId + ", flags=" + flags + ", intent=" + intent);
				currentIntent = intent;
				processCurrentIntent();

			}else{

				Prefs.setServiceRunning(appContext, true);
				Logger.d(getClass(), "not service Running onStartCommand() startId="+startId+", flags="+flags+", intent="+intent);

				currentIntent = intent;
			}



			// When permission is gone, START_NOT_STICKY keeps the system from recreating the
			// service. Every other path, including a caught exception, returns START_STICKY.
			if(!Utils.isRequestPermission(getApplicationContext())){
				stopWithMessage("접근권한이 없어 종료합니다.");

				return START_NOT_STICKY;
			}



			return START_STICKY;
		}
		catch (Exception e)
		{
			Logger.e(getClass(), e);
		}

		return START_STICKY;
	}

	/**
	 * Routes currentIntent by action and by this process's role: service-level actions come first,
	 * then library-process and client-process handling.
	 */
	private void processCurrentIntent(){
		try
		{
			// A null intent or a priority check becomes a synthetic START_SERVICE. An intent with
			// no action throws in equals and ends in the generic catch unprocessed.
			if(currentIntent == null || currentIntent.getAction().equals("com.wellevik.pa.CHECK_SERVICE_PRIORITY")){
				DbMsgLog.getInstance().putMsgLogForTester(this, "Intent=" + currentIntent);
				Intent i = new Intent("START_SERVICE");
				dispatchIntent(i);
			}else if(currentIntent.getAction().equals("DEV_ENV_INFO")){
				// Both branches return without dispatching; only the flag and context checks run.
				String devEnvInfoFlags = Prefs.getDevEnvInfoFlags(appContext);

				if((devEnvInfoFlags != null) && devEnvInfoFlags.contains("1")){
					if (appContext == null) {
						return;
					}

				
				}else{
					return;
				}
			}else if(currentIntent.getAction().equals("FINISH_SERVICE")){
				stopWithMessage("서비스 종료 요청을 받았습니다.");
			}else{
		
				// Library process: FINISH_LIBRARY schedules a restart and stops unless already
				// stopped, a non-main library stops, and the main library dispatches.
				if(clientRunningSocket == null){
					if(currentIntent.getAction().equals("FINISH_LIBRARY")){
						if(!libraryStopped){
							AppHelper.scheduleRestart(this, true);
							stopWithMessage("라이브러리 서비스 종료 요청을 받았습니다.");
						}
					}else if (mqtt2xSocket == null){
						stopWithMessage("메인 라이브러리가 아닙니다.");
					}else{
						dispatchIntent(currentIntent);
					}
				}else{

					// Client process: an intent carrying a non-empty onlyPushClient extra starts
					// initializeClient before the 2.x socket is held.
					if(mqtt2xSocket == null){
						if(!Utils.isEmpty(currentIntent.getStringExtra("onlyPushClient"))){
							// 클라이언트로 시작하는 경우
							initializeClient();
						}
					}

					// Intents wait in the queue until the 2.x socket is held; then the queue is
					// drained oldest first and the current intent goes last, so arrival order is
					// kept.
					if(mqtt2xSocket == null){
						pendingIntents.add(currentIntent);
					}else{
						Intent i;
						i = pendingIntents.poll();
						while(i != null){
							dispatchIntent(i);

							i = pendingIntents.poll();

							// Spaces the handoffs 50 ms apart, so draining 4 queued intents blocks
							// the caller about 200 ms.
							Thread.sleep(50);
						}

						dispatchIntent(currentIntent);
					}
				}
			}
		}catch(NoSuchElementException e){
			Logger.e(getClass(), e);
		}catch(Exception e){
			Logger.e(getClass(), e);
		}		
	}


	/**
	 * Client process: retries acquireMqtt2x every 2 s and returns true even after the retry budget
	 * is spent. Library process: makes one attempt, and StartupHandler stops the service if that
	 * attempt fails. mGetPriorityTryCount is shared with the 1.x loop and never reset, so 15
	 * retries (about 30 s of sleep) is the total budget for both loops in this instance.
	 */
	private boolean occupyMainLibrary(){
		if (clientRunningSocket != null) {
			// 클라이언트 사용자인 경우 2초마다 최대 15번 재시도
			while (!acquireMqtt2x()) {
				if (mGetPriorityTryCount >= 15) {
					break;
				} else {
					Logger.d(getClass(), "mGetPriorityTryCount=" + mGetPriorityTryCount);
					mGetPriorityTryCount++;
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						Logger.e(getClass(), e);
					}
				}
			}
			
			DbMsgLog.getInstance().putMsgLogForTester(this, "occupyMainLibrary complete");
			return true;
		} else {
			return acquireMqtt2x();
		}
	}
	
	private void initializeClient(){
		// 소켓 서버 생성
		JsonMessage message = new JsonMessage();
		try
		{
			message.put("STATE_INFO", "CONNECT");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Any startServer result other than 1 stops the service before anything is registered.
		clientConnector = new RequestManager(this, message.toString());

		if (clientConnector.startServer() != 1) {
			stopWithMessage("푸시 클라이언트가 존재합니다.");
			return;
		}
		
		// Cleared in onDestroy only when permission has been lost.
		Prefs.setMainLibApp(this, true);

		// 1초 후 priority 확인 요청을 보낸다.
		Logger.d(getClass(), "sendCheckPriority set");

		// Requires intentHandler, which StartupHandler creates before calling this method. After 1
		// s it broadcasts the package and cancel-schedule priority, delivered only to holders of
		// the given permission.
		intentHandler.postDelayed(new Runnable() {
			public void run() {
				Intent i = new Intent("com.wellevik.pa.CHECK_SERVICE_PRIORITY");
				i.putExtra("package", getPackageName());
				i.putExtra("priority", Constant.PRIORITY_TYPE_CANCEL_SCHEDULE);
				ServiceGateway.sendBroadcastWithPermission(getApplicationContext(), i, "com.tta.push.permission.Push_SEND");
			}
		}, 1000);
		
		
		// The third-party and IPC response receivers are registered only in a library process, so
		// in a client process onDestroy finds them null and skips them.
		if (!Utils.isPushClient(this)) {
			// Device Mangement Solution 으로 부터 인터페이스 수행을 위한 Interface Broadcast Receiver 등록
			thirdPartyReceiver = new ThirdPartyReceiver();

			IntentFilter deviceManagementFilter = new IntentFilter();
			deviceManagementFilter.addAction("com.tta.push.intent.send.REGISTER");
			deviceManagementFilter.addAction("com.tta.push.intent.send.ACK");
			deviceManagementFilter.addAction("com.tta.push.intent.send.CHECK_STATUS_OF_MY_PUSH");
			deviceManagementFilter.addAction("com.tta.push.intent.send.CHECK_STATUS_OF_SERVICE");
			deviceManagementFilter.addAction("com.tta.push.intent.send.CHECK_SERVICE_AVAILABILITY");

			registerReceiver(thirdPartyReceiver, deviceManagementFilter);
		}
		
		// One action carries this app's package name, so each library receives its own responses.
		if (!Utils.isPushClient(this)) {

			ssomonResponseReceiver = new SsomonResponseReceiver();

			IntentFilter ssomonResponseFilter = new IntentFilter();
			ssomonResponseFilter.addAction("IPC.PUSH.BR.REC_" + appContext.getPackageName());
			ssomonResponseFilter.addAction("IPC.PUSH.PSW.BROADCAST.REC");
			ssomonResponseFilter.addAction("IPC.PUSH.PSW.BROADCAST.CLOSETIME");
			ssomonResponseFilter.addAction("IPC.PUSH.PSW.BROADCAST.CLOSED");
			ssomonResponseFilter.addAction("IPC.PUSH.PSW.BROADCAST.CONNECT");
			ssomonResponseFilter.addAction("IPC.PUSH.PSW.BROADCAST.SAVE_DEVICEID");

			registerReceiver(ssomonResponseReceiver, ssomonResponseFilter);
		}
		
		// 로컬 이벤트 예외처리
		localEventReceiver = new LocalEventReceiver();
		// Registered in both roles. TIME_TICK reaches only runtime-registered receivers, once a
		// minute.
		IntentFilter localEventFilter = new IntentFilter();
		localEventFilter.addAction("DELETE_PUSH_MSG");
		localEventFilter.addAction(Intent.ACTION_TIME_TICK);
		//6.0 이상부터 Doze 상태 체크를 위한 접수써비스
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
			// These actions exist from API 23, the first level above LOLLIPOP_MR1.
			localEventFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
			localEventFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		}

		registerReceiver(localEventReceiver, localEventFilter);

		try
		{
			// checkDevice and checkManifest throw when GCM is unusable; both caught types lead to
			// GCMRegistrar.onDestroy. An empty stored registration id starts a new registration.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);

			Constant.GCM_REGISTRATION_ID = GCMRegistrar.getRegistrationId(this);
			if (TextUtils.isEmpty(Constant.GCM_REGISTRATION_ID))
			{
				DbMsgLog.getInstance().putMsgLogForUser(this, "GCM REGISTER");
				GCMRegistrar.register(this, new String[]{"YOUR_GCM_SENDER_ID"});
			}
			else
			{
				DbMsgLog.getInstance().putMsgLogForUser(this, "GCM REGID : " + Constant.GCM_REGISTRATION_ID);
			}
		} catch (Error e)
		{
			GCMRegistrar.onDestroy(this);
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			GCMRegistrar.onDestroy(this);
			e.printStackTrace();
		}


		// 최초 한번만 버전명과 해당 KPNS가 HAS버전인지 아닌지 체크 해 준다.
		if(Config.versionName == null) {
			PackageInfo info;
			try
			{
				// Config.versionName being null limits this block to once per process, which also
				// keeps the static KPNS_VERSION from getting a second L or C prefix.
				info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),0);
				Config.versionName = info.versionName;
				
				Config.isPushClientApp = appContext.getPackageName().equals("com.wellevik.pa");
				
				if(!Config.isPushClientApp)
        		{
	        		Constant.KPNS_VERSION = "L"+Constant.KPNS_VERSION;
        		}
        		else
        		{
        			Constant.KPNS_VERSION = "C"+Constant.KPNS_VERSION;
        		}
			} catch (Exception e)
			{
				Logger.d(getClass(), e);
			}
			
		}
		
		// from 2.x App Information on Device
		boolean result=false;
		
		// The preference is set only on success, so a failed import is retried on the next
		// initialization.
		boolean isInitializePreApp = Prefs.isInitializePreApp(appContext);
		if(!isInitializePreApp){
			
			Logger.d(getClass(), "isInitializePreApp Result = " + isInitializePreApp);
			
			DbMsgLog.getInstance().putMsgLogForTester(appContext, "이전 버전의 앱 정보를 DB에 구성합니다.");
			
			AppHelper appHelper = new AppHelper(appContext);
			result = appHelper.insertPreVersionApps();
			
			if(result){
				Prefs.setInitializePreApp(appContext, true);
				DbMsgLog.getInstance().putMsgLogForTester(appContext, "앱 정보를 DB 구성 결과 : 성공");
			} else {
				DbMsgLog.getInstance().putMsgLogForTester(appContext, "앱 정보를 DB 구성 결과 : 실패");
			}
		}
		
		
		// 푸시 메시지 삭제 알람 메니저 등록
		Logger.d(getClass(), "푸시 메시지 삭제 알람을 등록합니다.");
		
		// First fires six hours from now and then every six hours, waking the device.
		long triggerAt = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR * 6;
		Intent closeMessageIntent = new Intent("DELETE_PUSH_MSG");
		closeMessageIntent.setPackage(getPackageName());
		// The request code, action, package and flag match those in onDestroy, so the cancel there
		// finds this same PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Constant.REQ_ACTION_DELETE_PUSH_MSG,closeMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager closeMessageAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		closeMessageAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, AlarmManager.INTERVAL_HOUR * 6, pendingIntent);
		
	}

	/*
	 * 2.x/5.x 로컬 소켓을 점유하여 메인 라이브러리 여부를 결정한다.
	 */
	private boolean acquireMqtt2x() {
		// Binds the 2.x and 5.x names once per process. If either bind throws, the 2.x socket is
		// closed, both fields and the flag are cleared, and false is returned. A client process
		// also broadcasts FINISH_LIB to ask the current holder to step down before the caller
		// retries.
		try {
			if (!mqtt2xSocketsOpen) {
				mqtt2xSocket = new LocalServerSocket(Constant.LOCALSOCKET_MQTT_2X);
				mqtt5xSocket = new LocalServerSocket(Constant.LOCALSOCKET_MQTT_5X);
				mqtt2xSocketsOpen = true;
			}
		} catch (Exception e) {
			Logger.e(getClass(), e);
			try {
				if (mqtt2xSocket != null) mqtt2xSocket.close();
			} catch (IOException ioe) {
				Logger.e(getClass(), ioe);
			}
			mqtt2xSocket = null;
			mqtt5xSocket = null;
			mqtt2xSocketsOpen = false;

			if (clientRunningSocket != null) {
				//서비스 종료 메세지 전송

				DbMsgLog.getInstance().putMsgLogForUser(this, "메인 라이브러리(2.x)에 종료를 요청합니다.");
				Intent i = new Intent("com.wellevik.pa.CHECK_SERVICE_PRIORITY");
				i.putExtra("priority", Constant.PRIORITY_TYPE_FINISH_LIB);
				ServiceGateway.sendBroadcastWithPermission(getApplicationContext(), i, "com.tta.push.permission.Push_SEND");
			}
			return false;
		}
		// When no client is installed or running, the library holds the client-running name only
		// while the 1.x loop runs and releases it at the end.
		if (!Utils.isExistClient(this) && !Utils.isClientRunning()) {
			try {
				clientRunningSocket = new LocalServerSocket(Constant.LOCALSOCKET_CLIENT_RUNNING);
			} catch (Exception e) {
				Logger.e(getClass(), e);
			}
		}
		// Each failed attempt has acquireMqtt1x ask the holder to terminate, then waits 2 s. The
		// method returns true whether or not 1.x was obtained.
		while (!acquireMqtt1x()) {

			if (mGetPriorityTryCount >= 15) {
				break;
			} else {
				Logger.d(getClass(), "mGetPriorityTryCount=" + mGetPriorityTryCount);
				mGetPriorityTryCount++;
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					// 2초마다 15번 재시도 한다.
					Logger.e(getClass(), e);
				}
			}
		}
		if (!Utils.isExistClient(this) && clientRunningSocket != null) {
			try {
				clientRunningSocket.close();
			} catch (IOException e) {
				Logger.e(getClass(), e);
			}
			// Socket 이 모두 닫혀야 네이티브 리소스가 반환됨
			clientRunningSocket = null;
		}
		return true;
	}

	/**
	 * The static flag short-circuits repeat calls. Success also sets the ServiceRunning
	 * preference, so later onStartCommand calls process intents immediately.
	 */
	private boolean acquireMqtt1x() {
		try {
			if(mqttSocketOpen){
				return true;
			} else {
				mqttSocket = new LocalServerSocket(Constant.LOCALSOCKET_MQTT);
				
				mqttSocketOpen = true;
				Prefs.setServiceRunning(getApplicationContext(), true);
				return true;
			}
		} catch (Exception e) {
			Logger.e(getClass(), e);
			mqttSocket = null;
			
			DbMsgLog.getInstance().putMsgLogForUser(this, "메인 라이브러리(1.x)에 종료를 요청합니다.");

			IpcClient client = new IpcClient(this);
			client.requestTerminate();

			return false;
		}
	}

	/**
	 * Intent를 작업 스레드의 IntentHandler로 전달한다.
	 *
	 * @param i
	 */
	private void dispatchIntent(Intent i)
	{
		// For TOKEN_ALLOCATE, apps past their expiry are updated first, and a re-register is sent
		// if any changed. A null intent skips these checks but is still posted.
		try{
			if (i != null) {
				DbMsgLog.getInstance().putMsgLogForDeveloper(appContext, "onStartCommand ACTION=" + i.getAction());
				
				if (i.getAction().equals("TOKEN_ALLOCATE")) {
					// 토큰을 표현하는 APP_ID 리스트 중에 만료일이 지난 데이터가 있는 경우
					// 삭제할 토큰 리스트를 전달해야 한다.
					if(DbAppInfo.updateExpiredApp(this) > 0){
						DbMsgLog.getInstance().putMsgLogForTester(this, "updateExpiredApp(context) > 0");
						ServiceGateway.sendReRegister(this);
					}
				}
	
			}
	
			// Handing off through the message queue runs the work on the worker thread, one intent
			// at a time in posting order.
			Message msg = intentHandler.obtainMessage();
			msg.obj = i;
			intentHandler.sendMessage(msg);			
		}catch(Exception e){
			Logger.e(getClass(), e);
		}
	}

	/*
	 *  onStartCommand 에서 넘긴 Intent를 실제 구현 로직을 수행하는 부분으로 분기 시킨다.
	 */
	final class IntentHandler extends Handler
    {
        private PushClientService service;

        public IntentHandler(Looper looper)
        {
            super(looper);
            service = PushClientService.this;
        }

        /**
         * Runs on the background HandlerThread, so PushClientManager work never blocks the main
         * thread.
         */
        public final void handleMessage(Message msg)
        {
            super.handleMessage(msg);	  
            Intent i = (Intent)msg.obj;
            PushClientManager.getInstance(service.getApplicationContext()).handleIntent(i);
			// Releases the wake lock when the intent was started through WakefulBroadcastReceiver;
			// other intents are left untouched.
			WakefulBroadcastReceiver.completeWakefulIntent(i);
        }
    }
	
	/*
	 * StartupHandler 실제 Intent를 Process 수행하는 IntentHandler(IpcHandler) 생성한다.
	 */
	final class StartupHandler extends Handler
    {
        private PushClientService service;
        public StartupHandler(Looper looper)
        {
            super(looper);
            service = PushClientService.this;
        }

        /**
         * Only what == 1 is handled; any other message does nothing.
         */
        public final void handleMessage(Message message)
        {
            super.handleMessage(message);
            switch(message.what)
            {
            case 1:
                if(!occupyMainLibrary()){
                    Logger.d(getClass(), "onCreate :: Call Status [555-1]");
                    stopWithMessage("메인 라이브러리가 있어서 종료합니다.");
                    return;
                }else{
                	Logger.d(service.getClass(), "onCreate :: Call Status [666]");
                	
                	Logger.d(service.getClass(), "서비스가 시작되었습니다.");

                	Logger.d(service.getClass(), "onCreate :: Call Status [777]");

                	HandlerThread handlerthread = new HandlerThread("KPNS-Client", Process.THREAD_PRIORITY_BACKGROUND);
                    handlerthread.start();
                    
                    Logger.d(service.getClass(), "onCreate :: Call Status [888]");
                    

                    // intentHandler must exist before initializeClient, which posts its delayed
                    // broadcast through it.
                    service.workerLooper = handlerthread.getLooper();
                    service.intentHandler = new IntentHandler(workerLooper);

                    initializeClient();

                    Logger.d(service.getClass(), "onCreate :: Call Status [999]");
                    
                    return;
                }
                
            }
        }
    }
	
	@Override
	public void onDestroy()
	{
		// Steps: clear the running flag, cancel the alarm, unregister receivers, release the
		// manager and server, stop the worker, then close sockets. A throw skips the remaining
		// steps, but the finally block still stops PushClientManager.
		try
		{
			Logger.d(getClass(), "onDestory()");

			DbMsgLog.getInstance().putMsgLogForUser(appContext, "서비스를 종료 중입니다.");
			// With the flag false, the next onStartCommand treats its intent as a fresh start.
			Prefs.setServiceRunning(appContext, false);

			Logger.d(getClass(), "푸시 메시지 삭제 알람을 해제합니다.");
			
			Intent closeMessageIntent = new Intent("DELETE_PUSH_MSG");
			closeMessageIntent.setPackage(getPackageName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Constant.REQ_ACTION_DELETE_PUSH_MSG, closeMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager closeMessageAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			closeMessageAlarmManager.cancel(pendingIntent);
			

			
			if (thirdPartyReceiver != null) {
				unregisterReceiver(thirdPartyReceiver);
			}
			
			if (ssomonResponseReceiver != null) {
				unregisterReceiver(ssomonResponseReceiver);
			}

			if (localEventReceiver != null) {
				unregisterReceiver(localEventReceiver);
			}
			
			PushClientManager.getInstance(appContext);
			PushClientManager.release();

			if (clientConnector != null)
			{
				clientConnector.stopServer();
				clientConnector = null;
			}

			// Quitting the looper ends the worker thread; intents still queued on it are
			// discarded.
			if (workerLooper != null) {
				workerLooper.quit();
				workerLooper = null;
			}

			if (clientRunningSocket != null) {
				try {
					clientRunningSocket.close();
					clientRunningSocket = null;
				} catch (Exception ex) {

					ex.printStackTrace();
					Logger.i(getClass(), "close LocalServerSocket fail.");
				}
			}

			// A restart is scheduled only when the service was not stopped deliberately. A process
			// holding both the 2.x and 1.x sockets calls scheduleRestart twice, once here and once
			// for the 1.x socket. Resetting the static flag lets a later instance in the same
			// process rebind.
			if (mqtt2xSocket != null) {

				// 정상적인 서비스 종료가 아닌, 비정상 종료 시에만
				// AppHelper.scheduleRestart 를 계속 가동한다.
				if(!libraryStopped){
					AppHelper.scheduleRestart(this, false);
				}

				try {
					mqtt2xSocket.close();
					mqtt2xSocket = null;
					mqtt2xSocketsOpen = false;
				} catch (Exception ex) {

					ex.printStackTrace();
					Logger.i(getClass(), "close LocalServerSocket fail.");
				}
			}
			
			if (mqtt5xSocket != null) {
				try {
					mqtt5xSocket.close();
					mqtt5xSocket = null;
				} catch (Exception ex) {

					ex.printStackTrace();
					Logger.i(getClass(), "close LocalServerSocket fail.");
				}
			}

			if (mqttSocket != null) {

				// 정상적인 서비스 종료가 아닌, 비정상 종료 시에만
				// AppHelper.scheduleRestart 를 계속 가동한다.
				if(!libraryStopped){
					AppHelper.scheduleRestart(this, false);
				}

				try {
					mqttSocket.close();
					mqttSocket = null;
					
					mqttSocketOpen = false;
				} catch (Exception ex) {

					ex.printStackTrace();
					Logger.i(getClass(), "close LocalServerSocket fail.");
				}
			}

			// The main-library mark survives a normal stop and is cleared only when permission is
			// gone.
			if (!Utils.isRequestPermission(getApplicationContext())){
				Prefs.setMainLibApp(getApplicationContext(), false);
			}

			// Reset so that a later instance in the same process starts with restarts enabled.
			libraryStopped = false;

			DbMsgLog.getInstance().putMsgLogForUser(appContext, "서비스가 종료되었습니다.");
		}
		catch(Exception e)
		{
			Logger.d(getClass(), e);
		}finally{
			// Runs even when cleanup threw, before super.onDestroy.
			PushClientManager.getInstance(appContext).stop();
		}

		super.onDestroy();
	}

	private void stopWithMessage(String message)
	{
		// libraryStopped keeps onDestroy from scheduling a restart. Listeners are told DISCONNECT,
		// and stopSelf leads to onDestroy later rather than inside this call.
		DbMsgLog.getInstance().putMsgLogForUser(this, message);

		libraryStopped = true;

		ConnectionEventListener eventListener = ConnectionManager.getInstance().getEventListener();
		
		if (eventListener != null) {
			eventListener.updateInfo("STATE_INFO", "DISCONNECT");
		}

		stopSelf();
	}

	// 클라이언트 동작 중 여부
	public static int getPushClientState(Context context)
	{
		// Returns 1 when the manager reports a connection and 0 otherwise; getInstance is called
		// before the static isConnected check.
		PushClientManager.getInstance(context);
		if (PushClientManager.isConnected())
			return 1;
		else
			return 0;
	}
}
