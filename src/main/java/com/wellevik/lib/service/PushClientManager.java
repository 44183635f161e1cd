package com.wellevik.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.PowerManager;

import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.database.DbReqToken;
import com.wellevik.lib.database.data.DataReqTokenFromApp;
import com.wellevik.lib.net.ConnectionManager;
import com.wellevik.lib.net.data.AdaptiveKeepAliveRequest;
import com.wellevik.lib.net.data.AdaptiveTokenAllocationRequest;
import com.wellevik.lib.net.data.GCMPushData;
import com.wellevik.lib.net.data.PushData;
import com.wellevik.lib.net.data.PushInfoRequest;
import com.wellevik.lib.net.data.PushInfoResponse;
import com.wellevik.lib.net.data.PushResponse;
import com.wellevik.lib.net.data.RegisterRequest;
import com.wellevik.lib.net.data.RequestData;
import com.wellevik.lib.net.data.ResponseData;
import com.wellevik.lib.net.data.TokenAllocationRequest;
import com.wellevik.lib.popup.PopupUtil;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.ImageDownloader;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.NativeUtil;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Runs the push connection: the LB, the push server it names, registration, token requests,
 * keep-alives and push results. One instance per process; connects run on their own thread so
 * that no Netty I/O thread waits on its own resources.
 */
public class PushClientManager {

	/** true while the channel goes to an entry of the TLS list of the push info */
	public static boolean mConnectTLS = false;
	/** the user id sent in RegisterRequest and used for the digest */
	public static String mEncUserName;

	private static PushClientManager instance;
	private static Context appContext;
	private static volatile boolean connectPending = false;
	private static PendingIntent keepAliveAlarm;
	private static PowerManager.WakeLock wakeLock;
	private static final ExecutorService connector = Executors.newSingleThreadExecutor();

	private final Context context;
	private volatile PushInfoResponse pushInfo;

	private PushClientManager(Context context) {
		this.context = context;
	}

