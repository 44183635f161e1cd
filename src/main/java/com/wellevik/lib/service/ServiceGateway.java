/*
 * Routes push traffic between this process and client apps, mostly through broadcasts. The three
 * handle methods take an incoming request, check the app id, the app database record, the push
 * flag and whether the package is installed, then pick a delivery format by the app's thirdType.
 * Each outcome is written to the user and developer logs, and for server requests it is also
 * reported back through PushClientManager.reportResult. Registration replies, GCM id changes and
 * PushClientService startup also pass through here, some of them deferred on a Timer. Shared state
 * lives outside the class: the static GCM fields in Constant, ThirdPartyReceiver.requestTimes,
 * Prefs and the database helpers.
 */
package com.wellevik.lib.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.database.DbReqToken;
import com.wellevik.lib.database.data.DataAppInfo;
import com.wellevik.lib.database.data.DataReqTokenFromApp;
import com.wellevik.lib.net.data.AdaptivePushRequest;
import com.wellevik.lib.net.data.GCMPushData;
import com.wellevik.lib.net.data.PushRequest;
import com.wellevik.lib.net.data.ResponseData;
import com.wellevik.lib.popup.PopupActivity;
import com.wellevik.lib.receiver.ThirdPartyReceiver;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.DozeWhitelistHelper;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Has no fields of its own; every member is static, so calls from any thread see the same Constant
 * and ThirdPartyReceiver statics.
 */
public class ServiceGateway {

    /**
     * Opens PopupActivity with the text under the "NOTI_CONTENT" extra; a null or empty message is
     * logged and nothing is shown.
     */
    public static void showNoticePopup(Context context, String noticeMsg) {
        if (noticeMsg == null || noticeMsg.equals("")) {
            Logger.d(ServiceGateway.class, "notice msg is null.");
            return;
        }

        Intent popupNotice = new Intent(context, PopupActivity.class);
        popupNotice.putExtra("NOTI_CONTENT", noticeMsg);
        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a non-Activity
        // context such as a service or receiver; MULTIPLE_TASK lets each notice open in a task of
        // its own.
        popupNotice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(popupNotice);
    }

    /**
     * Announces availability in two forms: the standard action goes through
     * sendBroadcastWithPermission, and the IPC action is sent without a permission, so receivers
     * registered for either style get it.
     */
    public static void sendServiceAvailable(Context context) {
        Logger.d(ServiceGateway.class, "sendServiceAvailable");

        Intent intent = new Intent("com.tta.push.intent.receive.SERVICE_AVAILABLE");
        sendBroadcastWithPermission(context, intent, "com.tta.push.permission.Push_SEND");

        context.sendBroadcast(new Intent("IPC.PUSH.PSW.BROADCAST.CONNECT"));
    }

    /**
     * Mirror of sendServiceAvailable with the UNAVAILABLE and CLOSED actions.
     */
    public static void sendServiceUnavailable(Context context) {
        Logger.d(ServiceGateway.class, "sendServiceUnavailable");

        Intent intent = new Intent("com.tta.push.intent.receive.SERVICE_UNAVAILABLE");
        sendBroadcastWithPermission(context, intent, "com.tta.push.permission.Push_SEND");

        context.sendBroadcast(new Intent("IPC.PUSH.PSW.BROADCAST.CLOSED"));
    }

    /**
     * Replaces the shared request-time map with an empty one before asking every client to
     * re-register. Any timings that ThirdPartyReceiver recorded earlier therefore do not carry
     * into the new round.
     */
    public static void sendReRegister(Context context) {
        Logger.d(ServiceGateway.class, "sendReRegister");
        ThirdPartyReceiver.requestTimes = null;
        ThirdPartyReceiver.requestTimes = new HashMap<>();

        Intent intent = new Intent("com.tta.push.intent.receive.RE_REGISTER");
        sendBroadcastWithPermission(context, intent, "com.tta.push.permission.Push_SEND");

        context.sendBroadcast(new Intent("IPC.PUSH.PSW.BROADCAST.SAVE_DEVICEID"));
    }

    /**
     * 5초 후에 해당 패키지의 권한으로 재등록 Broadcast를 전송한다.
     *
     * @param context
     * @param packageName
     */
    public static void sendReRegister(final Context context, final String packageName) {
        // Same map reset as the no-argument overload, but here the reset is immediate while the
        // broadcast waits 5000 ms. The broadcast is also guarded by the target's own
        // "<packageName>.permission.Push_MESSAGE", so only holders of that permission receive it.
        ThirdPartyReceiver.requestTimes = null;
        ThirdPartyReceiver.requestTimes = new HashMap<>();

        TimerTask reRegister = new TimerTask() {
            @Override
            public final void run() {
                Intent intent = new Intent("com.tta.push.intent.receive.RE_REGISTER");
                sendBroadcastWithPermission(context, intent, packageName + ".permission.Push_MESSAGE");
                context.sendBroadcast(new Intent("IPC.PUSH.PSW.BROADCAST.SAVE_DEVICEID"));
            }
        };
        // Each call creates its own Timer, and the task runs once on that Timer's background
        // thread. The captured context must therefore still be usable 5 seconds later.
        Timer t = new Timer();
        t.schedule(reRegister, 5000);
    }

