/*
 * End-to-end tests of the push host against PushServerStub: registration through the LB and digest
 * authorization, app token allocation, delivery to current and 1.x apps, push response codes,
 * keep-alive scheduling, restarts after a dropped channel, the retry limit for a wrong password,
 * and TLS. Each test drives the host with host.step, run and runUntil, then checks the lines the
 * stub logged in server.received() together with the broadcasts the host sent. awaitPriorityCheck
 * and registered are helpers for the tests that restart the service.
 */
package com.wellevik.lib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.database.DbReqToken;
import com.wellevik.lib.database.data.DataAppInfo;
import com.wellevik.lib.database.data.DataPushMsg;
import com.wellevik.lib.database.data.DataReqTokenFromApp;
import com.wellevik.lib.net.ConnectionManager;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;
import com.wellevik.stubs.PushServerStub;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushServiceTest extends HostTestCase {

	@Test
	public void startServiceRegistersThroughLbAndDigest() throws Exception {
		startRegistered();

		// startRegistered leaves a 20-character client id. The stub's log begins with
		// PUSH_INFO_REQUEST and then holds an unauthorized register answered 0xa1 and an
		// authorized one answered 0x00.
		assertEquals(20, Prefs.getClientId(app).length());
		assertTrue(server.received().get(0).startsWith("PUSH_INFO_REQUEST"));
		assertTrue(server.received().contains("REGISTER_REQUEST no authorization -> 0xa1"));
		assertTrue(server.received().contains("REGISTER_REQUEST authorization -> 0x00"));
		assertEquals(0, Prefs.getRegisterFailedCount(app));
		assertFalse(broadcasts(Constant.ACTION_RECEIVE_RE_REGISTER).isEmpty());
		// With the stub's 300 s interval, the keep-alive alarm is expected 300,000 ms from now.
		// The tolerance of 60,000 ms covers the time spent registering.
		long inFiveMinutes = System.currentTimeMillis() + PushServerStub.KEEP_ALIVE_INTERVAL * 1000L;
		assertTrue(Math.abs(keepAliveAlarm().triggerAtTime - inFiveMinutes) < 60000);
	}

	@Test
	public void appRegistrationGetsTokenRefusalOrError() throws Exception {
		// The stub is started with REFUSED001, and the registration for that app id below fails.
		startRegistered("REFUSED001");

		Intent registration = registerApp(APP_PACKAGE, APP_ID);
		assertNull(registration.getStringExtra("error"));
		// A granted token is 30 bytes, and its app row records the package and this client's id.
		assertEquals(30, registration.getByteArrayExtra("token").length);
		DataAppInfo info = DbAppInfo.getDataAppInfo(app, APP_ID);
		assertEquals(APP_PACKAGE, info.packageName);
		assertEquals(Prefs.getClientId(app), info.clientId);

		Intent refused = registerApp("com.example.refused", "REFUSED001");
		assertEquals("FAIL_TO_CREATE_TOKEN", refused.getStringExtra("error"));
		// A refused token leaves no app row.
		assertNull(DbAppInfo.getDataAppInfo(app, "REFUSED001"));

		install("com.example.noappid");
		// A register with no appId also fails with FAIL_TO_CREATE_TOKEN. After 300 ms there are
		// still only two token requests, for APP_ID and REFUSED001, so none went out for this one.
		app.sendBroadcast(new Intent(Constant.ACTION_SEND_REGISTER).putExtra("package", "com.example.noappid").putExtra("operator", 2));
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, "com.example.noappid").isEmpty(), 5000));
		assertEquals("FAIL_TO_CREATE_TOKEN",
				broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, "com.example.noappid").get(0).getStringExtra("error"));
		host.run(300);
		assertEquals(2, server.received().stream().filter(line -> line.startsWith("TOKEN_ALLOCATION_REQUEST")).count());
	}

	@Test
	public void legacyLibraryAppIsAnsweredThroughAdaptiveTokenRequestAndGetsItsPushesAlone() throws Exception {
		startRegistered();
		install(APP_PACKAGE);

		// A THIRD_TYPE_LIB_1X register with cpId CP01 is answered on ACTION_1X_PUSH plus the
		// package name. The reply has data_type 0, result 1 and a 30-character reg_id. The server
		// receives an adaptive token request, and the app row is stored under CP01000000.
		app.sendBroadcast(new Intent(Constant.ACTION_SEND_REGISTER).putExtra("thirdType", Constant.THIRD_TYPE_LIB_1X)
				.putExtra("cpId", "CP01").putExtra("package", APP_PACKAGE));
		String action = Constant.ACTION_1X_PUSH + APP_PACKAGE;
		assertTrue(host.runUntil(() -> !broadcasts(action).isEmpty(), 10000));

		Intent result = broadcasts(action).get(0);
		assertEquals(0, result.getIntExtra("data_type", -1));
		assertEquals(1, result.getIntExtra("result", -1));
		assertEquals(30, result.getStringExtra("reg_id").length());
		assertNotNull(server.awaitReceived("ADAPTIVE_TOKEN_ALLOCATION_REQUEST cp=CP01 package=" + APP_PACKAGE, 1000));
		assertEquals(APP_PACKAGE, DbAppInfo.getDataAppInfo(app, "CP01000000").packageName);

		// an entry without "=" holds no pair and is left out
		server.push("CP01000000", "data.msg=hi&flag");
		// A push to that app id is broadcast only to the package, with data_type 1 and the payload
		// converted by parsePayloadVer1x without "&flag".
		assertTrue(host.runUntil(() -> broadcasts(action).size() == 2, 5000));
		Intent push = broadcasts(action).get(1);
		assertEquals(APP_PACKAGE, push.getPackage());
		assertEquals(1, push.getIntExtra("data_type", -1));
		assertArrayEquals(Utils.parsePayloadVer1x("data.msg=hi"), push.getByteArrayExtra("push_msg_data"));
	}

	@Test
	public void legacyAppGetsPushPairsAsExtrasWithoutEntriesLackingEqualsSign() throws Exception {
		startRegistered();
		String legacy = "com.example.legacy";
		install(legacy);
		// A THIRD_TYPE_NOR_1X app receives pushes on the 1.x MESSAGE action, with each pair as a
		// string extra: "data.msg=hello" arrives as extra msg = "hello". The row for CP02 is
		// stored as CP02000000.
		app.sendBroadcast(new Intent(Constant.ACTION_SEND_REGISTER).putExtra("thirdType", Constant.THIRD_TYPE_NOR_1X)
				.putExtra("cpId", "CP02").putExtra("package", legacy));
		assertTrue(host.runUntil(() -> DbAppInfo.getDataAppInfo(app, "CP02000000") != null, 10000));
		String action = "com.wellevik.pa.receive.MESSAGE";

		short plain = server.push("CP02000000", "data.msg=hello&flag");
		assertNotNull(server.awaitReceived("PUSH_RESPONSE app=CP02000000 tx=" + plain + " code=0x00", 5000));
		// Plain and adaptive pushes are both delivered in this form.
		server.pushAdaptive("CP02000000", "M-1", "data.msg=again&flag");
		assertTrue(host.runUntil(() -> broadcasts(action, legacy).size() == 2, 5000));
		assertEquals("hello", broadcasts(action, legacy).get(0).getStringExtra("msg"));
		assertEquals("again", broadcasts(action, legacy).get(1).getStringExtra("msg"));
	}

	@Test
	public void pushReachesAppAndServerGetsResult() throws Exception {
		startRegistered();
		registerApp(APP_PACKAGE, APP_ID);

		// The server receives code 0x00 for a delivered push. The app gets the raw payload bytes
		// and the short tx, and the row is stored with STATUS_SEND_SUCCESS.
		short tx = server.push(APP_ID, "data.msg=hello");
		assertNotNull(server.awaitReceived("PUSH_RESPONSE app=" + APP_ID + " tx=" + tx + " code=0x00", 5000));
		host.step();
		Intent message = broadcasts(Constant.ACTION_RECEIVE_MESSAGE, APP_PACKAGE).get(0);
		assertArrayEquals("data.msg=hello".getBytes(), message.getByteArrayExtra("message"));
		assertEquals(tx, message.getShortExtra("transactionId", (short) 0));
		assertTrue(host.runUntil(() -> !DbPushMsg.queryAll(app).isEmpty(), 5000));
		DataPushMsg stored = (DataPushMsg) DbPushMsg.queryAll(app).get(0);
		assertEquals("data.msg=hello", stored.payload);
		assertEquals(DbPushMsg.STATUS_SEND_SUCCESS, stored.status);

		// Resending the same tx is expected to be answered with 0x13, and an app id with no row
		// with 0x32.
		server.push(APP_ID, "data.msg=hello", tx);
		assertNotNull(server.awaitReceived("PUSH_RESPONSE app=" + APP_ID + " tx=" + tx + " code=0x13", 5000));

		short unknown = server.push("NOAPP00000", "data.msg=lost");
		assertNotNull(server.awaitReceived("PUSH_RESPONSE app=NOAPP00000 tx=" + unknown + " code=0x32", 5000));

		// For an adaptive push the app's transactionId is the message id string, here MSG-7, not
		// the short tx.
		short adaptive = server.pushAdaptive(APP_ID, "MSG-7", "data.msg=again");
		assertNotNull(server.awaitReceived("PUSH_RESPONSE app=" + APP_ID + " tx=" + adaptive + " code=0x00", 5000));
		host.step();
		assertEquals("MSG-7", broadcasts(Constant.ACTION_RECEIVE_MESSAGE, APP_PACKAGE).get(1).getStringExtra("transactionId"));
	}

	@Test
	public void keepAliveAlarmSendsKeepAliveAndIsScheduledAgain() throws Exception {
		startRegistered();
		ShadowAlarmManager.ScheduledAlarm alarm = keepAliveAlarm();

		// Firing the alarm sends one adaptive keep-alive with interval 300 and schedules the next
		// alarm no earlier than the fired one. After another 500 ms there is still only one
		// request.
		alarms().fireAlarm(alarm);
		assertTrue(host.runUntil(() -> keepAliveAlarm() != null, 10000));
		assertNotNull(server.awaitReceived("ADAPTIVE_KEEP_ALIVE_REQUEST interval=300", 1000));
		assertTrue(keepAliveAlarm().triggerAtTime >= alarm.triggerAtTime);
		host.run(500);
		assertEquals(1, server.received().stream().filter(line -> line.startsWith("ADAPTIVE_KEEP_ALIVE_REQUEST")).count());
	}

	@Test
	public void droppedPushChannelStartsTheServiceAgainFortySecondsLaterUnlessAnotherLibraryIsMain() throws Exception {
		startRegistered();
		// The start-up priority check is completed first, so it cannot interleave with the drop.
		awaitPriorityCheck();

		// A dropped channel schedules a START_SERVICE alarm aimed at PushClientService,
		// INTERVAL_START_PUSH_CLIENT seconds ahead within 5 s, and leaves the manager idle.
		ConnectionManager.getInstance().getChannel().close();
		assertTrue(host.runUntil(() -> scheduledAlarm(Constant.ACTION_START_SERVICE) != null, 10000));
		ShadowAlarmManager.ScheduledAlarm restart = scheduledAlarm(Constant.ACTION_START_SERVICE);
		assertEquals(PushClientService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(Math.abs(restart.triggerAtTime - System.currentTimeMillis() - Constant.INTERVAL_START_PUSH_CLIENT * 1000L) < 5000);
		assertFalse(PushClientManager.isConnectingOrConnected());

		alarms().fireAlarm(restart);
		// Firing the alarm reconnects. A second authorized register confirms the restart.
		assertTrue(host.runUntil(() -> PushClientManager.isConnected() && registered() == 2, 20000));

		ConnectionManager.getInstance().getChannel().close();
		assertTrue(host.runUntil(() -> scheduledAlarm(Constant.ACTION_START_SERVICE) != null, 10000));
		// A priority broadcast of 100001 from another package cancels the pending restart.
		app.sendBroadcast(new Intent(Constant.ACTION_CHECK_SERVICE_PRIORITY).putExtra("priority", 100001)
				.putExtra("package", "com.example.mainlib"));
		host.step();
		assertNull(scheduledAlarm(Constant.ACTION_START_SERVICE));
	}

	/** The service's own priority check, a START_SERVICE a second after it starts, is handled. */
	private void awaitPriorityCheck() {
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_CHECK_SERVICE_PRIORITY).isEmpty(), 5000));
		host.run(300);
	}

	private long registered() {
		// Counts authorized registers answered 0x00. startRegistered accounts for the first.
		return server.received().stream().filter(line -> line.equals("REGISTER_REQUEST authorization -> 0x00")).count();
	}

	@Test
	public void droppedChannelFailsWaitingRequestsAndTellsApps() throws Exception {
		startRegistered();
		install(APP_PACKAGE);
		// A token request is left waiting on both the app side and the server side, with tx 77,
		// before the server closes. The drop must answer the app with NETWORK_ERROR and leave no
		// waiting server-side rows.
		DataReqTokenFromApp waiting = new DataReqTokenFromApp(new Intent().putExtra("appId", APP_ID)
				.putExtra("package", APP_PACKAGE).putExtra("operator", 2), Prefs.getClientId(app));
		waiting.id = DbReqToken.FromApp.insert(app, waiting, DbReqToken.STATUS_WAITING);
		DbReqToken.ToServer.insert(app, waiting, (short) 77, DbReqToken.STATUS_WAITING);

		server.close();
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_SERVICE_UNAVAILABLE).isEmpty()
				&& !broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, APP_PACKAGE).isEmpty(), 10000));
		assertEquals("NETWORK_ERROR", broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, APP_PACKAGE).get(0).getStringExtra("error"));
		assertTrue(DbReqToken.ToServer.query(app, DbReqToken.STATUS_WAITING).isEmpty());
		assertFalse(PushClientManager.isConnected());
	}

	@Test
	public void wrongDigestPasswordIsCountedAndRetriedAtMostFourTimes() throws Exception {
		// The stub expects a different digest password, so every authorized register fails.
		startServer("ANOTHER-PASSWORD", null);
		app.startService(new Intent(app, PushClientService.class).setAction("START_SERVICE"));

		awaitPriorityCheck();
		// Each round fires the pending restart and waits for the fail count to rise by one, until
		// MAX_RETRY_COUNT is reached.
		while (Prefs.getRegisterFailedCount(app) < Constant.MAX_RETRY_COUNT) {
			final int failed = Prefs.getRegisterFailedCount(app);
			assertTrue(host.runUntil(() -> scheduledAlarm(Constant.ACTION_START_SERVICE) != null, 20000));
			alarms().fireAlarm(scheduledAlarm(Constant.ACTION_START_SERVICE));
			assertTrue(host.runUntil(() -> Prefs.getRegisterFailedCount(app) > failed, 20000));
		}
		host.run(500);
		// At the limit no restart is scheduled, the failures stay at MAX_RETRY_COUNT, the stub has
		// logged the 0xa2 refusal, and the client id is cleared to "".
		assertNull(scheduledAlarm(Constant.ACTION_START_SERVICE));
		assertEquals(Constant.MAX_RETRY_COUNT, Prefs.getRegisterFailedCount(app));
		assertTrue(server.received().contains("REGISTER_REQUEST authorization -> 0xa2"));
		assertEquals("", Prefs.getClientId(app));
		assertFalse(PushClientManager.isConnected());
	}

	@Test
	public void tlsOnlyPushInfoConnectsThroughSsl() throws Exception {
		// The same PKCS12 store from target/push-tls.p12 provides the stub's key pair and the
		// trust store for the host's default SSLContext.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/push-tls.p12")) {
			keys.load(in, "pushpass".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "pushpass".toCharArray());
		SSLContext serverTls = SSLContext.getInstance("TLS");
		serverTls.init(keyManagers.getKeyManagers(), null, null);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext hostTls = SSLContext.getInstance("TLS");
		hostTls.init(null, trust.getTrustManagers(), null);
		SSLContext original = SSLContext.getDefault();
		// The default context is replaced only for this test and restored in finally, along with
		// mConnectTLS, so later tests connect without TLS.
		SSLContext.setDefault(hostTls);
		try {
			// Given serverTls, the stub runs TLS-only. The host then connects with mConnectTLS set
			// and still receives a 20-character client id.
			startServer(PushServerStub.DEFAULT_PASSWORD, serverTls);
			app.startService(new Intent(app, PushClientService.class).setAction("START_SERVICE"));
			assertTrue(host.runUntil(() -> keepAliveAlarm() != null, 20000));
			assertTrue(PushClientManager.mConnectTLS);
			assertEquals(20, Prefs.getClientId(app).length());
			// the LB channel closes after a TLS-only server list: that is no unavailability
			assertTrue(broadcasts(Constant.ACTION_RECEIVE_SERVICE_UNAVAILABLE).isEmpty());
		} finally {
			SSLContext.setDefault(original);
			PushClientManager.mConnectTLS = false;
		}
	}
}
