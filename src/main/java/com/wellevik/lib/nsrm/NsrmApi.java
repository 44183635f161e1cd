/*
 * Queries the device's DPM API for the NSRM policy version and enabled flag, and turns app events
 * into NsrmService start intents with the actions "register", "ack" and "setservice".
 * requestRegister gates registration on the policy version: -1 means the API could not be reached,
 * and any version below 2.0 is refused. Each refusal leaves a tester log when Logger.mLogLevel is
 * 2. Each DPM call catches DpmApiException, NoClassDefFoundError and other exceptions, so a device
 * without the DPM classes gets a default value instead of a crash.
 */
package com.wellevik.lib.nsrm;

import android.content.Context;
import android.content.Intent;

import com.wellevik.lib.a.b;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.net.data.PushRequest;
import com.wellevik.lib.util.Logger;
import com.qti.dpmapi.DpmApi;
import com.qti.dpmapi.DpmApiException;

public class NsrmApi {

    public static void requestRegister(Context context) {
        // getPolicyVer returns -1 on any failure, so this equality check separates an unreachable
        // API from a real low version; e.g. "1.5" passes this test and is stopped by the next
        // branch, while "2.1" goes on to start the service.
        if (NsrmApi.getPolicyVer(context) == -1) {
            if (Logger.mLogLevel == 2) {
                DbMsgLog.getInstance().putMsgLogForTester(context, "NSRM API 접근 불가하여 KPOD 서버 연동 로직 실행 불가");
            }
            return;
        } else if(NsrmApi.getPolicyVer(context) < 2.0){
            if (Logger.mLogLevel == 2) {
                DbMsgLog.getInstance().putMsgLogForTester(context, "NSRM 버전이 2보다 낮아 KPOD 서버 연동 로직 실행 불가");
            }
            Logger.e(NsrmApi.class.getClass(), "NSRM 버전이 2보다 낮아 KPOD 서버 연동 로직 실행 불가");
            return;
        }

        // The return value is unused here; the call still runs the DPM query and its b.a call
        // before the register intent is sent.
        NsrmApi.getNsrmEnabled(context);
        Intent intent = new Intent(context, NsrmService.class);
        intent.setAction("register");
        context.startService(intent);
    }

    public static void debugNsrmApi(Context context) {
        DbMsgLog.getInstance().putMsgLogForDeveloper(context, "NSRM API DEBUG");
        DbMsgLog.getInstance().putMsgLogForDeveloper(context, "getPolicyVer : " + NsrmApi.getPolicyVer(context));
        DbMsgLog.getInstance().putMsgLogForDeveloper(context, "getNsrmEnabled : " + NsrmApi.getNsrmEnabled(context));
    }

    public static void requestAck(Context context) {
        Intent intent = new Intent(context, NsrmService.class);
        intent.setAction("ack");
        context.startService(intent);
    }

    public static void requestSetService(Context context, boolean use) {
        // No intent is sent when b.a(context) already equals the requested value, so a call with
        // an unchanged value does nothing.
        if (b.a(context) == use)
            return;

        Intent intent = new Intent(context, NsrmService.class);
        intent.setAction("setservice");
        intent.putExtra("setservice", use);
        context.startService(intent);
    }

    public static String getPolicyPref(Context context) {
        return b.b(context);
    }

    public static String getPolicyJson(Context context) {
        return b.b(context);
    }

    public static void processNsrmPush(Context context, PushRequest request) {
        // Each push gets a new data object; the request is handed over through a(request) before
        // the no-argument a() call.
        com.wellevik.lib.nsrm.data.b policyData = new com.wellevik.lib.nsrm.data.b(context);
        policyData.a(request);
        policyData.a();
    }

    /**
     * Returns -1.0f when the API classes are missing, the call throws, the version is null, or
     * Float.parseFloat rejects the text (its NumberFormatException falls into the generic catch).
     */
    public static Float getPolicyVer(Context context) {
        float result = -1.0f;
        try {
            //DPM API에서 NSRM POLICY VERSION을 가져온다.
            DpmApi api = new DpmApi(context);
            String ver = api.getPolicyVersion(1);

            if (ver == null)
                return -1.0f;

            // The raw string reaches b.a before parsing, so it is passed on even when the parse
            // that follows fails.
            b.a(context, ver);

            result = Float.parseFloat(ver);
        } catch (DpmApiException dpme) {
            Logger.e(NsrmApi.class.getClass(), "DpmApiException 버전 호출 실패 : " + dpme.toString());
        } catch (NoClassDefFoundError noclassEx) {
            Logger.e(NsrmApi.class.getClass(), "NoClassDefFoundError 버전 호출 실패 : " + noclassEx.toString());
        } catch (Exception e) {
            Logger.e(NsrmApi.class.getClass(), "Exception 버전 호출 실패 : " + e.toString());
        }

        return result;
    }

    public static boolean getNsrmEnabled(Context context) {
        // Stays false and skips b.a when the SYNC_CONNECT_DNS query throws.
        boolean result = false;
        try {
            DpmApi api = new DpmApi(context);
            result = api.getNSRMEnabled(DpmApi.NSRMFeatureGetType.SYNC_CONNECT_DNS);

            b.a(context, result);
        } catch (DpmApiException dpme) {
            Logger.e(NsrmApi.class.getClass(), "DpmApiException getNSRMEnabled 호출 실패 : " + dpme.toString());
        } catch (NoClassDefFoundError noclassEx) {
            Logger.e(NsrmApi.class.getClass(), "getNSRMEnabled 호출 실패 : " + noclassEx);
        } catch (Exception e) {
            Logger.e(NsrmApi.class.getClass(), "getNSRMEnabled 호출 실패 : " + e);
        }

        return result;
    }

    public static boolean updatePolicy(Context context, String version) {
        // Starts true and only a caught error sets it to false, so true means updatePolicy
        // returned without throwing; the outcome is logged either way.
        boolean result = true;
        try {
            DpmApi api = new DpmApi(context);
            api.updatePolicy(1, version);
            Logger.d(NsrmApi.class.getClass(), "NSRM Version 업데이트 API 호출: " + version);
        } catch (DpmApiException dpme) {
            Logger.e(NsrmApi.class.getClass(), "DpmApiException 업데이트 API 호출 실패 : " + dpme);
            result = false;
        } catch (NoClassDefFoundError noclassEx) {
            Logger.e(NsrmApi.class.getClass(), "NoClassDefFoundError 업데이트 API 호출 실패 : " + noclassEx);
            result = false;
        } catch (Exception e) {
            Logger.e(NsrmApi.class.getClass(), "Exception 업데이트 API 호출 실패 : " + e);
            result = false;
        }

        Logger.d(NsrmApi.class.getClass(), "NSRM Version 업데이트 API 호출 결과 : " + result);
        return result;
    }
}
