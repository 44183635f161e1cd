/*
 * Reacts to Android user switching: when this user moves to the background, a foreground flag is
 * saved as false and the push service is asked to finish. When the user returns to the foreground,
 * the flag is set back to true, the manager's retry state is cleared, the retry time is recorded,
 * and the push service is started.
 */
package com.wellevik.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;

/**
 * 사용자 전환 이벤트를 처리하는 BroadcastReceiver
 *
 */
public class UserChangeReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(getClass(), "UserChangeEventReceiver :: onReceive() action=" + action);

        DbMsgLog.getInstance().putMsgLogForUser(context, "UserChangeEventReceiver onReceive() action=" + action);
        if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
            DbMsgLog.getInstance().putMsgLogForUser(context, "ACTION_USER_BACKGROUND 이벤트를 수신하였습니다.");
            Prefs.setForeground(context, false);

            //Push Service를 종료한다.
            Intent serviceIntent = new Intent(context, PushClientService.class);
            serviceIntent.setAction("FINISH_SERVICE");
            // startService delivers FINISH_SERVICE as an intent, starting the service first if it
            // is not running, so the service itself handles shutdown.
            context.startService(serviceIntent);
        } else if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
            DbMsgLog.getInstance().putMsgLogForUser(context, "ACTION_USER_FOREGROUND 이벤트를 수신하였습니다.");
            Prefs.setForeground(context, true);

            PushClientManager.getInstance(context);
            // Retry state from earlier failures is cleared before the new start, and the current
            // time is saved as the service retry time.
            PushClientManager.resetRetryState();
            Prefs.setServiceRetryTime(context, System.currentTimeMillis());
            ServiceGateway.startPushClientService(context);

        }
    }

}
