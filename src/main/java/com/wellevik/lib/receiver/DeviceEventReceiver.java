/*
 * Routes system and app broadcasts to the push client service: most events just call
 * ServiceGateway.startPushClientService, while boot, package removal, SIM changes, priority
 * commands, payload commands and per-package IPC messages also update Prefs and the app-info and
 * token tables first. Connectivity changes are debounced through the static retryHandler: each
 * change cancels the pending message and, if a network is up, posts a new one 10 seconds later,
 * which then restarts the service. The handler also skips a restart made within 10 seconds of the
 * last one, using the time kept in Prefs. Any action that matches no branch goes to
 * ClientEventDispatcher.
 */
package com.wellevik.lib.receiver;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.wellevik.lib.KPNSApis;
import com.wellevik.lib.command.CommandValidator;
import com.wellevik.lib.control.ClientEventDispatcher;
import com.wellevik.lib.push.PushKamValidator;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.DbReqToken;
import com.wellevik.lib.service.KeepAliveService;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.KeyLengthPair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DeviceEventReceiver extends WakefulBroadcastReceiver {

    /**
     * Shared by every receiver instance, so a message posted by one broadcast can be cancelled by
     * the next one. Messages use what 0 and carry the Context in obj.
     */
    private static Handler retryHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {

            Logger.d(this.getClass(), "CONNECTIVITY_CHANGE_FOR_START_SERVICE startPushClientService!!!");

            Context context = (Context) message.obj;
            // A stored value of -1 means no restart has been recorded yet, so the throttle below
            // is skipped.
            long lastRetryTime = Prefs.getServiceRetryTime(context);

            // Throttles restarts to one per 10 seconds: with a last retry at 1,000,000 ms and a
            // current time of 1,008,000 ms, the difference is 8,000, which is at most 10,000, so
            // it only logs and returns.
            if (lastRetryTime != -1 && System.currentTimeMillis() - lastRetryTime <= 10 * 1000L) {
                DbMsgLog.getInstance().putMsgLogForUser(context, "10초가 경과하지 않아 서비스를 재기동하지 않습니다.");
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNet = cm.getActiveNetworkInfo();
                if (activeNet != null) {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "이전 네트워크 " + Prefs.getPreNetwotkType(context) +
                            " / 현재 네트워크 " + activeNet.getType());
                    // Only a change of network type, such as Wi-Fi to mobile, drops the existing
                    // connection. A reconnect on the same type keeps it, and the service start
                    // below still runs.
                    if (Prefs.getPreNetwotkType(context) != activeNet.getType()) { // Preferences 에 현재 네트워크 타입을 저장하고 비교함
                        Prefs.setNetworkType(context, activeNet.getType());

                        PushClientManager.getInstance(context).resetConnection();
                    }
                }
            }
            DbMsgLog.getInstance().putMsgLogForUser(context, "네트워크가 연결되어 서비스를 재기동합니다.");
            // The time is saved before the service start, so the next message in the following 10
            // seconds is ignored.
            Prefs.setServiceRetryTime(context, System.currentTimeMillis());
            ServiceGateway.startPushClientService(context);
        }
    };

    /**
     * Runs on every matching broadcast. Exactly one branch of the chain below handles the action,
     * then completeWakefulIntent is called at the end. That call releases a wake lock only when
     * the incoming intent was itself started through startWakefulService.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Logger.d(DeviceEventReceiver.this.getClass(), "DeviceEventReceiver onReceive() action=" + action);

        // Logger.mLogLevel is static and can be changed through the CHANGE_LOG_LEVEL priority
        // command, so level 2 turns on user-visible logging of every action. Boot is always
        // logged.
        if (Logger.mLogLevel == 2 || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            DbMsgLog.getInstance().putMsgLogForUser(context, "DeviceEventReceiver onReceive() action=" + action);
        }

        // Called before dispatch for every action, including those that later return early.
        KPNSApis.setPushLocalSocket(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // 부팅 시 재접속 시도횟수 초기화
            Prefs.setRegisterFailedCount(context, 0);

            // 서비스 구동여부 항상 false
            Prefs.setServiceRunning(context, false);

            // 6.0 이 아니고 사용자 ID 가 있으면 foreground 를 해제한다.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M || Utils.getUserId(context) <= 0) {
                // The foreground flag set here gates the SIM_STATE_CHANGED branch further down.
                Prefs.setForeground(context, true);
            } else {
                Prefs.setForeground(context, false);
            }

            // Without the required permissions the service is not started at boot. A push client
            // app instead re-checks permissions if the retry flag is set.
            if (Utils.isRequestPermission(context)) {

                // 서비스 재기동
                if (Prefs.checkUsimChanged(context)) { // Usim 이 변경되었을 경우 ClientId 만료 및 Apprsid 를 모두 expired 상태로 변경
                    Prefs.setClientId(context, "");
                    DbAppInfo.updateToAllExpired(context);
                }

                ServiceGateway.startPushClientService(context);
            } else if (Utils.isPushClient(context)) { // 푸시 클라이언트라면 권한을 다시 확인한다.
                if (Prefs.isPermissionRetry(context)) {
                    Utils.checkPermission(context);
                }
            }

        } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 화면 잠금 해제 시 서비스를 재기동한다.
            ServiceGateway.startPushClientService(context);

        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            ServiceGateway.startPushClientService(context);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) { // 패키지 업그레이드된 경우, 서비스도 재기동한다.
            // For package broadcasts the data URI is package:<name>, so the scheme-specific part
            // is the package name.
            if (intent.getData().getSchemeSpecificPart() != null) {
                ServiceGateway.startPushClientService(context);

                if (Prefs.isMainLibApp(context)) { // 메인 라이브러리 앱인 경우 재등록 요청
                    // Only the app marked as main library asks for the updated package to be
                    // registered again.
                    ServiceGateway.sendReRegister(context, intent.getData().getSchemeSpecificPart());
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) { // 패키지 삭제, 서비스 재기동
            if (intent.getData().getSchemeSpecificPart() != null) {
                ServiceGateway.startPushClientService(context);

                String pkgName = intent.getData().getSchemeSpecificPart();
                String appId;
                try {
                    // Removal of this one hardcoded package skips the table cleanup and ends the
                    // wakeful intent right away.
                    if (pkgName.equals("com.wellevik.pa")) {
                        completeWakefulIntent(intent);
                        return;
                    }

                    // A failed lookup is treated like a missing entry: appId becomes null and the
                    // else branch only logs.
                    appId = DbAppInfo.queryAppIdFromPkgName(context, pkgName);
                } catch (Exception e) {
                    appId = null;
                    Logger.d(this.getClass(), e.toString());
                }
                // Cleanup order: the app-info row keyed by package, then the stored file keyed by
                // appId, then request tokens keyed by package. The file is removed by appId, so
                // the lookup has to happen before the row is deleted.
                if (!TextUtils.isEmpty(appId)) {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "앱 정보 DB에서 해당 정보를 삭제합니다. packageName = " + pkgName + ", appID = " + appId);

                    // 해당 앱의 앱 정보를 삭제한다.
                    DbAppInfo.delete(context, pkgName);

                    // 스토리지 삭제
                    DbAppInfo.deleteFile(context, appId);

                    // 해당 앱의 요청 토큰 정보 삭제
                    DbReqToken.FromApp.delete(context, pkgName);
                } else {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "앱 정보 DB에 해당 정보가 없습니다. (" + pkgName + ") (" + appId + ")");
                }
            }
        } else if (Intent.ACTION_DATE_CHANGED.equals(action)) { // 날짜 변경 시, 서비스를 재기동한다.
            ServiceGateway.startPushClientService(context);
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) { // 비행기모드 변경 시
            ServiceGateway.startPushClientService(context);
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) { // 충전이 시작될 때
            ServiceGateway.startPushClientService(context);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) { // 충전이 끊길 때
            ServiceGateway.startPushClientService(context);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { // 네트워크가 연결/해지에 따른 서비스 재기동
            // Debounce and delayed restart happen in handleConnectivityChange, not here.
            handleConnectivityChange(context);

        } else if ("com.wellevik.pa.CHECK_SERVICE_PRIORITY".equals(action)) { // priority 값에 따라 서비스 기동을 제어한다.
            // When the extra is absent the value is -1, and no case runs unless a constant equals
            // that value.
            switch (intent.getIntExtra("priority", -1)) {
                case Constant.PRIORITY_TYPE_START_CLIENT: // 서비스 재기동
                {
                    String onlyPushClient = intent.getStringExtra("onlyPushClient");
                    // If the named package is a push client, only an app that is itself a push
                    // client acts, by starting PushClientService with START_SERVICE and passing
                    // the name on. Other apps do nothing in that case. For any other name, every
                    // app starts through ServiceGateway.
                    if (Utils.isPushClient(onlyPushClient)) { // 해당 패키지명이 푸시클라이언트가 맞다면,
                        if (Utils.isPushClient(context)) { // 내 패키지가 푸시 클라이언트라면,
                            Intent service = new Intent(context, PushClientService.class);
                            service.setAction("START_SERVICE");
                            service.putExtra("onlyPushClient", onlyPushClient);
                            context.startService(service);  // 강제 기동하거나,
                        }
                    } else {
                        ServiceGateway.startPushClientService(context); // 재기동
                    }
                }
                break;
                case Constant.PRIORITY_TYPE_CANCEL_SCHEDULE: // 메인 라이브러리 패키지 지정
                {
                    String strPkg = intent.getStringExtra("package");
                    // Each receiving app compares the announced package with its own. A missing
                    // extra gives null, which never equals the package name, so the app marks
                    // itself as not the main library and cancels its delayed start.
                    if (context.getPackageName().equals(strPkg)) {
                        Prefs.setMainLibApp(context, true);

                        // 자기 자신이 메인 라이브러리이면 서비스를 기동한다.
                        ServiceGateway.startPushClientService(context);
                    } else {
                        Prefs.setMainLibApp(context, false);

                        // 예약된 서비스 기동을 취소한다.
                        DbMsgLog.getInstance().putMsgLogForUser(context, "메인 라이브러리는 [" + strPkg + "] 패키지 입니다. " +
                                "본 라이브러리의 서비스 시작은 취소 되었습니다.");
                        cancelDelayedService(context);
                    }
                }
                break;
                case Constant.PRIORITY_TYPE_SHARE_APP_INFO: // 앱 정보 변경
                {
                    DbAppInfo.changeAppInfo(context, intent);
                }
                break;
                case Constant.PRIORITY_TYPE_CHANGE_LOG_LEVEL: {
                    // Defaults to 7 when the extra is missing. The change is process-wide because
                    // the field is static.
                    int level = intent.getIntExtra("extraLogLevel", 7);
                    Logger.mLogLevel = level;
                }
                break;

                case Constant.PRIORITY_TYPE_FINISH_LIB: { // 메인 라이브러리일 때 서비스 종료
                    if (Prefs.isMainLibApp(context)) { // 메인 라이브러리 패키지명일 때,
                        Intent service = new Intent(context, PushClientService.class);
                        service.setAction("FINISH_SERVICE");
                        context.startService(service);
                    }
                }
                break;

                case Constant.PRIORITY_TYPE_START_MAIN_ACTIVITY: { // TabMain 화면을 띄운다.
                    Intent i = new Intent();
                    // The activity is resolved by class name inside this app's own package.
                    // NEW_TASK is required because a receiver context has no task to start an
                    // activity in.
                    i.setComponent(new ComponentName(context, "com.wellevik.pa.TabMain"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
                break;
            }
        } else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) { // Simcard 상태에 따른 푸시 서비스 처리
            // Ignored unless the foreground flag from boot is set and the app is either the main
            // library or a push client.
            if (Prefs.isForeground(context) && (Prefs.isMainLibApp(context) || Utils.isPushClient(context))) {
                DbMsgLog.getInstance().putMsgLogForUser(context, "ACTION_SIM_STATE_CHANGED 이벤트를 수신하였습니다.");
                if (Utils.isSimStateReady(context)) {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "SIM_STATE_READY");

                    if (Utils.isRequestPermission(context)) {
                        if (Prefs.checkUsimChanged(context)) { // Usim 이 변경되었을 경우 ClientId 만료 및 Apprsid 를 모두 expired 상태로 변경
                            // Unlike the boot path, the SIM path also drops the live connection
                            // before clearing the client ID and expiring the app IDs.
                            PushClientManager.getInstance(context).resetConnection();
                            Prefs.setClientId(context, "");
                            DbAppInfo.updateToAllExpired(context);
                        }

                        ServiceGateway.startPushClientService(context); // 서비스 재기동
                    }
                } else {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "SIM_STATE_ABSENT");

                    if (Utils.isRequestPermission(context)) {
                        PushClientManager.getInstance(context).resetConnection();
                        Prefs.setClientId(context, ""); // ClientId 삭제
                        DbAppInfo.updateToAllExpired(context); // AppRsid 만료 처리
                    }
                    // The service is restarted on SIM absence even when the permission check
                    // fails. Only the reset and expiry depend on the permission check.
                    ServiceGateway.startPushClientService(context); // 서비스 재기동
                }
            }
        } else if ("com.wellevik.pa.intent.action.PAYLOAD_RECEIVED".equals(action)) { // payload 에 따라 서비스를 시작/종료한다.
            String ctrlType = intent.getExtras().getString("payload");
            PushKamValidator validator = new PushKamValidator();
            if (validator.isValid(ctrlType)) {
                // Only the suffix selects the command. A valid payload ending in neither start nor
                // stop does nothing.
                if (ctrlType.endsWith("start")) {
                    ServiceGateway.startPushClientService(context);
                } else if (ctrlType.endsWith("stop")) {
                    Intent service = new Intent(context, PushClientService.class);
                    service.setAction("FINISH_SERVICE");
                    context.startService(service);
                }
            }
        } else if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) { // Wap Push 명령을 통한 서비스 ON/OFF
            // Null unless the PDU type and header match, see extractWapPushPayload.
            String strData = extractWapPushPayload(intent);
            CommandValidator validator = new CommandValidator();
            if (validator.isValid(strData)) {
                if (strData.endsWith("start")) {
                    ServiceGateway.startPushClientService(context);
                } else if (strData.endsWith("stop")) {
                    Intent service = new Intent(context, PushClientService.class);
                    service.setAction("FINISH_SERVICE");
                    context.startService(service);
                }
            }
        } else if ("com.wellevik.pa.COPY_SDCARD".equals(action)) {
            // SDCard 복사 요청은 처리하지 않는다.
        } else if ("IPC.PUSH.BR.REC_".concat(context.getPackageName()).equals(action)) { // ("IPC.PUSH.BR.REC_" + 패키지명) 액션으로 전달된 경우
            Bundle bundle = intent.getExtras();

            // Defaults in use if an extra is missing: getInt returns 0 for an absent data_type, so
            // that case is treated as a registration result.
            String reg_id = null;
            int data_type = 0;
            String card_id = null;
            try {
                card_id = intent.getStringExtra("ID");
                reg_id = bundle.getString("reg_id");
                data_type = bundle.getInt("data_type");
            } catch (Exception e) {
                Logger.d(DeviceEventReceiver.this.getClass(), e);
                return;
            }
            // data_type 1 carries a push message, 0 a registration result. Any other value is
            // ignored.
            if (data_type == 1) {
                deliverPushMessage(context, intent, card_id);
            } else if (data_type == 0) {
                ServiceGateway.sendRegistrationResult(context, Constant.THIRD_TYPE_NOR_1X, card_id, reg_id, null);
            }
        } else if ("com.kpns.pa.action.KEEP_ALIVE".equals(action)) { // Push Socket KeepAlive Alarm Manager
            // The KEEP_ALIVE alarm is passed to KeepAliveService with the same action.
            // startWakefulService holds a wake lock until that service completes the intent.
            Intent service = new Intent(context, KeepAliveService.class);
            service.setAction(action);

            startWakefulService(context, service); // 재기동
        } else { // 그 외 액션 전달 처리
            ClientEventDispatcher.handleIntent(context, intent);
        }

        completeWakefulIntent(intent);
    }

    /**
     * Cancels this app's delayed service start with AlarmManager, using the object built by
     * PushClientManager.delayedStart, once another package has been named main library.
     */
    private void cancelDelayedService(Context context) {
        Logger.d(this.getClass(), "cancelDelayedService pkg=" + context.getPackageName());
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PushClientManager.delayedStart(context));
    }

    /**
     * 수신한 푸시 메시지를 key/value extra 로 풀어 브로드캐스트한다.
     */
    private void deliverPushMessage(Context context, Intent intent, String packageName) {
        try {
            Bundle extra = intent.getExtras();
            Intent dintent = new Intent();

            try {
                // The message ID is set before parsing, so it is still broadcast if the payload
                // cannot be parsed.
                dintent.putExtra("id", extra.getString("push_msg_id"));

                ArrayList<KeyLengthPair> pairs = new ArrayList<KeyLengthPair>();

                // 구조: {Pair 개수(short)} {Key 길이(short), Value 길이(short)} x 개수, {Key, Value} x 개수
                byte[] payload = extra.getByteArray("push_msg_data");
                // With a null payload the size is 0, and put(null) throws a NullPointerException.
                // The inner catch handles it, and the broadcast goes out with only the id extra.
                int size = payload != null ? payload.length : 0;
                ByteBuffer buffer = ByteBuffer.allocate(size);
                // Counts and lengths are read as little-endian 16-bit values. Example: bytes 01 00
                // 02 00 03 00 followed by 2 key bytes and 3 value bytes give one pair, with 11
                // bytes in all (2 + 4 per pair + the data).
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put(payload);
                buffer.position(0);
                short pairNum = buffer.getShort();
                // All length headers come first, so they are collected before any key or value is
                // read. A negative pair count makes both loops skip.
                for (int i = 0; i < pairNum; i++) {
                    short keyLength = buffer.getShort();
                    short valueLength = buffer.getShort();
                    pairs.add(new KeyLengthPair(keyLength, valueLength));
                }

                for (int j = 0; j < pairNum; j++) {
                    // Pairs are consumed in the order their headers appeared, matching the order
                    // of the key and value bytes.
                    KeyLengthPair pair = pairs.remove(0);
                    byte[] key = new byte[pair.keyLength];
                    buffer.get(key);
                    byte[] value = new byte[pair.valueLength];
                    buffer.get(value);
                    // Bytes are decoded with the platform default charset. A short buffer throws a
                    // BufferUnderflowException, and pairs already added stay on the intent.
                    String strKey = new String(key);
                    String strValue = new String(value);

                    String appendText = "strKey = " + strKey + ", strValue = " + strValue + "/ " + packageName;

                    Logger.d(DeviceEventReceiver.this.getClass(), "Message : " + appendText);

                    // A repeated key overwrites the earlier value on the intent.
                    dintent.putExtra(strKey, strValue);
                }
            } catch (Exception e) {
                Logger.d(DeviceEventReceiver.this.getClass(), e);
            }

            // The category is the ID extra received by onReceive, so only receivers that register
            // that category pick up the broadcast.
            dintent.addCategory(packageName);
            dintent.setAction("com.wellevik.pa.receive.MESSAGE");
            context.sendBroadcast(dintent);
        } catch (Exception e) {
            Logger.d(DeviceEventReceiver.this.getClass(), e);
        }
    }

    /**
     * wappush header, data 를 추출한다.
     *
     * @return wap push payload
     */
    private String extractWapPushPayload(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return null;

            // getInt returns 0 for an absent key, so a missing PDU type fails the check below.
            int transactionId = bundle.getInt("transactionId");
            int pduType = bundle.getInt("pduType");
            byte[] header = bundle.getByteArray("header");
            // Both arrays are dumped for debugging before any null check.
            ByteUtils.dumpBytes(header);
            byte[] data = bundle.getByteArray("data");
            ByteUtils.dumpBytes(data);

            Logger.d(this.getClass(), "############# WAP PUSH LOG ##############");
            Logger.d(this.getClass(), "Content Type     : " + intent.getType());
            Logger.d(this.getClass(), "Transaction ID   : " + transactionId);
            Logger.d(this.getClass(), "PDU Type         : " + pduType);
            if (header != null) {
                Logger.d(this.getClass(), "Header Length    : " + header.length);
            }
            if (data != null) {
                Logger.d(this.getClass(), "Data Length      : " + data.length);
            }
            Logger.d(this.getClass(), "#########################################");

            // A missing header or data array means there is no payload.
            if (header == null || data == null) {
                return null;
            }

            // PDU Type 과 헤더 값이 일치하는 경우에만 payload 를 반환한다.
            if (pduType != 0x06 || header.length != 3 || header[0] != (byte) 0x90
                    || header[1] != (byte) 0xAF || header[2] != (byte) 0x80) {
                return null;
            }

            // Decoded with the platform default charset. Any exception along the way is logged and
            // the method returns null.
            return new String(data);
        } catch (Exception e) {
            Logger.e(this.getClass(), e);
        }
        return null;
    }

    /**
     * Runs on each connectivity broadcast. A connected network leads to a restart in retryHandler
     * 10 seconds later, while no network leads to an immediate disconnect handling and connection
     * reset.
     */
    private void handleConnectivityChange(Context context) {
        DbMsgLog.getInstance().putMsgLogForUser(context, "네트워크 상태가 변경되었습니다.");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNet = cm.getActiveNetworkInfo();
            Logger.d(DeviceEventReceiver.this.getClass(), "CONNECTIVITY_CHANGE_FOR_START_SERVICE activeNet=" + activeNet
                    + ", isConnected=" + (activeNet == null ? null : activeNet.isConnected()));

            // Clears every pending restart, so a burst of broadcasts leads to at most one restart,
            // 10 seconds after the last connected event.
            while (retryHandler.hasMessages(0)) {
                Logger.d(DeviceEventReceiver.this.getClass(), "CONNECTIVITY_CHANGE_FOR_START_SERVICE removeMessage!!!");
                retryHandler.removeMessages(0);
            }

            if (activeNet != null && activeNet.isConnected()) { // 네트워크 연결되어 있는 상태면, 딜레이 후 서비스 재기동
                DbMsgLog.getInstance().putMsgLogForUser(context, "네트워크가 연결되어 있습니다. " +
                        (activeNet.getType() == ConnectivityManager.TYPE_WIFI ? "ConnectivityManager.TYPE_WIFI" : "ConnectivityManager.MOBILE"));
                Logger.d(DeviceEventReceiver.this.getClass(), "CONNECTIVITY_CHANGE_FOR_START_SERVICE sendMessageDelayed 10 sec !!!");
                // The message carries the Context that handleMessage reads from obj. Returning
                // here skips the reset below.
                retryHandler.sendMessageDelayed(retryHandler.obtainMessage(0, context), 10 * 1000);
                return;
            } else { // 네트워크가 연결되어 있지 않을 때
                // Disconnect handling is followed by a log entry and a connection reset. Both run
                // only when the manager was found and no connected network exists.
                PushClientManager.getInstance(context).onNetworkDisconnected();
            }
            DbMsgLog.getInstance().putMsgLogForUser(context, "네트워크가 해제되어 있습니다.");
            PushClientManager.getInstance(context).resetConnection();
        }
    }
}
