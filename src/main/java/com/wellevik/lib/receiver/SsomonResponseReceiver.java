/*
 * Logs IPC broadcasts from the push agent (receive, close time, closed, connect, save device ID)
 * and behaves differently in the agent process, identified by its fixed package name, than in a
 * client app. A receive is handled only if it is addressed to this app, or always when running as
 * the agent. Its data type is logged, and in a client a registration result is also logged. A
 * save-device-ID event in a client sends out a re-register request restricted by a permission.
 * Apart from that broadcast and one bundle write, every branch only writes log lines.
 */
package com.wellevik.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Logger;

/**
 * KPNS Local에서 발생한 Broadcast 관련 정보를 Response 처리하는 BroadcastReceiver
 *
 */
public class SsomonResponseReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Logger.d(getClass(), "onReceive :: Call Status [111]");

        String action = intent.getAction();
        Logger.d(getClass(), "onReceive :: action = " + action);

        // Acts as the filter for the receive branch: the agent accepts every receive, and a client
        // only one whose ID extra equals its own package name.
        boolean isSend = false;

        // The receive action comes in two forms: one ending in this app's package name and one
        // shared name.
        if (("IPC.PUSH.BR.REC_" + context.getPackageName()).equals(action) || "IPC.PUSH.PSW.BROADCAST.REC".equals(action)) {
            // Client Receive
            String pushClient = intent.getStringExtra("ID");
            Logger.d(getClass(), "onReceive :: ID = " + pushClient);
            if ("com.wellevik.pa".equals(context.getPackageName())) {
                isSend = true;
            } else {
                if (pushClient.equals(context.getPackageName())) {
                    isSend = true;
                }
            }

            if (!isSend) {
                return;
            }

            Bundle bundle = intent.getExtras();
            // data_type 1 is logged as a message and data_type 0 as a registration result; other
            // values are only logged through the common lines.
            int data_type = bundle.getInt("data_type");
            if (data_type == 1) {
                Logger.d(getClass(), "onReceive :: ON_MESSAGE. Status [111]");

                if (!"com.wellevik.pa".equals(context.getPackageName())) {
                    Logger.d(getClass(), "onReceive :: " + context.getPackageName());
                }

                Logger.d(getClass(), "onReceive :: ON_MESSAGE. Status [999]");
            }

            bundle.putString("ID", pushClient);

            if (!"com.wellevik.pa".equals(context.getPackageName())) {
                // Reads the same value as before, since only ID was written into the bundle in
                // between.
                data_type = bundle.getInt("data_type");

                if (data_type == 0) {
                    Logger.d(getClass(), "onReceive :: ON_REGISTER. Status [111]");
                    // Register Result
                    int result = bundle.getInt("result");

                    // Only a result of 1 counts as success and logs reg_id; any other value logs
                    // the detail extra.
                    String logText = "onReceive :: ON_REGISTER. RESULT > " + ((result == 1) ? "SUCCESS" : "FAIL");
                    if (result == 1) {
                        logText += ", ID > " + bundle.getString("reg_id");
                    } else {
                        logText += ", DETAIL > " + bundle.getString("detail");
                    }

                    Logger.d(getClass(), logText);

                    Logger.d(getClass(), "onReceive :: ON_REGISTER. Status [999]");
                }
            }
        }

        // These checks are separate ifs, but the action strings differ, so at most one block runs
        // per broadcast.
        if ("IPC.PUSH.PSW.BROADCAST.CLOSETIME".equals(action)) {
            // Close Time Event
            Logger.d(getClass(), "onReceive :: CLOSE_TIME_ACTION. Status [111]");
            Logger.d(getClass(), "onReceive :: CLOSE_TIME_ACTION. Status [999]");
        }

        if ("IPC.PUSH.PSW.BROADCAST.CLOSED".equals(action)) {
            Logger.d(getClass(), "onReceive :: CLOSED_ACTION. Status [111]");

            // Closed Event
            String pushClientId = intent.getStringExtra("ID");

            Logger.d(getClass(), "mReceiver: CLOSED_ACTION from > " + pushClientId);

            // Agent Process는 Agent에서 온 이벤트만 처리한다.
            if ("com.wellevik.pa".equals(context.getPackageName()) && !"com.wellevik.pa".equals(pushClientId)) {
                return;
            }

            Logger.d(getClass(), "onReceive :: CLOSED_ACTION. Status [999]");
        }

        if ("IPC.PUSH.PSW.BROADCAST.CONNECT".equals(action)) {
            // Connect Event
            Logger.d(getClass(), "onReceive :: CONNECT_ACTION. Status [111]");
            Logger.d(getClass(), "onReceive :: CONNECT_ACTION. Status [999]");
        }

        if ("IPC.PUSH.PSW.BROADCAST.SAVE_DEVICEID".equals(action)) {
            // Save DeviceId Event
            Logger.d(getClass(), "onReceive :: SAVE_DEVICEID_ACTION. Status [111]");

            if (!"com.wellevik.pa".equals(context.getPackageName())) {
                // Push Re-Register 요청
                // Client Process
                Intent reRegisterIntent = new Intent("com.tta.push.intent.receive.RE_REGISTER");
                // Only receivers holding the named permission get this request; the agent process
                // sends nothing.
                ServiceGateway.sendBroadcastWithPermission(context, reRegisterIntent, "com.tta.push.permission.Push_SEND");
            }

            Logger.d(getClass(), "onReceive :: SAVE_DEVICEID_ACTION. Status [999]");
        }

        Logger.d(getClass(), "onReceive :: Call Status [999]");
    }
}
