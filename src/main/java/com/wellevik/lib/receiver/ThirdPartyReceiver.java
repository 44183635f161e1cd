/*
 * Handles requests broadcast by other apps: token registration, message ACKs, and status queries
 * about an app's push flag or about the push client service. Registration first checks
 * Utils.isRequestPermission. If it is granted, a stored token that has not expired is sent back at
 * once; otherwise a duplicate filter keyed by package name drops repeats within ten seconds before
 * ServiceGateway registers the app. If it is not granted, status 99 is reported to the app and the
 * permission check is retried, limited by Utils.isAvailableRequest. The static requestTimes map is
 * shared by all receiver instances in the process.
 */
package com.wellevik.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.data.DataAppInfo;
import com.wellevik.lib.database.data.DataReqTokenFromApp;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.util.HashMap;

public class ThirdPartyReceiver extends BroadcastReceiver {
    /**
     * Last accepted registration time per package name in milliseconds; entries are only ever
     * added or overwritten, never removed.
     */
    public static HashMap<String, Long> requestTimes = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(getClass(), "action=" + action);
        if ("com.tta.push.intent.send.REGISTER".equals(action)) {
            final String clientId = Prefs.getClientId(context);
            // Built before the permission check because both branches need its package name.
            DataReqTokenFromApp reqToken = new DataReqTokenFromApp(intent, clientId);

            boolean isRequest = Utils.isRequestPermission(context);
            if (isRequest) {
                DataAppInfo appInfo = null;

                try {
                    appInfo = DbAppInfo.queryNotExpiredAppInfo(context, reqToken);
                    // The request time is stored only after the query succeeds; if the query
                    // throws, appInfo stays null and registration continues below.
                    Prefs.setRequestTime(context);
                } catch (Exception e) {
                    Logger.d(getClass(), e);
                }
                if (appInfo != null) {
                    // 등록한적 있는 유효한 App Info에 대해서
                    // 토큰값을 가져와서 바로 Broadcasting
                    ServiceGateway.sendRegistrationResult(context, appInfo.thirdType, appInfo.packageName, appInfo.token, null);
                    return;
                } else {
                    // The duplicate filter is used only when no stored token is found, so answers
                    // from a stored token are never throttled.
                    if (doubleRequest(intent)) return;

                    ServiceGateway.registerAppToken(context, reqToken);
                }
            } else {
                ServiceGateway.sendServiceStatus(context, reqToken.packageName, 99);
                boolean isAvaliableTime = Utils.isAvailableRequest(context);
                if (isAvaliableTime) {
                    Prefs.setRequestTime(context);
                    Utils.checkPermission(context);
                }
            }
        } else if ("com.tta.push.intent.send.ACK".equals(action)) {
            String appId = intent.getStringExtra("appId");
            // transactionId defaults to 0 when the extra is missing.
            short transactionId = intent.getShortExtra("transactionId", (short) 0);
            Logger.d(getClass(), "appId=" + appId + ", transactionId=" + transactionId);

            Intent serviceIntent = new Intent(context, PushClientService.class);
            serviceIntent.setAction("ACK");
            serviceIntent.putExtra("appId", appId);
            serviceIntent.putExtra("transactionId", transactionId);
            // The ACK is passed on to the service as an intent with action ACK, along with the app
            // ID and transaction ID.
            context.startService(serviceIntent);
        } else if ("com.tta.push.intent.send.CHECK_STATUS_OF_MY_PUSH".equals(action)) {
            // Starting the service is requested before the flag is read, and the query does not
            // wait for the service to come up.
            ServiceGateway.startPushClientService(context);

            String appId = intent.getStringExtra("appId");
            String packageName = intent.getStringExtra("package");

            int status = DbAppInfo.queryPushFlag(context, packageName, appId);
            Logger.d(getClass(), "appId=" + appId + ", packageName=" + packageName + ", status=" + status);
            ServiceGateway.sendMyPushStatus(context, packageName, status);
        } else if ("com.tta.push.intent.send.CHECK_STATUS_OF_SERVICE".equals(action)) {
            final String packageName = intent.getStringExtra("package");

            // The state query runs on a new thread, so onReceive returns before the status is sent
            // back.
            new Thread() {
                public void run() {
                    try {
                        ServiceGateway.startPushClientService(context);
                        int status = PushClientService.getPushClientState(context);
                        Logger.d(getClass(), "packageName=" + packageName + ", status=" + status);
                        ServiceGateway.sendServiceStatus(context, packageName, status);
                    } catch (Exception e) {
                        Logger.d(getClass(), e);
                    }
                }
            }.start();
        }
    }

    /**
     * 한번의 Broadcast Receive시 앞선 동일한 Request가 있었는지 판단.
     *
     * @param intent Broadcast Receive Intent
     * @return 동일한 Request 가능성 판단결과
     */
    private boolean doubleRequest(Intent intent) {
        // An empty or missing package extra counts as a duplicate, so such a request is never
        // registered.
        String pkg = intent.getStringExtra("package");
        if (requestTimes == null) requestTimes = new HashMap<>();
        Logger.d(getClass(), "pkg=" + pkg);

        if (Utils.isEmpty(pkg)) {
            return true;
        }

        Long requestTime = System.currentTimeMillis();
        Long prevTime = requestTimes.get(pkg);

        if (prevTime == null) {
            requestTimes.put(pkg, requestTime);
        } else {
            // A request counts as new only if it comes more than 10,000 ms after the last accepted
            // one: with acceptance at t=0, a request at t=8000 is dropped without updating the
            // stored time, and one at t=10001 is accepted.
            if (requestTime > prevTime + (10 * 1000)) {
                requestTimes.put(pkg, requestTime);
            } else {
                Logger.d(getClass(), "pkg=" + pkg + " is already requested");
                return true;
            }
        }
        return false;
    }
}