    /**
     * Checks run in this order: an empty app id reports APPLICATION_ID_PARSING_ERROR; an unknown
     * app reports NOT_EXIST_APPLICATION; a push flag other than 1 reports
     * PUSH_RECEPTION_STATUS_OFF; an installed or client-link package is delivered and reports
     * SUCCESS; otherwise the app is marked expired and NOT_EXIST_APPLICATION is reported. Every
     * path reports exactly once, except the silent return below.
     */
    public static void handlePushRequest(Context context, PushRequest req) {
        boolean err = false;

        String appId = req.getAppId();
        // The log and the report both carry the empty appId itself, because there is nothing
        // better to identify the request by.
        if (Utils.isEmpty(appId)) {
            req.setStatus(DbPushMsg.STATUS_SEND_FAILED_NO_APP_ID);
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
            DbMsgLog.getInstance()
                    .putMsgLogForUser(context, "앱 아이디 [" + appId + "]에 문제가 있습니다.");

            PushClientManager.getInstance(context).reportResult(appId,
                    req.getTransactionId(),
                    ResponseData.ReturnCode.APPLICATION_ID_PARSING_ERROR);
            return;
        }

        DataAppInfo appInfo = DbAppInfo.getDataAppInfo(context, appId);
        // The package named by any token request for this appId. It is consulted only when appInfo
        // is missing.
        String pkgName = DbReqToken.FromApp.query(context, appId);
        DbMsgLog.getInstance().putMsgLogForDeveloper(context, "pkg Name : " + pkgName
                + " : " + "appInfo is null ? " + (appInfo == null));
        // With no app record, the outcome hinges on the token table. Example: appInfo is null and
        // pkgName names an installed package, so the method returns with no status, log or report.
        // If pkgName is empty or not installed, err stays true and NOT_EXIST_APPLICATION is
        // reported.
        if (appInfo == null) {
            err = true;
            if (!TextUtils.isEmpty(pkgName)) {
                if (Utils.isPackageExist(context, pkgName)) {
                    return;
                }
            }
        }
        if (err) {
            req.setStatus(DbPushMsg.STATUS_SEND_FAILED_APP_NOT_REGISTERED);
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
            DbMsgLog.getInstance().putMsgLogForUser(
                    context, "아이디 [" + appId + "]인 앱은 등록되지 않았습니다.");

            PushClientManager.getInstance(context).reportResult(appId,
                    req.getTransactionId(),
                    ResponseData.ReturnCode.NOT_EXIST_APPLICATION);
            return;
        }
        // 앱의 푸시 수신이 OFF 되어 있을경우.
        else if (appInfo != null && appInfo.pushFlag != 1) {
            req.setPackageName(appInfo.packageName);
            req.setStatus(DbPushMsg.STATUS_SEND_FAILED_FLAG_OFF);
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "아이디 [" + appId + "]인 앱은 푸시를 받지 않도록 설정되어 있습니다.");

            PushClientManager.getInstance(context)
                    .reportResult(appId,
                            req.getTransactionId(),
                            ResponseData.ReturnCode.PUSH_RECEPTION_STATUS_OFF);
            return;
        }
        else if (appInfo != null) {
            req.setPackageName(appInfo.packageName);
            // isClientLinkApplication lets a package through even when the installed-package check
            // fails.
            if (Utils.isPackageExist(context, appInfo.packageName)
                    || Utils.isClientLinkApplication(appInfo.packageName)) {
                // The four formats differ in action, extras and permission: a bundle for LIB_1X,
                // the standard MESSAGE broadcast for both 2.x types, and key=value extras for
                // NOR_1X.
                switch (appInfo.thirdType) {
                    case Constant.THIRD_TYPE_LIB_1X:
                        // For LIB_1X, the payload string is converted by Utils.parsePayloadVer1x
                        // to bytes and carried with data_type 1. The transaction id goes in as a
                        // decimal string under "push_msg_id".
                        Bundle bundle = new Bundle();
                        bundle.putString("ID", req.getPackageName());
                        bundle.putInt("data_type", 1);
                        bundle.putString("push_msg_id", "" + req.getTransactionId());
                        bundle.putByteArray("push_msg_data", Utils
                                .parsePayloadVer1x(req.getPayload().getString()));
                        sendBundleToPackage(context, req.getPackageName(), bundle);
                        break;

                    // Both 2.x types pass the transaction id as the sequence number. The overload
                    // of sendPushMessage that runs depends on the static type returned by
                    // getTransactionId.
                    case Constant.THIRD_TYPE_LIB_2X:
                        sendPushMessage(context,
                                req.getPackageName(),
                                req.getPushType(),
                                req.getPayload().getBytes(),
                                req.isNeedAck(),
                                req.getTransactionId());
                        break;

                    case Constant.THIRD_TYPE_NOR_1X:
                        sendMessageBroadcast(context, req);
                        break;

                    case Constant.THIRD_TYPE_NOR_2X:
                        sendPushMessage(context,
                                req.getPackageName(),
                                req.getPushType(),
                                req.getPayload().getBytes(),
                                req.isNeedAck(),
                                req.getTransactionId());
                        break;

                }
                // sendBroadcast only queues the intent, so STATUS_SEND_SUCCESS and the delivery
                // date mean the broadcast was sent, not that the app handled it.
                req.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
                req.setDeliveryDate(System.currentTimeMillis());
                // Dev
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
                // User
                DbMsgLog.getInstance().putMsgLogForUser(context,
                        "[" + Utils.getAppName(
                                context,
                                appInfo.packageName)
                                + "] 앱으로 푸시가 도착했습니다.");

                PushClientManager.getInstance(context)
                        .reportResult(appId,
                                req.getTransactionId(),
                                ResponseData.ReturnCode.SUCCESS);
            }
            // Package Not Found
            else {
                // This branch covers a package that is neither installed nor a client-link app.
                // The record is marked expired before NOT_EXIST_APPLICATION is reported.
                req.setStatus(DbPushMsg.STATUS_SEND_FAILED_APP_NOT_EXIST);
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
                DbMsgLog.getInstance().putMsgLogForUser(context,
                        "[" + appInfo.packageName + "] 앱이 존재하지 않습니다.");
                // 앱이 삭제되었을때, 인증해제로 상태값을 변경한다.
                DbAppInfo.updateAppIsExpired(context, appInfo.appId);

                // 실패.
                PushClientManager.getInstance(context)
                        .reportResult(appId,
                                req.getTransactionId(),
                                ResponseData.ReturnCode.NOT_EXIST_APPLICATION);
            }
        }
    }

    /**
     * Same decision sequence and reports as handlePushRequest. The 2.x cases differ: they hand
     * getPushMsgID() to receivers as the message id, while reportResult still uses the transaction
     * id.
     */
    public static void handleAdaptivePushRequest(Context context, AdaptivePushRequest req) {
        boolean err = false;

        String appId = req.getAppId();
        if (Utils.isEmpty(appId)) {
            req.setStatus(DbPushMsg.STATUS_SEND_FAILED_NO_APP_ID);
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
            DbMsgLog.getInstance()
                    .putMsgLogForUser(context, "앱 아이디 [" + appId + "]에 문제가 있습니다.");

            PushClientManager.getInstance(context).reportResult(appId,
                    req.getTransactionId(),
                    ResponseData.ReturnCode.APPLICATION_ID_PARSING_ERROR);
            return;
        }

        DataAppInfo appInfo = DbAppInfo.getDataAppInfo(context, appId);
        String pkgName = DbReqToken.FromApp.query(context, appId);
        DbMsgLog.getInstance().putMsgLogForDeveloper(context, "pkg Name : " + pkgName
                + " : " + "appInfo is null ? " + (appInfo == null));
        // An installed package from the token table again causes a silent return, exactly as in
        // handlePushRequest.
        if (appInfo == null) {
            err = true;
            if (!TextUtils.isEmpty(pkgName)) {
                if (Utils.isPackageExist(context, pkgName)) {
                    return;
                }
            }
        }
        if (err) {
            req.setStatus(DbPushMsg.STATUS_SEND_FAILED_APP_NOT_REGISTERED);
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
            DbMsgLog.getInstance().putMsgLogForUser(
                    context, "아이디 [" + appId + "]인 앱은 등록되지 않았습니다.");

            PushClientManager.getInstance(context).reportResult(appId,
                    req.getTransactionId(),
                    ResponseData.ReturnCode.NOT_EXIST_APPLICATION);
            return;
        }
        // 앱의 푸시 수신이 OFF 되어 있을경우.
        else if (appInfo != null && appInfo.pushFlag != 1) {
            req.setPackageName(appInfo.packageName);

            req.setStatus(DbPushMsg.STATUS_SEND_FAILED_FLAG_OFF);
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "아이디 [" + appId + "]인 앱은 푸시를 받지 않도록 설정되어 있습니다.");

            PushClientManager.getInstance(context)
                    .reportResult(appId,
                            req.getTransactionId(),
                            ResponseData.ReturnCode.PUSH_RECEPTION_STATUS_OFF);
            return;
        }
        else if (appInfo != null) {
            req.setPackageName(appInfo.packageName);
            // Same installed-or-client-link gate as handlePushRequest.
            if (Utils.isPackageExist(context, appInfo.packageName)
                    || Utils.isClientLinkApplication(appInfo.packageName)) {
                switch (appInfo.thirdType) {
                    case Constant.THIRD_TYPE_LIB_1X:
                        Bundle bundle = new Bundle();
                        bundle.putString("ID", req.getPackageName());
                        bundle.putInt("data_type", 1);
                        bundle.putString("push_msg_id", "" + req.getTransactionId());
                        bundle.putByteArray("push_msg_data", Utils
                                .parsePayloadVer1x(req.getPayload().getString()));
                        sendBundleToPackage(context, req.getPackageName(), bundle);
                        break;

                    // Unlike handlePushRequest, the "transactionId" extra receivers get here holds
                    // the push message id.
                    case Constant.THIRD_TYPE_LIB_2X:
                        sendPushMessage(context,
                                req.getPackageName(),
                                req.getPushType(),
                                req.getPayload().getBytes(),
                                req.isNeedAck(),
                                req.getPushMsgID());
                        break;

                    // Resolves to the AdaptivePushRequest overload, which still puts the
                    // transaction id under "id".
                    case Constant.THIRD_TYPE_NOR_1X:
                        sendMessageBroadcast(context, req);
                        break;

                    case Constant.THIRD_TYPE_NOR_2X:
                        sendPushMessage(context,
                                req.getPackageName(),
                                req.getPushType(),
                                req.getPayload().getBytes(),
                                req.isNeedAck(),
                                req.getPushMsgID());
                        break;

                }
                // Success again means only that a broadcast was sent.
                req.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
                req.setDeliveryDate(System.currentTimeMillis());
                // Dev
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
                // User
                DbMsgLog.getInstance().putMsgLogForUser(context,
                        "[" + Utils.getAppName(
                                context,
                                appInfo.packageName)
                                + "] 앱으로 푸시가 도착했습니다.");

                PushClientManager.getInstance(context)
                        .reportResult(appId,
                                req.getTransactionId(),
                                ResponseData.ReturnCode.SUCCESS);
            }
            // Package Not Found
            else {
                // Same expiry marking and NOT_EXIST_APPLICATION report as the plain request path.
                req.setStatus(DbPushMsg.STATUS_SEND_FAILED_APP_NOT_EXIST);
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
                DbMsgLog.getInstance().putMsgLogForUser(context,
                        "[" + appInfo.packageName + "] 앱이 존재하지 않습니다.");
                // 앱이 삭제되었을때, 인증해제로 상태값을 변경한다.
                DbAppInfo.updateAppIsExpired(context, appInfo.appId);

                // 실패.
                PushClientManager.getInstance(context)
                        .reportResult(appId,
                                req.getTransactionId(),
                                ResponseData.ReturnCode.NOT_EXIST_APPLICATION);
            }
        }
    }

    /**
     * GCM path. There is no app database lookup and no push-flag check; the target package comes
     * from the data itself. Only the empty-app-id case calls reportResult: success and a missing
     * package are logged but not reported.
     */
    public static void handleGcmPushData(Context context, GCMPushData data) {

        String appId = data.getAppId();
        if (Utils.isEmpty(appId)) {
            data.setStatus(DbPushMsg.STATUS_SEND_FAILED_NO_APP_ID);
            DbMsgLog.getInstance().putMsgLogForDeveloper(context, data.toString());
            DbMsgLog.getInstance()
                    .putMsgLogForUser(context, "앱 아이디 [" + appId + "]에 문제가 있습니다.");

            PushClientManager.getInstance(context).reportResult(appId,
                    data.getTransactionId(),
                    ResponseData.ReturnCode.APPLICATION_ID_PARSING_ERROR);
            return;
        }

        if (data != null) {
            data.setPackageName(data.getPackageName());
            if (Utils.isPackageExist(context, data.getPackageName())
                    || Utils.isClientLinkApplication(data.getPackageName())) {
                // Every GCM message uses the standard MESSAGE broadcast whatever the app's
                // thirdType. The payload string is encoded with String.getBytes(), which uses the
                // platform default charset (UTF-8 on Android).
                sendPushMessage(
                        context,
                        data.getPackageName(),
                        data.getPushType(),
                        data.getPayloadStr().getBytes(),
                        data.isNeedAck(),
                        data.getPushMsgID());

                data.setStatus(DbPushMsg.STATUS_SEND_SUCCESS);
                data.setDeliveryDate(System.currentTimeMillis());
                // Dev
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, data.toString());
                // User
                DbMsgLog.getInstance()
                        .putMsgLogForUser(
                                context,
                                "[" + Utils.getAppName(context, data.getPackageName())
                                        + "] 앱으로 푸시가 도착했습니다.");
            }
            // Package Not Found
            else {
                // A missing package expires the app by the app id carried in the data.
                data.setStatus(DbPushMsg.STATUS_SEND_FAILED_APP_NOT_EXIST);
                DbMsgLog.getInstance().putMsgLogForDeveloper(context, data.toString());
                DbMsgLog.getInstance().putMsgLogForUser(context,
                        "[" + data.getPackageName() + "] 앱이 존재하지 않습니다.");
                // 앱이 삭제되었을때, 인증해제로 상태값을 변경한다.
                DbAppInfo.updateAppIsExpired(context, data.getAppId());
            }
        }
    }

    /**
     * Turns an "&"-separated payload into extras, splitting each piece at its first "=". The first
     * "data." anywhere in a key is dropped, so "x.data.y" becomes "x.y". Example:
     * "data.title=Hi&data.body=a=b&flag" gives title="Hi" and body="a=b", and "flag" is skipped
     * because it has no "=". A repeated key keeps the later value, and "k=" yields an empty
     * string.
     */
    private static void sendMessageBroadcast(Context context, PushRequest req) {
        Intent intent = new Intent();
        intent.setAction("com.wellevik.pa.receive.MESSAGE");
        intent.putExtra("id", req.getTransactionId());

        String data = req.getPayload().getString();
        String[] keyValues = data.split("&");
        for (int i = 0; i < keyValues.length; i++) {
            if (keyValues[i] != null && keyValues[i].contains("=")) {
                int keyLen = keyValues[i].indexOf("=");
                int valueLen = keyValues[i].length();
                intent.putExtra(keyValues[i].substring(0, keyLen)
                                .replaceFirst("data\\.", ""),
                        keyValues[i].substring(keyLen + 1, valueLen));
            }
        }

        // setPackage confines delivery to the target app, and the category lets its receiver
        // filter on its own name. setFlags replaces all flags with FLAG_INCLUDE_STOPPED_PACKAGES,
        // so apps in the stopped state still get the intent.
        intent.setPackage(req.getPackageName());
        intent.addCategory(req.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * Same parsing and delivery for AdaptivePushRequest; "id" still holds the transaction id, not
     * the push message id.
     */
    private static void sendMessageBroadcast(Context context, AdaptivePushRequest req) {
        Intent intent = new Intent();
        intent.setAction("com.wellevik.pa.receive.MESSAGE");
        intent.putExtra("id", req.getTransactionId());

        String data = req.getPayload().getString();
        String[] keyValues = data.split("&");
        for (int i = 0; i < keyValues.length; i++) {
            if (keyValues[i] != null && keyValues[i].contains("=")) {
                int keyLen = keyValues[i].indexOf("=");
                int valueLen = keyValues[i].length();
                intent.putExtra(keyValues[i].substring(0, keyLen)
                                .replaceFirst("data\\.", ""),
                        keyValues[i].substring(keyLen + 1, valueLen));
            }
        }

        intent.setPackage(req.getPackageName());
        intent.addCategory(req.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * The action is chosen three ways. If Utils.checkPermission passes, a shared fixed action is
     * used. One hard-coded package gets the PSW action. Every other package gets a per-package
     * action, for example "com.example.app" becomes "IPC.PUSH.BR.REC_com.example.app".
     */
    private static void sendBundleToPackage(Context context, String packageName, Bundle bundle) {
        String action;
        if (Utils.checkPermission(context, packageName)) {
            action = "IPC.PUSH.BR.REC_com.wellevik.pa";
        }
        else if ("com.kt.ollehtalk".equals(packageName)) {
            action = "IPC.PUSH.PSW.BROADCAST.REC";
        }
        else {
            action = "IPC.PUSH.BR.REC_" + packageName;
        }
        Logger.d(ServiceGateway.class, "RequestManager::onMessage() " + action);
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.putExtra("ID", packageName);
        // putExtras runs after putExtra, so an "ID" key in the bundle overwrites the one set just
        // above; both callers store the package name there.
        intent.putExtras(bundle);
        // No permission is attached; setPackage alone limits who receives the intent.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * send MESSAGE broadcast to package.
     *
     * @param context
     * @param packageName      package name.
     * @param ipcType          IPC type
     * @param message          message
     * @param isNeedReport     isNeedReport
     * @param sequenceNumberID sequence number
     */
    public static void sendPushMessage(Context context, String packageName, int ipcType,
                                       byte[] message, boolean isNeedReport, short sequenceNumberID) {
        // SDK_INT above LOLLIPOP_MR1 (22) means API 23 or later, where Doze exists. While the
        // device is idle, the target is temporarily whitelisted with the value 9999 via
        // DozeWhitelistHelper. The result only goes to the tester log, and the broadcast is sent
        // either way.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Utils.isDeviceIdle(context)) {
            if (DozeWhitelistHelper.whitelistAppTemporarily(context, packageName, 9999L, Process.myUserHandle())) {
                DbMsgLog.getInstance().putMsgLogForTester(context, "whitelist registered temporarily...");
            }
            else {
                DbMsgLog.getInstance().putMsgLogForTester(context, "whitelist register failed...");
            }
        }
        // There is no setPackage here; delivery is limited by the category and by requiring
        // receivers to hold "<packageName>.permission.Push_MESSAGE". "transactionId" is a short
        // here, so receivers must read it with getShortExtra.
        Intent intent = new Intent("com.tta.push.intent.receive.MESSAGE");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addCategory(packageName);
        intent.putExtra("type", ipcType);
        intent.putExtra("message", message);
        intent.putExtra("needAck", isNeedReport);
        intent.putExtra("transactionId", sequenceNumberID);
        context.sendBroadcast(intent, packageName + ".permission.Push_MESSAGE");
    }

    /**
     * Same as the public overload, but "transactionId" is put as a String. A receiver calling
     * getShortExtra on it gets its default value, so it must use getStringExtra.
     */
    private static void sendPushMessage(final Context context, final String packageName,
                                        final int ipcType, final byte[] message, final boolean isNeedReport,
                                        final String sequenceNumberID) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Utils.isDeviceIdle(context)) {
            if (DozeWhitelistHelper.whitelistAppTemporarily(context, packageName, 9999L, Process.myUserHandle())) {
                DbMsgLog.getInstance().putMsgLogForTester(context, "whitelist registered temporarily...");
            }
            else {
                DbMsgLog.getInstance().putMsgLogForTester(context, "whitelist register failed...");
            }
        }
        Intent intent = new Intent("com.tta.push.intent.receive.MESSAGE");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addCategory(packageName);
        intent.putExtra("type", ipcType);
        intent.putExtra("message", message);
        intent.putExtra("needAck", isNeedReport);
        intent.putExtra("transactionId", sequenceNumberID);
        context.sendBroadcast(intent, packageName + ".permission.Push_MESSAGE");
    }

    /**
     * 컨텐츠의 상태 값을 설정하는 Broadcast intent.
     */
    public static void sendMyPushStatus(Context context, String packageName, int status) {
        // Sends an int "status" to receivers categorized by packageName. The intent is not
        // package-restricted, and sendBroadcastWithPermission sets its flags again.
        Logger.d(ServiceGateway.class, "sendStatusOfMyPush packageName=" + packageName
                + ", status=" + status);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        intent.setAction("com.tta.push.intent.receive.STATUS_OF_MY_PUSH");
        intent.addCategory(packageName);
        intent.putExtra("status", status);
        sendBroadcastWithPermission(context, intent, "com.tta.push.permission.Push_SEND");
    }

    /**
     * Service의 상태 값을 설정하는 Broadcast intent.
     */
    public static void sendServiceStatus(Context context, String packageName, int status) {
        // Same shape as sendMyPushStatus, with the STATUS_OF_SERVICE action.
        Logger.d(ServiceGateway.class, "sendStatusOfService packageName=" + packageName
                + ", status=" + status);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.tta.push.intent.receive.STATUS_OF_SERVICE");
        intent.addCategory(packageName);
        intent.putExtra("status", status);
        sendBroadcastWithPermission(context, intent, "com.tta.push.permission.Push_SEND");
    }

    /**
     * Logs the request, then inserts it into the token table with the argument 3. The row id is
     * stored on req before validation so that PushClientService receives it. A negative id means
     * the insert failed and produces CONFIGURE_ERROR. A valid request starts PushClientService
     * with TOKEN_ALLOCATE; an invalid one produces FAIL_TO_CREATE_TOKEN. Both error replies use
     * the standard REGISTRATION format whatever the app's type.
     */
    public static void registerAppToken(Context context, DataReqTokenFromApp req) {
        DbMsgLog.getInstance().putMsgLogForUser(context,
                "[" + Utils.getAppName(context, req.packageName)
                        + "] 앱이 등록을 요청 했습니다.");
        DbMsgLog.getInstance().putMsgLogForDeveloper(context, req.toString());
        long idx = DbReqToken.FromApp.insert(context, req, 3);
        req.id = idx;
        if (idx < 0) {
            sendRegistrationBroadcast(context, req.packageName,
                    null, "CONFIGURE_ERROR");
            return;
        }

        if (req.isRequestValid()) {
            Logger.d(ServiceGateway.class,
                    "startServiceForTokenAllocation req=" + req);
            Intent serviceIntent = new Intent(context,
                    PushClientService.class);
            serviceIntent.setAction("TOKEN_ALLOCATE");
            serviceIntent.putExtra("DataReqTokenFromApp", req);
            context.startService(serviceIntent);
        }
        else {
            sendRegistrationBroadcast(context, req.packageName,
                    null, "FAIL_TO_CREATE_TOKEN");
        }
    }

    /**
     * Selects the reply format by thirdType: LIB_1X uses the PSW bundle, both 2.x types use the
     * standard REGISTRATION broadcast, and NOR_1X uses the "pa" REGISTRATION extras. A type
     * matching no case sends nothing.
     */
    public static void sendRegistrationResult(Context context, int type,
                                              String packageName, String token,
                                              String error) {
        Logger.d(ServiceGateway.class, "thirdType = " + type
                + ", packageName = " + packageName + ", token = " + token
                + ", error = " + error);
        switch (type) {
            case Constant.THIRD_TYPE_LIB_1X:
                sendRegistrationForPsw(context, packageName, token, error);
                break;
            case Constant.THIRD_TYPE_LIB_2X:
            case Constant.THIRD_TYPE_NOR_2X:
                sendRegistrationBroadcast(context, packageName, token, error);
                break;
            case Constant.THIRD_TYPE_NOR_1X:
                sendRegistrationForPass(context, packageName, token, error);
                break;
        }
    }

    /**
     * PackageInfo.permissions lists the permissions a package defines in its manifest, not the
     * ones it requests. The result is true only when the target defines the named permission. An
     * unknown package, or a null permissions array whose iteration throws, is caught and gives
     * false.
     */
    private static boolean isPermissionDeclared(Context context,
                                                String targetPackageName, String permission) {
        boolean permissionDeclared = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(targetPackageName,
                            PackageManager.GET_PERMISSIONS);
            PermissionInfo[] permissionInfos = packageInfo.permissions;
            for (PermissionInfo permissionInfo : permissionInfos) {
                try {
                    if (permissionInfo.name.equals(permission)) {
                        permissionDeclared = true;
                        break;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return permissionDeclared;
        }
        return permissionDeclared;
    }

    private static void sendRegistrationBroadcast(Context context,
                                                  String packageName, String token, String error) {
        Logger.d(ServiceGateway.class, "sendRegistration packageName="
                + packageName + ", token=" + token + ", error=" + error);
        boolean isDeclaredSendPermission = isPermissionDeclared(context,
                packageName, "com.tta.push.permission.Push_SEND");
        // PackageManager.checkPermission(permission, packageName) reports whether that package was
        // granted the permission.
        boolean isPermmited = context.getPackageManager().checkPermission("com.tta.push.permission.Push_SEND", packageName) == PackageManager.PERMISSION_GRANTED;
        if (error == null) {
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "[" + Utils.getAppName(context, packageName)
                            + "] 앱이 등록 되었습니다.");
            DbMsgLog.getInstance().putMsgLogForDeveloper(context,
                    "packageName=" + packageName + ", token=" + token
                            + ", error=" + error
                            + ", is SendPermission : "
                            + isDeclaredSendPermission + " / "
                            + isPermmited);
        }
        else {
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "[" + Utils.getAppName(context, packageName)
                            + "] 앱 등록이 실패 되었습니다.");
            DbMsgLog.getInstance().putMsgLogForDeveloper(context,
                    "packageName=" + packageName + ", token=" + token
                            + ", error=" + error);
        }
        Intent intent = new Intent("com.tta.push.intent.receive.REGISTRATION");
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        // Each extra is added only when non-null. A CONFIGURE_ERROR or FAIL_TO_CREATE_TOKEN reply
        // therefore carries "error" and no "token".
        if (token != null) {
            intent.putExtra("token", Utils.getBytes(token));
        }
        if (error != null) {
            intent.putExtra("error", error);
        }

        // The Push_SEND guard is applied only when the target both defines and holds the
        // permission; otherwise the package-restricted intent is sent without it.
        if (isDeclaredSendPermission && isPermmited) {
            context.sendBroadcast(intent, "com.tta.push.permission.Push_SEND");
        }
        else {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Replies in the "pa" format: result 1 with "regId" on success, or result 0 with the error
     * text under "detail". No FLAG_INCLUDE_STOPPED_PACKAGES is set, so the platform default of
     * skipping stopped packages applies.
     */
    private static void sendRegistrationForPass(Context context,
                                                String packageName, String token, String error) {
        Logger.d(ServiceGateway.class, "sendRegistration packageName="
                + packageName + ", token=" + token + ", error=" + error);
        if (error == null) {
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "[" + Utils.getAppName(context, packageName)
                            + "] 앱이 등록 되었습니다.");
            DbMsgLog.getInstance().putMsgLogForDeveloper(context,
                    "packageName=" + packageName + ", token=" + token
                            + ", error=" + error);
        }
        else {
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "[" + Utils.getAppName(context, packageName)
                            + "] 앱 등록이 실패 되었습니다.");
            DbMsgLog.getInstance().putMsgLogForDeveloper(context,
                    "packageName=" + packageName + ", token=" + token
                            + ", error=" + error);
        }
        Intent intent = new Intent();
        if (error == null) {
            intent.putExtra("result", 1);
            intent.putExtra("regId", token);
        }
        else {
            intent.putExtra("result", 0);
            intent.putExtra("detail", error);
        }

        intent.setAction("com.wellevik.pa.receive.REGISTRATION");

        intent.setPackage(packageName);
        intent.addCategory(packageName);
        context.sendBroadcast(intent);
    }

    /**
     * Replies as a bundle with data_type 0, while message bundles use 1. On failure the actual
     * error string is replaced by a fixed "detail" text. The action is chosen by the same
     * three-way rule as sendBundleToPackage.
     */
    private static void sendRegistrationForPsw(Context context,
                                               String packageName, String token, String error) {
        Logger.d(ServiceGateway.class, "sendRegistration packageName="
                + packageName + ", token=" + token + ", error=" + error);
        Bundle bundle = new Bundle();
        bundle.putInt("data_type", 0);

        // result : success or fail
        if (error == null) {
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "[" + Utils.getAppName(context, packageName)
                            + "] 앱이 등록 되었습니다.");
            DbMsgLog.getInstance().putMsgLogForDeveloper(context,
                    "packageName=" + packageName + ", token=" + token
                            + ", error=" + error);
            bundle.putInt("result", 1);
            // reg_id : registration id
            bundle.putString("reg_id", token);
        }
        else {
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "[" + Utils.getAppName(context, packageName)
                            + "] 앱 등록이 실패 되었습니다.");
            DbMsgLog.getInstance().putMsgLogForDeveloper(context,
                    "packageName=" + packageName + ", token=" + token
                            + ", error=" + error);
            bundle.putInt("result", 0);
            bundle.putString("detail", "server internal error occurred");
        }

        String action;

        if (Utils.checkPermission(context, packageName)) {
            action = "IPC.PUSH.BR.REC_com.wellevik.pa";
        }
        else if ("com.kt.ollehtalk".equals(packageName)) {
            action = "IPC.PUSH.PSW.BROADCAST.REC";
        }
        else {
            action = "IPC.PUSH.BR.REC_" + packageName;
        }

        Logger.d(ServiceGateway.class, "RequestManager::onMessage() "
                + action);
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.putExtra("ID", packageName);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Always starts UserChangeService first. PushClientService is started only when this app is
     * the push client, is the main library app, or sees no MQTT 2.x client running. Exceptions
     * from that check or start are logged, not rethrown.
     */
    public static void startPushClientService(Context context) {
        Intent intent = new Intent(context, UserChangeService.class);
        intent.setAction("startUserChangeService");
        context.startService(intent);

        /*
         * 푸시 클라이언트이거나 mainLibApp이거나 mqtt2.x 클라이언트가 실행 중이 아닐 때에만
         * 클라이언트 서비스를 시작한다.
         */
        final boolean mainLibApp = Prefs.isMainLibApp(context);
        final boolean mqtt2XRunning = Utils.isMqtt2XRunning();
        try {
            if (Utils.isPushClient(context) || mainLibApp || !mqtt2XRunning) {
                startClientService(context, mainLibApp);
            }
        }
        catch (Exception e) {
            Logger.d(ServiceGateway.class.getClass(), e.toString());
        }
    }

    /**
     * A null intent does nothing. Dumping the extras is wrapped in its own try, so a failure
     * there, including null extras, still lets the service start. The start treats this app as the
     * main library app regardless of Prefs.
     */
    public static void startPushClientService(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        try {
            try {
                StringBuffer sb = new StringBuffer();
                sb.append("==========================\n");
                sb.append("WAKEUP GCM MESSAGE\n");
                // Keys are copied to a list before reading. Bundle.getString returns null for a
                // value that is not a String, and the two-argument form turns that into "no data".
                Set<String> set = intent.getExtras().keySet();
                Iterator<String> it = set.iterator();
                ArrayList<String> list = new ArrayList<String>();
                while (it.hasNext()) {
                    String key = it.next();
                    list.add(key);
                }
                for (String key : list) {
                    sb.append('\n').append(key).append(" : ")
                            .append(intent.getExtras().getString(key, "no data"));
                }
                sb.append("\n==========================");
                DbMsgLog.getInstance().putMsgLogForTester(context, sb.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            startClientService(context, true);
        }
        catch (Exception e) {
            Logger.d(ServiceGateway.class.getClass(), e.toString());
        }

    }

    /**
     * The extras dump is for the tester log only. The intent is always wrapped in GCMPushData and
     * handed to PushClientManager.handleGcmData, even if the dump fails.
     */
    public static void receivedGCMPushMessage(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        // TEST
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("==========================\n");
            sb.append("TUNNELING GCM MESSAGE\n");
            Set<String> set = intent.getExtras().keySet();
            Iterator<String> it = set.iterator();
            ArrayList<String> list = new ArrayList<String>();
            while (it.hasNext()) {
                String key = it.next();
                list.add(key);
            }
            for (String key : list) {
                sb.append('\n').append(key).append(" : ")
                        .append(intent.getExtras().getString(key, "no data"));
            }
            sb.append("\n==========================");
            DbMsgLog.getInstance().putMsgLogForTester(context, sb.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Handle GCM MESSAGE
        GCMPushData data = new GCMPushData(context, intent);
        PushClientManager.getInstance(context).handleGcmData(data);

    }

    /**
     * An empty regiID is ignored. A non-empty authKey is stored even when the id is unchanged.
     * Only a changed id triggers refreshRegistration, the retry-time stamp and a service start.
     * Example: with "A" stored, an incoming "A" changes nothing else; an incoming "B" stores "B"
     * and runs all three steps.
     */
    public static void registerGCMRegiID(final Context context, String regiID, final String authKey) {
        if (TextUtils.isEmpty(regiID)) {
            return;
        }

        // Turns a null stored id into "" so the equals call below cannot throw.
        if (TextUtils.isEmpty(Constant.GCM_REGISTRATION_ID)) {
            Constant.GCM_REGISTRATION_ID = "";
        }

        if (!TextUtils.isEmpty(authKey)) {
            Constant.GCM_AUTH_KEY = authKey;
        }

        boolean equalsRegiid = Constant.GCM_REGISTRATION_ID.equals(regiID) ? true : false;
        if (!equalsRegiid) {
            Constant.GCM_REGISTRATION_ID = regiID;
            DbMsgLog.getInstance().putMsgLogForUser(context,
                    "onRegistered GCM 등록 완료  " + Constant.GCM_REGISTRATION_ID);

            final PushClientManager pushManager = PushClientManager.getInstance(context);
            pushManager.refreshRegistration();

            // 재시작을 위한 Time 설정.
            Prefs.setServiceRetryTime(context, System.currentTimeMillis());
            // 푸시 클라이언트 서비스를 시작한다.
            startPushClientService(context);

        }
    }

    /**
     * Logs the stored id, then clears it, so the next registerGCMRegiID with any non-empty id
     * counts as a change. Registration is then requested again through GCMRegistrar.
     */
    public static void unregisterGCMRegiID(final Context context, String regiID) {
        if (TextUtils.isEmpty(regiID)) {
            return;
        }

        DbMsgLog.getInstance().putMsgLogForUser(context,
                "onRegistered GCM 해제 완료  " + Constant.GCM_REGISTRATION_ID);
        // If the device is unregistered by an unknown reason, try to register
        // it again.
        Constant.GCM_REGISTRATION_ID = "";
        GCMRegistrar.register(context, new String[]{"YOUR_GCM_SENDER_ID"});
    }

    /**
     * Start timing depends on role. The push client starts at once. The main library app starts at
     * once when Utils.isExistClient is false and after 1 second otherwise. A high-priority package
     * waits 2 seconds, and any other app waits 3 seconds.
     */
    private static void startClientService(Context context, boolean mainLibAppFlag) {
        // Service 시작 Option
        Intent serviceIntent = new Intent(context, PushClientService.class);
        serviceIntent.setAction("START_SERVICE");

        // Option에 따라서 서비스 시작 Timer를 동작시킨다.
        if (Utils.isPushClient(context)) {
            // 푸시 클라이언트일 경우 즉시 시작한다.
            Logger.d(ServiceGateway.class, "Push Client start now");
            context.startService(serviceIntent);
        }
        else if (mainLibAppFlag) {
            if (!Utils.isExistClient(context)) {
                context.startService(serviceIntent);
            }
            else {
                // 1초 후에 시작.
                startServiceDelayed(context, 1);
            }
        }
        else if (Utils.isHighPriorityPackage(context)) {
            // 최우선 앱패키지를 포함한 패키지의 Service를 2초 후에 Start 한다.
            startServiceDelayed(context, 2);
        }
        else {
            // 최우선 앱패키지가 아닌 경우 3초 후에 Service를 Start 한다.
            startServiceDelayed(context, 3);
        }
    }

    /**
     * time is in seconds and is multiplied into Timer milliseconds; for example, 2 becomes 2000.
     * Each call creates its own Timer, and the task builds the same START_SERVICE intent as the
     * immediate path.
     */
    private static void startServiceDelayed(final Context context, int time) {
        Logger.d(ServiceGateway.class, "Service will start " + time
                + " seconds later");

        TimerTask timerTask = new TimerTask() {
            public void run() {
                Intent serviceIntent = new Intent(context, PushClientService.class);
                serviceIntent.setAction("START_SERVICE");
                context.startService(serviceIntent);
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, time * 1000);
    }

    /**
     * The app list changed: share it with the other library apps.
     */
    public static void sendAllocationComplete(Context context) {
        // Only delegates; sending the app list is checkServicePriority's job.
        checkServicePriority(context);
    }

    /**
     * A query failure is logged and treated like no apps, so nothing is sent. The non-expired app
     * records are serialized to JSON with Gson and broadcast with this package's name and the
     * share-app-info priority. An empty array serializes to "[]", which is not empty, so it is
     * still broadcast.
     */
    public static void checkServicePriority(Context context) {
        DataAppInfo[] appInfos = null;
        try {
            appInfos = DbAppInfo.queryNotExpiredAppInfoAll(context);
        }
        catch (Exception e) {
            Logger.e(ServiceGateway.class, e);
        }
        if (appInfos == null) {
            // There is no registered app
            return;
        }
        Gson gson = new Gson();
        String appListStr = gson.toJson(appInfos);
        if (!Utils.isEmpty(appListStr)) {
            Intent intent = new Intent("com.wellevik.pa.CHECK_SERVICE_PRIORITY");
            intent.putExtra("package", context.getPackageName())
                    .putExtra("infoString", appListStr)
                    .putExtra("priority", Constant.PRIORITY_TYPE_SHARE_APP_INFO);
            sendBroadcastWithPermission(context, intent, "com.tta.push.permission.Push_SEND");
        }
    }

    /**
     * setFlags replaces every flag already on the intent with FLAG_INCLUDE_STOPPED_PACKAGES. The
     * permission is applied only when this app is not the main library app, no MQTT 5.x client is
     * running, and this app itself holds the permission; every other case sends without it.
     */
    public static void sendBroadcastWithPermission(Context context, Intent intent, String permission) {
        DbMsgLog.getInstance().putMsgLogForDeveloper(context,
                "강제종료된 앱도 이벤트를 수신 받을 수 있도록 FLAG_INCLUDE_STOPPED_PACKAGES 추가" + intent.getAction());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Prefs.isMainLibApp(context)) {
            context.sendBroadcast(intent);
        }
        else {
            if (Utils.isMqtt5XRunning()) {
                context.sendBroadcast(intent);
            }
            else {
                // PackageManager.checkPermission returns only PERMISSION_GRANTED or
                // PERMISSION_DENIED, so "not denied" means granted.
                if (context.getPackageManager().checkPermission(permission,
                        context.getPackageName()) != PackageManager.PERMISSION_DENIED) {
                    context.sendBroadcast(intent, permission);
                }
                else {
                    context.sendBroadcast(intent);
                }
            }
        }
    }
}
