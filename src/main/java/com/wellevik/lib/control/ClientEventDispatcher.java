/*
 * Routes control intents by their action string: it reports or overrides the push server address,
 * returns the stored client id and switches a verification mode. Each handled action replies with
 * a broadcast aimed at an explicit receiver component. The override address is kept in Utils and
 * the client id in Prefs, while verificationMode and Logger.mLogLevel are process-wide static
 * state changed here. A server address change also sends FINISH_SERVICE to PushClientService, and
 * a token request with no stored client id sends START_SERVICE instead of replying.
 */
package com.wellevik.lib.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

public final class ClientEventDispatcher {

    /**
     * Static and unsynchronized. VERIFICATION_MODE_CHANGE sets it true for value 2 and false for
     * value 3; any other value leaves it as it is. It starts false in each new process.
     */
    public static boolean verificationMode = false;

    /**
     * Always reports "Success" with the caller's message, sent to one fixed receiver class through
     * an explicit component.
     */
    public static void sendKeepAliveResult(Context context, String message) {
        Intent intent = new Intent();
        intent.setAction("REQUEST_CLIENT_KEEP_ALIVE");
        intent.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.CheckClientFragment$CheckClientReceiver"));
        intent.putExtra("RESULT", "Success");
        intent.putExtra("MESSAGE", message);
        context.sendBroadcast(intent);
    }

    /**
     * A null or empty action returns at once. Actions not matched below, and
     * REQUEST_CLIENT_REGISTER, get no reply.
     */
    public static void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if ("CHECK_SERVER_INFO".equals(action)) {
            Intent reply = new Intent();
            // With no override stored, the reply carries the built-in default host and port 15001;
            // otherwise it carries the stored override pair.
            if (TextUtils.isEmpty(Utils.getForceLbIp())) {
                reply.putExtra("KPNS_IP", "lb.push-service.example");
                reply.putExtra("KPNS_PORT", 15001);
            } else {
                reply.putExtra("KPNS_IP", Utils.getForceLbIp());
                reply.putExtra("KPNS_PORT", Utils.getForceLbPort());
            }
            // The KPOD fields are always sent as empty strings.
            reply.putExtra("KPOD_IP", "");
            reply.putExtra("KPOD_PORT", "");

            sendIpChangeBroadcast(context, action, reply);
        } else if ("KPNS_SERVER_INFO_CHANGE".equals(action)) {
            // The intent must carry extras, because a missing bundle throws here. A missing
            // PORT_VALUE reads as 0 and a missing IP_VALUE as null.
            Bundle extras = intent.getExtras();

            String dn = extras.getString("IP_VALUE");
            int port = extras.getInt("PORT_VALUE");

            // The override is stored before the reply is built, so the reply echoes the values
            // read back from Utils rather than the raw extras.
            Utils.setForceLbIp(dn);
            Utils.setForceLbPort(port);
            Intent reply = new Intent();
            reply.putExtra("TYPE", "KPNS");
            reply.putExtra("IP_VALUE", Utils.getForceLbIp());
            reply.putExtra("PORT_VALUE", Utils.getForceLbPort());
            // finish service
            context.startService(new Intent(context, PushClientService.class).setAction("FINISH_SERVICE"));
            sendIpChangeBroadcast(context, action, reply);
        } else if ("KPOD_SERVER_INFO_CHANGE".equals(action)) {
            // kpod
            Intent reply = new Intent();
            reply.putExtra("TYPE", "KPOD");
            reply.putExtra("IP_VALUE", "");
            reply.putExtra("PORT_VALUE", "");
            sendIpChangeBroadcast(context, action, reply);
        } else if ("REQUEST_CLIENT_REGISTER".equals(action)) {
        } else if ("REQUEST_CLIENT_TOKEN".equals(action)) {
            // With no stored client id, no reply is sent; the push service is started with
            // START_SERVICE instead.
            if (TextUtils.isEmpty(Prefs.getClientId(context))) {
                context.startService(new Intent(context, PushClientService.class).setAction("START_SERVICE"));
            } else {
                DbMsgLog.getInstance().putMsgLogForUser(context, "DeviceEventReceiver ACTION_REQUEST_CLIENT_TOKEN / " + Prefs.getClientId(context));
                Intent reply = new Intent();
                reply.putExtra("RESULT", "Success");
                reply.putExtra("MESSAGE", Prefs.getClientId(context));

                reply.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.CheckClientFragment$CheckClientReceiver"));
                reply.setAction(action);
                context.sendBroadcast(reply);
            }
        } else if ("VERIFICATION_MODE_CHANGE".equals(action)) {
            // Only 2 and 3 change state. Value 2 enables verification and sets log level 2. Value
            // 3 disables it, sets log level 0 and clears the override address (null IP, port -1).
            int value = intent.getExtras().getInt("VERIFICATION_MODE");
            if (value == 2) {
                verificationMode = true;
                Logger.mLogLevel = 2;
            } else if (value == 3) {
                verificationMode = false;
                Logger.mLogLevel = 0;
                Utils.setForceLbIp(null);
                Utils.setForceLbPort(-1);
            }

            DbMsgLog.getInstance().putMsgLogForUser(context, "DeviceEventReceiver ACTION_VERIFICATION_MODE_CHANGE / " + verificationMode);

            Intent reply = new Intent();
            reply.setAction(action);
            reply.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.VerifyReceiver"));
            // The reply reports the resulting mode as 2 or 3, the same codes as the input. An
            // unrecognised input therefore echoes the unchanged current mode.
            reply.putExtra("RESULT", verificationMode ? 2 : 3);
            context.sendBroadcast(reply);
        }

    }

    /**
     * Reuses the caller's reply intent, aims it at the IP-change receiver and stamps it with the
     * original action, so the receiver can tell which request it answers.
     */
    private static void sendIpChangeBroadcast(Context context, String action, Intent intent) {
        intent.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.IPChangeFragment$IPChangeReceiver"));
        intent.setAction(action);
        context.sendBroadcast(intent);
    }
}
