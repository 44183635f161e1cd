/*
 * Puts a package on the platform's temporary power-save allowlist for a given duration by calling
 * the hidden UsageStatsManager method whitelistAppTemporarily through reflection. The service and
 * the reflected Method are looked up on the first call and kept in static fields for later calls.
 * A missing method or a failed invocation is reported as false.
 */
package com.wellevik.lib.util;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DozeWhitelistHelper {

    private static final String TAG = DozeWhitelistHelper.class.getSimpleName();

    private static UsageStatsManager sUsageStatsManager = null;
    private static Method sMethodWhitelist = null;

    // 리플렉션으로 UsageStatsManager.whitelistAppTemporarily()를 호출하여 앱을 일시적으로 Doze 화이트리스트에 등록
    public static boolean whitelistAppTemporarily (Context context, String pkg, long duration, UserHandle user) {
        // The manager comes from the first context passed in, and contexts passed on later calls
        // are not used for it.
        if (sUsageStatsManager == null)
            sUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (sMethodWhitelist ==null) {                      //UsageStatsManager의 whitelistAppTemporarily() 함수 사용
            try {
                sMethodWhitelist = UsageStatsManager.class.getDeclaredMethod(
                        "whitelistAppTemporarily", String.class, long.class, UserHandle.class);
            } catch (NoSuchMethodException e) {             //해당 API를 찾을 수 없는 경우
                Log.e(TAG, "Cannot load and call 'whitelistAppTemporarily' method from your android version");
                Log.e(TAG, e.toString());
                return false;
            }
        }
        try {           //java reflection을 이용하여 UsageStatsManager 에서 whitelistAppTemporarily() 함수 동적 호출
            // IllegalArgumentException is unchecked and is not caught here, so it reaches the
            // caller.
            sMethodWhitelist.invoke(sUsageStatsManager, pkg, duration, user);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
