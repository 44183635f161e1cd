/*
 * Wakeful receiver that acts only on "ACTION_RETRY_REGISTER", logging a user message and rerunning
 * NsrmApi.requestRegister, whose version checks still apply.
 */
package com.wellevik.lib.nsrm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.util.Logger;

public class NsrmBroadCastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (action == null) return;

		if ("ACTION_RETRY_REGISTER".equals(action)) {
			try {
                DbMsgLog.getInstance().putMsgLogForUser(context, "KPOD 서버 재  전송 시도 ");
				NsrmApi.requestRegister(context);
			} catch (Exception e) {
				Logger.d(this.getClass(), e);
			}
		}
	}

}
