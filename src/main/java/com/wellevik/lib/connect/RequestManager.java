/*
 * Runs the local IPC server through which apps reach the push client, and relays their
 * registration requests to the push network. startServer registers this object as
 * ConnectionManager's listener and starts a thread whose run loop hands each accepted connection
 * to a ConnectionThread. stopServer clears running and wakes the blocked accept by connecting once
 * to the same socket. When the loop ends, run posts message 0. handleMessage then clears
 * loopThread and calls stopServer again, which now returns 1 and sends the closed broadcast.
 */
package com.wellevik.lib.connect;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Message;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.common.Config;
import com.wellevik.lib.net.ConnectionManager;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Utils;

import java.io.IOException;

import org.json.JSONException;

public class RequestManager implements Handler.Callback, //
		ConnectionEventListener, Runnable {

	private Context context;
	/**
	 * Handler(this) binds to the looper of the thread that builds this object, so handleMessage
	 * runs there rather than on the server thread.
	 */
	private Handler handler = new Handler(this);
	/**
	 * Held by startServer and stopServer so that a start and a stop cannot interleave.
	 */
	private Object lock;
	private Thread loopThread = null;
	/**
	 * Set only by onStopped; it is sent as the use_tr extra of the closed broadcast.
	 */
	private boolean stopped = false;
	/**
	 * volatile because the server thread reads it in its accept loop while stopServer and
	 * onStopped write it from other threads.
	 */
	private volatile boolean running = true;
	/**
	 * Set once the kill connection succeeds, which blocks a second kill; startServer resets it.
	 */
	private boolean killSent = false;
	private final String keepAliveTimeText = Short.toString(Config.keepAliveTime);
	/**
	 * Status JSON returned to ping requests; the constructor seeds it, updateInfo changes it and
	 * getInfo refreshes it.
	 */
	private JsonMessage info = new JsonMessage();

	/**
	 * Never reset, so the FINISH_LIBRARY intent goes out at most once per instance.
	 */
	private boolean stopRequested = false;

	public final String getInfo() {
		try {

			// STATE_INFO is recomputed from the push client state on every call, overwriting any
			// value set by the constructor or updateInfo.
			String txState = (PushClientService.getPushClientState(this.context) == 1) ? "CONNECT"
					: "DISCONNECT";
			this.info.put("STATE_INFO", txState);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return this.info.toString();
	}

	/**
	 * <pre>
	 * 1. 개요 : request-manager 생성자
	 * 2. 처리내용 : request-manger info 정보
	 * </pre>
	 * @param context Context
	 * @param jsonText String
	 */
	public RequestManager(final Context context, final String jsonText) {
		Logger.d(getClass(), "RequestManager::RequestManager(" + jsonText + ")");

		this.context = context;

		this.lock = new Object();
		try {
			JsonMessage jsonData = new JsonMessage(jsonText);

			// Defaults are written first, then any non-null values from jsonText replace them. If
			// jsonText is not valid JSON, the parse above throws before any default is written and
			// info stays empty.
			this.info.put("STATE_INFO", "-1");
			this.info.put("LAST_MSGID", "-1");
			this.info.put("KEEP_ALIVE_TIME", keepAliveTimeText);
			this.info.put("SERVER_PKG_NAME", this.context.getPackageName());

			// 전달받은 값이 있으면 그 값으로 설정.
			if (!jsonData.isNull("STATE_INFO")) {
				this.info.put("STATE_INFO", jsonData.get("STATE_INFO"));
			}
			if (!jsonData.isNull("LAST_MSGID")) {
				this.info.put("LAST_MSGID", jsonData.get("LAST_MSGID"));
			}
			if (!jsonData.isNull("SERVER_PKG_NAME")) {
				this.info.put("SERVER_PKG_NAME", jsonData.get("SERVER_PKG_NAME"));
			}
			if (!jsonData.isNull("KEEP_ALIVE_TIME")) {
				this.info.put("KEEP_ALIVE_TIME", jsonData.get("KEEP_ALIVE_TIME"));
			}
			// Written after the overrides, so the incoming JSON cannot change LIB_VERSION.
			this.info.put("LIB_VERSION", "1");

			Logger.d(getClass(), "mInfo = " + this.info.toString());

		} catch (JSONException e) {
			Logger.d(getClass(), "RequestManager: " + e.getMessage());
		}
	}

	private void removeCallbacks() {
		Logger.d(getClass(), "RequestManager::removeCallbacks()");

		// Message code 0 is the only one this class posts, so the loop covers just that value.
		for (byte i = 0; i <= 0; i++) {
			if (this.handler.hasMessages(i)) {
				this.handler.removeMessages(i);
			}
		}
	}

	/**
	 * <pre>
	 * 1. 개요 : Pushservice 시작 요청 
	 * 2. Process 처리내용 : Local socket 서버 스레드 생성 후 결과 리턴
	 * </pre>
	 * @return int 
	 */
	public final int startServer() {
		int retVal;
		Logger.d(getClass(), "RequestManager::StartServer()");

		synchronized (this.lock) {
			// APP 일경우 푸시클라이언트가 이미 살아 있는경우
			if (!Utils.isPushClient(this.context) && Utils.isClientRunning()) {
				// 서버 가동 따로 시키지 않음!!!
				retVal = 0;
			} else {
				retVal = 1;
				this.running = true;
				this.killSent = false;

				// 푸시네트워크연결에 대한 EventListener 등록.
				ConnectionManager.getInstance().setEventListener(this);

				// A second start while the thread exists only resets running and killSent; no
				// second server thread is created.
				if (this.loopThread == null) {
					// 소캣서버 스레드 생성
					this.loopThread = new Thread(this, RequestManager.class.getName());
					this.loopThread.start();
				}
				Logger.d(getClass(), "REQUEST MANAGER::Start..() return " + AppHelper.describeResult(retVal));
			}
		}

		return retVal;
	}

	public final boolean isKillSent() {
		return killSent;
	}

	/**
	 * <pre>
	 * 1. 개요 : Pushservice 중지 요청 
	 * 2. 처리내용 : 서버 루프 중지, 로컬 소켓에 접속하여 accept 대기 해제
	 * </pre>
	 * @return int 
	 */
	public final int stopServer() {

		Logger.d(getClass(), "RequestManager::StopServer()");

		synchronized (this.lock) {
			// FINISH_LIBRARY 요청은 한 번만 전송
			if (!this.stopRequested) {

				this.stopRequested = true;

				if (Utils.isRequestPermission(this.context)) {
					Intent intent = new Intent(this.context, PushClientService.class)//
							.setAction("FINISH_LIBRARY");
					this.context.startService(intent);
				}
			}

			int retVal;
			if (this.loopThread != null) {
				// -2 (STOPPING) means the server thread still has to wind down. The stop finishes
				// when handleMessage clears loopThread and calls this again, which then yields 1.
				retVal = -2;
				this.running = false;

				// 중지 컨디션 처리
				if (!this.killSent) {

					final String localSocket = "psw.local.ipc.desc";

					LocalSocket killSocket = new LocalSocket();
					try {
						// Connecting and closing at once wakes the blocked accept; run then sees
						// running is false, closes that socket and leaves the loop.
						killSocket.connect(new LocalSocketAddress(localSocket));
						killSocket.getOutputStream().close();

						killSent = true;
					} catch (Exception e) {
						Logger.e(getClass(), "TouchForKill: LOCAL_SOCKET_NAME is not exits.", e);
					}
				}
			} else {
				this.removeCallbacks();
				retVal = 1;
			}
			Logger.d(getClass(), "REQUEST MANAGER::Stop..() return " + AppHelper.describeResult(retVal));
			return retVal;
		}
	}

	@Override
	public void run() {

		// 푸시클라이언트이거나 클라이언트가 실행 중이 아닐 때만 로컬 소켓 서버 기동.
		if (Utils.isPushClient(this.context) || !Utils.isClientRunning()) {

			LocalServerSocket serverSocket;
			try {
				serverSocket = new LocalServerSocket("psw.local.ipc.desc");
			} catch (IOException e1) {
				Logger.e(getClass(), "ServerLoop: Server Socket Create Error", e1);

				// 예외사항시 강제적으로 메신저(handleMessage()) 이용하여 Stop...
				Logger.d(getClass(), "RequestManager::sendCallback(0)");
				// A failure to bind still routes shutdown through handleMessage by posting message
				// 0.
				this.handler.sendEmptyMessage(0);
				return;
			}

			Logger.d(getClass(), "ServerLoop: Server Running...");

			Logger.d(getClass(), "ServerLoop: m_IsRun = " + this.running);

			while (this.running) {
				try {
					Logger.d(getClass(), "===== Before accept serverSocket =====");

					LocalSocket socket = serverSocket.accept();

					Logger.d(getClass(), "===== After accept serverSocket =====");

					if (this.running) {

						Logger.d(getClass(), "===== Before create ConnectionThread =====");

						// 접속별 메시지 처리 스레드 생성.
						new ConnectionThread(socket, this, this.context).start();

						Logger.d(getClass(), "===== After create ConnectionThread =====");

					} else {
						socket.close();
						break;
					}
				} catch (IOException e) {
					Logger.e(getClass(), e);
					// Any accept error ends the loop instead of retrying.
					break;
				}
			}

			try {
				serverSocket.close();
				Logger.d(getClass(), "ServerLoop: LOCAL Closed");
			} catch (IOException e) {
				Logger.i(getClass(), "ServerLoop: " + e.getMessage());
			}
		}

		// 루프 종료를 메신저(handleMessage())로 알려 Stop...
		Logger.d(getClass(), "RequestManager::sendCallback(0)");
		this.handler.sendEmptyMessage(0);
	}

	/**
	 * 등록요청메시지 전송.
	 */
	public final synchronized void sendToNetty(JsonMessage jsonData) {

		// Requests are dropped while the push network is disconnected. Only an MSG_DATA of
		// MQTT_REGISTER is acted on; other messages are ignored.
		if (ConnectionManager.getInstance().isConnected()) {
			String msg = jsonData.getMsgData();
			Logger.d(getClass(), "SendToNetty :: msg = " + msg);

			if ("MQTT_REGISTER".equals(msg)) {
				try {
					final String id = jsonData.getId();
					// A missing CP_ID throws JSONException, which is logged, and no broadcast is
					// sent.
					final String cpId = (String) jsonData.get("CP_ID");

					Logger.d(getClass(), "SendToNetty :: id = " + id + ", cpId = " + cpId);

					Intent pushIntent = new Intent("com.tta.push.intent.send.REGISTER");
					pushIntent.putExtra("thirdType", Constant.THIRD_TYPE_LIB_1X);
					pushIntent.putExtra("cpId", cpId);
					pushIntent.putExtra("package", id);
					// Only receivers holding the push receive permission get the requesting
					// package and its CP ID, tagged with the 1.x third type.
					ServiceGateway.sendBroadcastWithPermission(this.context, pushIntent,
							"com.tta.push.permission.Push_RECEIVE");
				} catch (JSONException e1) {
					Logger.e(getClass(), e1);
				}
			}
		}
	}

	@Override
	public final void onStopped() {

		Logger.d(getClass(), "RequestManager::OnStopped(true)");
		this.stopped = true;
		this.running = false;

		if (stopServer() == 1) {
			onDisconnected();
		}
	}

	/**
	 * 브로드캐스트(Broadcast) 발생부분
	 * - IPC.PUSH.PSW.BROADCAST.CLOSED
	 * - Extras : use_tr = true|false, ID = 패키지명
	 */
	private int onDisconnected() {

		Logger.d(getClass(), "RequestManager::OnDisconnected()");

		// PUSH CLIENT 비대상...
		if (Utils.isPushClient(this.context) && !Utils.isClientRunning()) {
			return 0;
		}

		// 서버 종료를 알리는 브로드캐스트 메시지 발생
		Intent intent = new Intent("IPC.PUSH.PSW.BROADCAST.CLOSED");
		intent.putExtra("use_tr", stopped);
		intent.putExtra("ID", this.context.getPackageName());
		this.context.sendBroadcast(intent);

		return 0;
	}

	/**
	 * 상태 정보 갱신, CONNECT 상태이면 연결 브로드캐스트 발생
	 */
	@Override
	public final void updateInfo(String key, String data) {
		try {
			this.info.put(key, data);

			// data must not be null, or equals throws; a value of CONNECT under any key also sends
			// the connect broadcast.
			if (data.equals("CONNECT")) {
				Intent intent = new Intent("IPC.PUSH.PSW.BROADCAST.CONNECT");
				this.context.sendBroadcast(intent);
			}
		} catch (JSONException e) {
			Logger.e(getClass(), e);
		}
	}

	/**
	 * Runs on the Handler's looper thread; run posts message 0 when the server loop ends.
	 */
	public boolean handleMessage(Message message) {
		boolean result = true;
		switch (message.what) {
		case 0:

			Logger.d(getClass(), "RequestManager: CALLBACK_MSG_LOOP_STOPPED");

			// Only the first message 0 after a loop ends finds loopThread set, so any repeat does
			// nothing.
			if (this.loopThread != null) {
				this.loopThread = null;

				if (this.stopServer() == 1) {
					this.onDisconnected();
				}
			}
			break;
		}
		return result;
	}
}
