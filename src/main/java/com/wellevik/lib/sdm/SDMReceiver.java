/*
 * Handles three SDM alarm actions on a wakeful receiver. It either runs the SDM API call with a
 * log message before and after, updates the keep-alive interval, or starts the manager.
 */
package com.wellevik.lib.sdm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.wellevik.lib.util.Logger;

public class SDMReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent data) {
		if (data == null) return;
		
		String action = data.getAction();
		
		if (action != null) {
			if ("com.kpns.pa.sdm_action".equals(action)) {
				try {
					SdmManager.getInstance(context).logMessage("설정된 시간이 되어 SDM 접속 API를 호출합니다.");
					
					boolean isSuccess = SdmManager.getInstance(context).requestApi();
					
					SdmManager.getInstance(context).logMessage(" SDM 접속 API 응답 메시지  : " + isSuccess);
				} catch (Exception e) {
					Logger.e(getClass(), e);
				}
			} else if ("com.kpns.pa.sdm_action_measurement".equals(action)) {
				try {
					// Falls back to 600 when the intent carries no keep-alive extra.
					int keepAlive = data.getIntExtra("keep-alive", 600);
					SdmManager.getInstance(context).setKeepAliveInterval(keepAlive);
				} catch (Exception e) {
					Logger.e(getClass(), e);
				}
			} else if ("com.kpns.pa.sdm_action_start".equals(action)) {
				SdmManager.getInstance(context).start();
			}
		}

		// Releases any wake lock that startWakefulService took for this intent. Unrecognised or
		// null actions also reach this point.
		completeWakefulIntent(data);
	}
}
