/*
 * Handles two broadcasts: a purge action that deletes stored push messages and message logs older
 * than six hours, and the system time tick (sent once a minute), which restarts the push client
 * service with backoff while no connection is active or in progress. The tick path keeps its state
 * in three values persisted through Prefs (retry level, connect fail count, connect skip count),
 * so it carries over between receiver instances. KPNSApis.setPushLocalSocket runs at the end for
 * every action, except when a tick finds a connection and returns early.
 */
package com.wellevik.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellevik.lib.KPNSApis;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.ServiceGateway;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;

import java.util.Date;

/**
 * 시간 이벤트 및 푸시 메시지 삭제 이벤트를 처리하는 BroadcastReceiver
 *
 */
public class LocalEventReceiver extends BroadcastReceiver {
    /**
     * Ticks to skip between restart attempts, indexed by retry level: at level 0 the service is
     * restarted on every tick; at level 1 the skip count goes 0 to 1 to 2 over two ticks and the
     * third tick restarts, so one restart every three minutes.
     */
    private static final int[] retryDelays = new int[]{0, 2, 5, 10, 15};

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(getClass(), "LocalEventReceiver :: onReceive() action=" + action);
        DbMsgLog.getInstance().putMsgLogForUser(context, "LocalEventReceiver onReceive() action=" + action);

        // 6시간 이전에 등록된 데이터를 지운다.
        if ("DELETE_PUSH_MSG".equals(action)) {
            Date date = new Date();
            // The cutoff is the current time minus 21,600,000 ms (1000 * 60 * 60 * 6), which still
            // fits in int arithmetic.
            date.setTime((new Date(System.currentTimeMillis())).getTime() - ((1000 * 60 * 60) * 6));
            try {
                // Rows are deleted only at log level 0; level 2 writes a note instead, and any
                // other level does nothing.
                if (Logger.mLogLevel == 0) {
                    DbPushMsg.delete(context, date.getTime());
                    DbMsgLog.getInstance().delete(context, date.getTime());
                } else if (Logger.mLogLevel == 2) {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "검증 모드 이므로 삭제하지 않습니다.");
                }
            } catch (Exception e) {
                // An exception from the first delete skips the second one; it is logged and not
                // rethrown.
                Logger.e(getClass(), e);
            }

        } else if (Intent.ACTION_TIME_TICK.equals(action)) {
            if (Logger.mLogLevel == 2) {
                DbMsgLog.getInstance().putMsgLogForUser(context, "TIME TICK 이벤트를 수신하였습니다.");
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[TIME_TICK] RECEIVE EVENT ================\n");
            sb.append("[TIME_TICK] RetryLevel = " + Prefs.getRetryLevel(context) + '\n');
            sb.append("[TIME_TICK] ConnectFailCount = " + Prefs.getConnectFailCount(context) + '\n');
            sb.append("[TIME_TICK] ConnectSkipCount = " + Prefs.getConnectSkipCount(context) + '\n');
            sb.append("================");
            Logger.d(getClass(), sb.toString());
            PushClientManager.getInstance(context);
            if (PushClientManager.isConnectingOrConnected()) {
                if (Logger.mLogLevel == 2) {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "접속 되어 재기동 로직 실행 하지 않습니다.");
                }
                // Returning here leaves all three counters as they are and also skips
                // setPushLocalSocket at the end.
                return;
            }

            try {
                // TIME TICK에 의해서 Service를 기동 시키기 전 그 횟수를 계산한다.
                // 접속 실패 회수가 최대값에 이르면 재시도 레벨을 높인다.
                boolean flagStartPushClientService = false;

                // 최대 연결 실패 회수 설정
                // retryLevel이 0이면 5회, 그 외에는 12회로 한다.
                int maxFailCount;
                int retryLevel = Prefs.getRetryLevel(context);
                if (retryLevel == 0) {
                    maxFailCount = 5;
                } else {
                    maxFailCount = 12;
                }

                if (Logger.mLogLevel == 2) {
                    DbMsgLog.getInstance().putMsgLogForUser(context, "SkipCount " + Prefs.getConnectSkipCount(context) + "/ failCount " + Prefs.getConnectFailCount(context) + " / RetryLevel : " + retryLevel);
                }

                // Once failures reach the cap, this tick raises the level and stores it through
                // resetConnectRetryPrefs instead of restarting; for example, at level 0 the tick
                // that sees a fail count of 5 moves to level 1, where the cap is 12.
                if (Prefs.getConnectFailCount(context) >= maxFailCount) {
                    retryLevel++;
                    Prefs.resetConnectRetryPrefs(context, retryLevel);
                } else {
                    int connectSkipCount = Prefs.getConnectSkipCount(context);
                    // The skip count is compared against the delay for the current level and reset
                    // to 0 when a restart is chosen, so the pattern starts over after each
                    // attempt.
                    if (connectSkipCount >= retryDelays[retryLevel]) {
                        flagStartPushClientService = true;
                        Prefs.setConnectSkipCount(context, 0);
                        if (Logger.mLogLevel == 2) {
                            DbMsgLog.getInstance().putMsgLogForUser(context, "내부 로직에 의해 서비스 재기동 합니다");
                        }
                    } else {
                        if (Logger.mLogLevel == 2) {
                            DbMsgLog.getInstance().putMsgLogForUser(context, "내부 로직에 의해 SKIP 합니다");
                        }
                        connectSkipCount++;
                        Prefs.setConnectSkipCount(context, connectSkipCount);
                    }
                }

                // Push Server와 접속이 실패한 회수를 Count한다.
                if (flagStartPushClientService) {
                    // Each attempt is counted as a failure before the service starts, so if no
                    // connection follows, five attempts at level 0 reach the cap and the next tick
                    // raises the level.
                    int connectFailCount = Prefs.getConnectFailCount(context);
                    connectFailCount++;
                    Prefs.setConnectFailCount(context, connectFailCount);
                    ServiceGateway.startPushClientService(context);
                }
            } catch (Exception e) {
                // If something throws partway through, counters already written stay written.
                Logger.e(getClass(), "재기동 로직 처리 중 오류가 발생하였습니다." + e);
            }
        }

        KPNSApis.setPushLocalSocket(context);
    }
}