	public static synchronized PushClientManager getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			appContext = (app != null) ? app : context;
			instance = new PushClientManager(appContext);
		}
		return instance;
	}

	public static Context getContext() {
		return appContext;
	}

	public static synchronized void release() {
		instance = null;
		connectPending = false;
	}

	/** The push channel is up (the LB does not count). */
	public static boolean isConnected() {
		return ConnectionManager.getInstance().isConnected();
	}

	/** A connect is under way, or a channel (LB or push server) is up. */
	public static boolean isConnectingOrConnected() {
		Channel channel = ConnectionManager.getInstance().getChannel();
		return connectPending || (channel != null && channel.isConnected());
	}

	public static void resetRetryState() {
		Prefs.resetConnectRetryPrefs(appContext, 0);
	}

	public void handleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		Logger.d(getClass(), "handleIntent action=" + action);

		if (Constant.ACTION_START_SERVICE.equals(action)) {
			connectToLb();
		} else if (Constant.ACTION_TOKEN_ALLOCATE.equals(action)) {
			DataReqTokenFromApp req = intent.getParcelableExtra("DataReqTokenFromApp");
			// Without a client id on a live channel it waits in DbReqToken for startRegistration.
			if (req != null && isConnected() && !Utils.isEmpty(Prefs.getClientId(context))) {
				sendTokenRequest(req);
			}
		} else if (Constant.ACTION_KEEP_ALIVE.equals(action)) {
			if (isConnected()) {
				send(new AdaptiveKeepAliveRequest(context, false));
			} else {
				connectToLb();
			}
		} else if (Constant.ACTION_ACK.equals(action)) {
			reportResult(intent.getStringExtra("appId"), intent.getShortExtra("transactionId", (short) 0),
					ResponseData.ReturnCode.SUCCESS);
		}
	}

	/** Connects to the next entry of the push info, the plain list first, then the TLS list. */
	public void handlePushInfo(PushInfoResponse response) {
		pushInfo = response;
		connectPending = true;
		connectNextPushServer();
	}

	private void connectNextPushServer() {
		PushInfoResponse.PushInfo info = null;
		boolean tls = false;
		if (pushInfo != null) {
			info = pushInfo.getPushInfoList().poll();
			if (info == null) {
				info = pushInfo.getPushInfoListForTLS().poll();
				tls = true;
			}
		}
		if (info == null) {
			connectPending = false;
			ServiceGateway.sendServiceUnavailable(context);
			return;
		}
		int port;
		try {
			port = Integer.parseInt(info.port);
		} catch (NumberFormatException e) {
			Logger.e(getClass(), e);
			connectNextPushServer();
			return;
		}
		connect(info.ip, port, tls, false);
	}

	public void sendAuthRequest(String authorization, String userId) {
		send(new RegisterRequest(context, authorization, userId));
	}

	/**
	 * On a live push channel with a client id, sends a token request for each app request still
	 * waiting. With no push channel (the LB gave an empty list) it registers at the push server the
	 * code names.
	 */
	public void startRegistration() {
		if (!isConnected()) {
			connect(Constant.KPNS_SERVER_IP, Constant.KPNS_SERVER_PORT, false, false);
			return;
		}
		if (Utils.isEmpty(Prefs.getClientId(context))) {
			return;
		}
		Cursor cursor = DbReqToken.FromApp.query(context, DbReqToken.STATUS_WAITING);
		try {
			while (cursor.moveToNext()) {
				DataReqTokenFromApp req = new DataReqTokenFromApp(cursor);
				if (req.isRequestValid()) {
					sendTokenRequest(req);
				}
			}
		} finally {
			cursor.close();
		}
	}

	public void reportResult(String appId, short transactionId, ResponseData.ReturnCode code) {
		send(new PushResponse(context, appId, transactionId, code));
	}

	public void sendTransactionResult(String appId, short transactionId, ResponseData.ReturnCode code) {
		reportResult(appId, transactionId, code);
	}

	public void registerAlarm(PendingIntent pendingIntent) {
		keepAliveAlarm = pendingIntent;
	}

	public void finishHandling() {
		releaseWakeLock();
	}

	/**
	 * The push channel dropped while the service runs: START_SERVICE again INTERVAL_START_PUSH_CLIENT
	 * seconds later (DeviceEventReceiver cancels it when another package is the main library).
	 */
	public void restartService() {
		if (Prefs.getRegisterFailedCount(context) >= Constant.MAX_RETRY_COUNT) {
			DbMsgLog.getInstance().putMsgLogForTester(context, "등록 실패 횟수가 최대값에 이르러 재접속하지 않습니다.");
			return;
		}
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + Constant.INTERVAL_START_PUSH_CLIENT * 1000L, delayedStart(context));
	}

	/** The delayed START_SERVICE that restartService schedules and DeviceEventReceiver cancels. */
	public static PendingIntent delayedStart(Context context) {
		Intent service = new Intent(context, PushClientService.class).setAction(Constant.ACTION_START_SERVICE);
		return PendingIntent.getService(context, Constant.REQ_ACTION_START_PUSH_CLIENT, service,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void resetConnection() {
		ConnectionManager.getInstance().close();
		cancelAlarm();
	}

	public void onNetworkDisconnected() {
		ServiceGateway.sendServiceUnavailable(context);
	}

	public void stop() {
		resetConnection();
		releaseWakeLock();
	}

	/** A new GCM id: register again on a live channel so the server gets it. */
	public void refreshRegistration() {
		if (isConnected()) {
			sendRegister();
		}
	}

	/** A push tunnelled through GCM, treated as MessageHandler treats an adaptive push. */
	public void handleGcmData(GCMPushData data) {
		data.setReceiveDate(System.currentTimeMillis());
		data.setStatus(DbPushMsg.STATUS_RECEIVED);

		if (DbPushMsg.isDuplicateMessage(context, data.getClientId(), data.getPushMsgID())) {
			DbMsgLog.getInstance().putMsgLogForTester(context, "중복 메시지로 처리 - MsgId=" + data.getPushMsgID());
			data.setStatus(DbPushMsg.STATUS_SEND_FAILED_DUPLICATE_MESSAGE);
		} else if (data.getPushType() == GCMPushData.PUSH_TYPE_KT_NOTICE) {
			String[] payload = data.getPayloadStr().split("&");
			String notiType = Utils.getNoticeValue(payload, "data.noti_type");
			if ("popup".equals(notiType) && Utils.existPopupActivity(context)) {
				ServiceGateway.showNoticePopup(context, data.getPayloadStr());
				data.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
			} else if ("noti".equals(notiType)) {
				new Thread(new AdaptiveNotificationTask(Utils.getNoticeValue(payload, "data.noti_icon"),
						Utils.getNoticeValue(payload, "data.noti_banner"), context, data), "getImageFromURL").start();
				data.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
			} else {
				data.setStatus(DbPushMsg.STATUS_SEND_FAILED_LIBAPP_NO_NOTICE);
			}
		} else {
			ServiceGateway.handleGcmPushData(context, data);
		}

		DbPushMsg.insert(context, data);
	}

	private void connectToLb() {
		if (isConnectingOrConnected()) {
			Logger.d(getClass(), "connecting or connected already");
			return;
		}
		connect(Utils.getLbIp(), Utils.getLbPort(), false, true);
	}

	private void connect(String ip, int port, boolean tls, boolean lb) {
		connectPending = true;
		DbMsgLog.getInstance().putMsgLogForTester(context, (lb ? "LB" : "푸시 서버") + " 접속 " + ip + ":" + port);
		connector.execute(new ConnectTask(ip, port, tls, lb));
	}

	private void sendRegister() {
		mEncUserName = encryptUserName();
		send(new RegisterRequest(context, mEncUserName));
	}

	private String encryptUserName() {
		try {
			byte[] userName = Utils.getBytes(Utils.getUserName(context));
			return NativeUtil.encryptB64(NativeUtil.getFixedKey(), userName, userName.length);
		} catch (Exception e) {
			Logger.e(getClass(), e);
			return null;
		}
	}

	/** 2.x requests ask by app id, 1.x ones (whose appId holds the cpId) by cpId and package. */
	private void sendTokenRequest(DataReqTokenFromApp req) {
		RequestData request;
		if (req.thirdType == Constant.THIRD_TYPE_LIB_1X || req.thirdType == Constant.THIRD_TYPE_NOR_1X) {
			request = new AdaptiveTokenAllocationRequest(context, req.appId, req.packageName);
		} else {
			request = new TokenAllocationRequest(context, req.appId, req.operator);
		}
		DbReqToken.ToServer.insert(context, req, request.getTransactionId(), DbReqToken.STATUS_WAITING);
		send(request);
	}

	private boolean send(PushData data) {
		acquireWakeLock();
		DbMsgLog.getInstance().putMsgLogForNetwork(context, data.getBytes());
		return ConnectionManager.getInstance().send(data.getBytes());
	}

	private void cancelAlarm() {
		PendingIntent alarm = keepAliveAlarm;
		if (alarm != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
			keepAliveAlarm = null;
		}
	}

	private synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kpns:request");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire(Constant.INTERVAL_WAKE_LOCK_DEFAULT);
	}

	private synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private final class ConnectTask implements Runnable {
		private final String ip;
		private final int port;
		private final boolean tls;
		private final boolean lb;

		ConnectTask(String ip, int port, boolean tls, boolean lb) {
			this.ip = ip;
			this.port = port;
			this.tls = tls;
			this.lb = lb;
		}

		@Override
		public void run() {
			mConnectTLS = tls;
			ConnectionManager.getInstance().connect(context, ip, port, new ConnectListener(lb));
		}
	}

	/** LB: asks for the push info. Push server: registers. A failed push server: the next entry. */
	private final class ConnectListener implements ChannelFutureListener {
		private final boolean lb;

		ConnectListener(boolean lb) {
			this.lb = lb;
		}

		@Override
		public void operationComplete(ChannelFuture future) {
			if (future.isSuccess()) {
				ConnectionManager.getInstance().setChannel(future.getChannel());
				connectPending = false;
				if (lb) {
					send(new PushInfoRequest(context));
				} else {
					resetRetryState();
					sendRegister();
				}
				return;
			}
			DbMsgLog.getInstance().putMsgLogForTester(context, "접속 실패 : " + future.getCause());
			if (lb) {
				connectPending = false;
				ServiceGateway.sendServiceUnavailable(context);
			} else {
				connectNextPushServer();
			}
		}
	}

	/** Fetches the notice's icon and banner, then posts the adaptive notification. */
	private static final class AdaptiveNotificationTask implements Runnable {
		private final String iconUrl;
		private final String pictureUrl;
		private final Context context;
		private final GCMPushData gcmPushData;

		AdaptiveNotificationTask(String iconUrl, String pictureUrl, Context context, GCMPushData gcmPushData) {
			this.iconUrl = iconUrl;
			this.pictureUrl = pictureUrl;
			this.context = context;
			this.gcmPushData = gcmPushData;
		}

		@Override
		public final void run() {
			Bitmap icon = null;
			Bitmap picture = null;
			if (iconUrl != null && !"".equals(iconUrl)) {
				icon = ImageDownloader.downloadBitmap(iconUrl, Constant.ICON_IMAGE_WIDTH,
						Constant.ICON_IMAGE_HEIGHT);
			}
			if (pictureUrl != null && !"".equals(pictureUrl)) {
				picture = ImageDownloader.downloadBitmap(
						pictureUrl, Constant.NOTI_IMAGE_WIDTH, Constant.NOTI_IMAGE_HEIGHT);
			}

			PopupUtil.createAdaptiveNotification(context, gcmPushData, icon, picture);
		}
	}
}
