/*
 * Keeps a receiver for user background and foreground broadcasts registered while the service
 * lives: onCreate registers it, and onDestroy unregisters it if one is held, with each step
 * written to the user message log.
 */
package com.wellevik.lib.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.receiver.UserChangeReceiver;

public class UserChangeService extends Service {
	private UserChangeReceiver receiver;
	
	@Override
	public void onCreate() {
		registerUserChangeReceiver();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent can come from a sticky restart; registering only when no receiver is held
		// avoids a second registration.
		if(intent == null && receiver == null) {
			registerUserChangeReceiver();
		}
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void registerUserChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_BACKGROUND);
		filter.addAction(Intent.ACTION_USER_FOREGROUND);
		
		// This field is the only reference onDestroy has to the registered receiver, which it
		// needs in order to unregister it.
		receiver = new UserChangeReceiver();
		registerReceiver(receiver, filter);
		
		DbMsgLog.getInstance().putMsgLogForUser(this, "UserChangeService registerReceiver!!");
	}
	
	@Override
	public void onDestroy() {
		if(receiver != null) {
			unregisterReceiver(receiver);
			
			DbMsgLog.getInstance().putMsgLogForUser(this, "UserChangeService unregisterReceiver!!");
		}
		
		super.onDestroy();
	}

}
