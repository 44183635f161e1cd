/*
 * Runs each delivered intent on a worker thread: it logs a developer message, then gives the same
 * intent a keep-alive action and an explicit component naming PushClientService in this app's
 * package, and starts that service.
 */
package com.wellevik.lib.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.util.Logger;

public class KeepAliveService extends IntentService {

	public KeepAliveService() {
		super("KeepAliveService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any failure while logging or starting the service is only logged, so the intent is
		// dropped without a retry.
		try {
			DbMsgLog.getInstance().putMsgLogForDeveloper(getApplicationContext(), "KeepAlive 알람 발생");
			intent.setAction("com.kpns.pa.action.KEEP_ALIVE");
			intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), PushClientService.class.getName()));
			this.startService(intent);
		} catch (Exception e) {
			Logger.e(this.getClass(), e);
		}
	}

}
