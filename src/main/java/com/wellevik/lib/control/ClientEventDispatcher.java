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

    public static boolean verificationMode = false;

    public static void sendKeepAliveResult(Context context, String str) {
        Intent intent = new Intent();
        intent.setAction("REQUEST_CLIENT_KEEP_ALIVE");
        intent.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.CheckClientFragment$CheckClientReceiver"));
        intent.putExtra("RESULT", "Success");
        intent.putExtra("MESSAGE", str);
        context.sendBroadcast(intent);
    }

    public static void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if ("CHECK_SERVER_INFO".equals(action)) {
            Intent intent2 = new Intent();
            if (TextUtils.isEmpty(Utils.getForceLbIp())) {
                intent2.putExtra("KPNS_IP", "lb.push-service.example");
                intent2.putExtra("KPNS_PORT", 15001);
            } else {
                intent2.putExtra("KPNS_IP", Utils.getForceLbIp());
                intent2.putExtra("KPNS_PORT", Utils.getForceLbPort());
            }
            intent2.putExtra("KPOD_IP", "");
            intent2.putExtra("KPOD_PORT", "");

            sendIpChangeBroadcast(context, action, intent2);
        } else if ("KPNS_SERVER_INFO_CHANGE".equals(action)) {
            Bundle extras = intent.getExtras();

            String dn = extras.getString("IP_VALUE");
            int port = extras.getInt("PORT_VALUE");

            Utils.setForceLbIp(dn);
            Utils.setForceLbPort(port);
            Intent intent2 = new Intent();
            intent2.putExtra("TYPE", "KPNS");
            intent2.putExtra("IP_VALUE", Utils.getForceLbIp());
            intent2.putExtra("PORT_VALUE", Utils.getForceLbPort());
            // finish service
            context.startService(new Intent(context, PushClientService.class).setAction("FINISH_SERVICE"));
            sendIpChangeBroadcast(context, action, intent2);
        } else if ("KPOD_SERVER_INFO_CHANGE".equals(action)) {
            // kpod
            Intent intent2 = new Intent();
            intent2.putExtra("TYPE", "KPOD");
            intent2.putExtra("IP_VALUE", "");
            intent2.putExtra("PORT_VALUE", "");
            sendIpChangeBroadcast(context, action, intent2);
        } else if ("REQUEST_CLIENT_REGISTER".equals(action)) {
        } else if ("REQUEST_CLIENT_TOKEN".equals(action)) {
            if (TextUtils.isEmpty(Prefs.getClientId(context))) {
                context.startService(new Intent(context, PushClientService.class).setAction("START_SERVICE"));
            } else {
                DbMsgLog.getInstance().putMsgLogForUser(context, "DeviceEventReceiver ACTION_REQUEST_CLIENT_TOKEN / " + Prefs.getClientId(context));
                Intent intent2 = new Intent();
                intent2.putExtra("RESULT", "Success");
                intent2.putExtra("MESSAGE", Prefs.getClientId(context));

                intent2.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.CheckClientFragment$CheckClientReceiver"));
                intent2.setAction(action);
                context.sendBroadcast(intent2);
            }
        } else if ("VERIFICATION_MODE_CHANGE".equals(action)) {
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

            Intent intent2 = new Intent();
            intent2.setAction(action);
            intent2.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.VerifyReceiver"));
            intent2.putExtra("RESULT", verificationMode ? 2 : 3);
            context.sendBroadcast(intent2);
        }

    }

    private static void sendIpChangeBroadcast(Context context, String action, Intent intent) {
        intent.setComponent(new ComponentName("android.wellevik.hansol07", "android.wellevik.hansol07.IPChangeFragment$IPChangeReceiver"));
        intent.setAction(action);
        context.sendBroadcast(intent);
    }
}
