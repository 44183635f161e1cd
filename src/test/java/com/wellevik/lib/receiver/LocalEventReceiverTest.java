/*
 * Tests two broadcasts that the push host's local event receiver handles. DELETE_PUSH_MSG prunes
 * stored pushes and user log lines that are seven hours old, but only at log level 0. TIME_TICK,
 * while the push channel is down, alternates between skipped ticks and reconnect attempts, and the
 * test follows this through the skip, fail and retry-level counters kept in Prefs. The tick helper
 * waits for each reconnect it triggers to fail, so the counters are settled before they are read.
 */
package com.wellevik.lib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.net.data.GCMPushData;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;

import org.junit.Test;

public class LocalEventReceiverTest extends HostTestCase {

	/**
	 * Age of the old rows, 25,200,000 ms. Rows this old are removed, while rows stamped now are
	 * kept.
	 */
	private static final long SEVEN_HOURS = 7 * 60 * 60 * 1000L;

	private void storePush(long receiveDate) {
		// The message id comes from the receive date, so the old push and the fresh push get
		// different ids.
		GCMPushData push = new GCMPushData(app, new Intent().putExtra("kpns_msg_id", "M" + receiveDate));
		push.setReceiveDate(receiveDate);
		DbPushMsg.insert(app, push);
	}

	/**
	 * Counts log rows dated strictly before time, over every row the query returns with all four
	 * flags set. Callers pass old + 1 so that the row stamped old counts: with old = 1000 the
	 * bound is 1001 and a row at 1000 is counted.
	 */
	private int logRowsBefore(long time) {
		int count = 0;
		for (Object row : DbMsgLog.getInstance().query(app, true, true, true, true)) {
			if (((com.wellevik.lib.database.data.DataMsgLog) row).date < time) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void deletePushMsgDropsOldRowsUnlessVerifying() throws Exception {
		startRegistered();
		long old = System.currentTimeMillis() - SEVEN_HOURS;
		storePush(old);
		storePush(System.currentTimeMillis());
		DbMsgLog.getInstance().putMsgLogForUser(app, "old line", old);

		// At log level 2 the broadcast leaves both pushes and the old log line in place.
		Logger.mLogLevel = 2;
		app.sendBroadcast(new Intent("DELETE_PUSH_MSG"));
		host.step();
		assertEquals(2, DbPushMsg.queryAll(app).size());
		assertEquals(1, logRowsBefore(old + 1));

		// At level 0 the same broadcast removes the seven-hour-old push and log line and keeps the
		// fresh push.
		Logger.mLogLevel = 0;
		app.sendBroadcast(new Intent("DELETE_PUSH_MSG"));
		host.step();
		assertEquals(1, DbPushMsg.queryAll(app).size());
		assertEquals(0, logRowsBefore(old + 1));
	}

	/** One tick; a restart it makes is waited for until its connect has failed. */
	private void tick() {
		// Both counts are taken before the tick. A higher fail count afterwards means the tick
		// started a connect, and the helper then waits for a new unavailable broadcast and an idle
		// manager so that the next tick cannot overlap it.
		int unavailable = broadcasts(Constant.ACTION_RECEIVE_SERVICE_UNAVAILABLE).size();
		int failures = Prefs.getConnectFailCount(app);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.step();
		if (Prefs.getConnectFailCount(app) > failures) {
			assertTrue(host.runUntil(() -> broadcasts(Constant.ACTION_RECEIVE_SERVICE_UNAVAILABLE).size() > unavailable
					&& !PushClientManager.isConnectingOrConnected(), 5000));
		}
	}

	@Test
	public void timeTickRetriesWithBackOffOnlyWhileDisconnected() throws Exception {
		startRegistered();
		// While connected, a tick leaves both counters at zero.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.step();
		assertEquals(0, Prefs.getConnectFailCount(app));
		assertEquals(0, Prefs.getConnectSkipCount(app));

		server.close();
		// the dropped channel and the failed reconnect to the closed LB are each announced
		assertTrue(host.runUntil(() -> broadcasts(Constant.ACTION_RECEIVE_SERVICE_UNAVAILABLE).size() >= 2
				&& !PushClientManager.isConnectingOrConnected(), 5000));
		// After this reset the test expects two skipped ticks and then one attempt: the skip count
		// reaches 2, then goes back to 0 while the fail count becomes 1.
		Prefs.resetConnectRetryPrefs(app, 1);
		tick();
		tick();
		assertEquals(2, Prefs.getConnectSkipCount(app));
		assertEquals(0, Prefs.getConnectFailCount(app));
		tick();
		assertEquals(0, Prefs.getConnectSkipCount(app));
		assertEquals(1, Prefs.getConnectFailCount(app));

		// With 12 failures recorded, one failing tick is expected to raise the retry level to 2
		// and clear the fail count.
		Prefs.setConnectFailCount(app, 12);
		tick();
		assertEquals(2, Prefs.getRetryLevel(app));
		assertEquals(0, Prefs.getConnectFailCount(app));

		// Starting from level 4, the same 12 failures leave the level at 4.
		Prefs.setRetryLevel(app, 4);
		Prefs.setConnectFailCount(app, 12);
		tick();
		assertEquals(4, Prefs.getRetryLevel(app));
	}
}
