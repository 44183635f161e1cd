/*
 * Serves requests from 1.x-style clients by queuing each start command as a message on one
 * background HandlerThread, where RequestHandler dispatches by action. A register request whose
 * caller passes checkPackageAndPermission is rebroadcast as a newer-style register intent, handed
 * to ServiceGateway with a permission name. A status request whose caller passes the same check is
 * answered by a broadcast to that package carrying a numeric status and a text detail. The looper
 * made in onCreate drives the handler and is quit in onDestroy.
 */
package com.wellevik.lib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.wellevik.lib.connect.IpcClient;
import com.wellevik.lib.net.ConnectionManager;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.ResultHolder;
import com.wellevik.lib.util.Utils;

/**
 * 1.x 버전 pna service 대응 매니저
 */
public class PreVerRequestService extends Service {
	private Context context;
	private volatile Looper looper;
	private volatile RequestHandler handler;

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.d(this.getClass(), "RequestService Start..");

		context = this;

		new IpcClient(context);

		// All requests share this single looper, so they run one at a time, in arrival order, off
		// the main thread.
		HandlerThread t = new HandlerThread("KPNS-Client", Process.THREAD_PRIORITY_BACKGROUND);
		t.start();

		looper = t.getLooper();
		handler = new RequestHandler(looper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		Logger.d(this.getClass(), "onStartCommand() startId=" + startId + ", flags=" + flags + ", intent=" + intent);

		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);

		// START_STICKY lets the system recreate the service after it is killed; such a restart may
		// deliver a null intent, which the handler turns into an empty action and ignores.
		return START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger.d(this.getClass(), "onDestory()");

		// The null check and reset make a repeated destroy harmless; quitting the looper also ends
		// the HandlerThread.
		if (looper != null) {
			looper.quit();
			looper = null;
		}
	}

	/**
	 * 푸쉬 서비스 지원 애플리케이션 진위 여부와 권한을 체크한다.
	 */
	private boolean checkPackageAndPermission(Intent intent) {
		Logger.d(this.getClass(), "PushService::checkPackageAndPermission()");

		String pkgName = intent.getStringExtra("package");
		Logger.d(this.getClass(), "package name > " + pkgName);
		// A missing or empty package extra is rejected before the PackageManager is asked
		// anything.
		if (pkgName == null || pkgName.length() <= 0) {
			return false;
		}

		PackageManager pkgManager = context.getPackageManager();

		try {
			// The returned info is unused; the call only serves to throw NameNotFoundException
			// when the package is not installed.
			pkgManager.getPackageInfo(pkgName, 0);

			int result = pkgManager.checkPermission("com.kt.pns.permission.RECEIVE", pkgName);
			Logger.d(this.getClass(), "PushService: checkPermission() > " + result);
			// Only PERMISSION_GRANTED gives true, and every exception path gives false, so a
			// failed lookup denies the request.
			return result == PackageManager.PERMISSION_GRANTED;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(this.getClass(), "PushService: " + pkgName + " is not exist.", e);
			return false;
		} catch (Exception e) {
			Logger.e(this.getClass(), "PushService: check permission fail.", e);
			return false;
		}
	}

	/**
	 * 핸들러 클래스
	 */
	final class RequestHandler extends Handler {
		private PreVerRequestService service;

		public RequestHandler(Looper looper) {
			super(looper);
			service = PreVerRequestService.this;
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			Intent intent = (Intent)msg.obj;
			// A null intent or null action becomes an empty string, which matches neither branch,
			// so the message does nothing.
			String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";
			Logger.d(this.getClass(), "1.x version action = " + action);

			if (action.equals("com.wellevik.pa.send.REGISTER")) {
                if (service.checkPackageAndPermission(intent)) {
                	// Only cpId and package are carried over, tagged with the 1.x third type.
                	Intent req = new Intent("com.tta.push.intent.send.REGISTER");
                	req.putExtra("thirdType", Constant.THIRD_TYPE_NOR_1X);
                	req.putExtra("cpId", intent.getStringExtra("cpId"));
                	req.putExtra("package", intent.getStringExtra("package"));
                    ServiceGateway.sendBroadcastWithPermission(service.getApplicationContext(), req, "com.tta.push.permission.Push_RECEIVE");
                }

			} else if (action.equals("com.wellevik.pa.send.SERVICE_STATUS")) {
				Logger.d(this.getClass(), "1.x version check status!!!");

				if (service.checkPackageAndPermission(intent)) {
					Logger.d(this.getClass(), "1.x version permission ok!!!");

					String pkgName = intent.getStringExtra("package");

					String detail = "connected with server";
					int status = 0;
					int errorCode = 0;

					// 0: connected, 2: disconnected
					try {
						// state is 0 only when the network is usable and ConnectionManager reports
						// connected; a disabled or disconnected network gives 2 without asking it.
						// If anything throws, errorCode keeps its initial 0.
						int state;
						ResultHolder networkInfo = Utils.getNetworkInfo(service.context);
						if (networkInfo.info != Utils.NetworkStatus.DISABLE
								&& networkInfo.info != Utils.NetworkStatus.DISCONNECTED) {
							int connectionState = ConnectionManager.getInstance().isConnected() ? 0 : 2;
							Logger.d(service.getClass(), "PushApis::getConnectionState() return " + connectionState);
							state = connectionState;
						} else {
							state = 2;
						}
						errorCode = state;
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Code 0 maps to status 1 and any other code to status 0. Example: network up
					// but not connected gives state 2, then status 0 with "disconnected with
					// server".
					switch (errorCode) {
					case 0:
						status = 1;
						detail = "connected with server";
						break;
					default:
						detail = "disconnected with server";
						break;
					}

					Logger.d(service.getClass(), "1.x version pkgName = " + pkgName + ", status = " + status + ", detail = " + detail);

					Intent result = new Intent("com.wellevik.pa.receive.SERVICE_STATUS");
					// setPackage limits delivery of the reply to the requesting package.
					result.setPackage(pkgName);
					result.putExtra("status", status);
					result.putExtra("detail", detail);

					service.sendBroadcast(result);
				}
			}

		}
	}
}
