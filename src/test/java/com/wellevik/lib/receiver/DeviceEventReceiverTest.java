/*
 * Sends device and library broadcasts to the library's receiver and checks their effects: which
 * services each asks to start, what changes in Prefs and in the app-info and token tables, and
 * what legacy apps receive. send delivers a broadcast and drains the started-service queue, so
 * each call sees only the starts it caused. actions turns those starts into a "Class:action"
 * string for compact assertions. Cases cover boot, package removal, connectivity loss and return,
 * SIM absence, the ACTION_CHECK_SERVICE_PRIORITY codes, KAM and WAP push commands, and the 1.x IPC
 * broadcast.
 */
package com.wellevik.lib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbReqToken;
import com.wellevik.lib.database.data.DataAppInfo;
import com.wellevik.lib.database.data.DataReqTokenFromApp;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.service.UserChangeService;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DeviceEventReceiverTest extends HostTestCase {

	private static final String CLIENT_ID = "CLIENT00000000000001";

	/** Delivers the broadcast and takes the services it asked to start, without running them. */
	private List<Intent> send(Intent broadcast) {
		app.sendBroadcast(broadcast);
		// Idling the main looper lets the receiver handle the broadcast before the queued starts
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		// Draining until null empties the queue, so the next send collects only its own starts.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent);
		}
		return started;
	}

	private static String actions(List<Intent> started) {
		StringBuilder text = new StringBuilder();
		for (Intent intent : started) {
			// The regex strips everything up to the last dot, so PushClientService under its full
			// package with START_SERVICE becomes "PushClientService:START_SERVICE". Entries are
			// space-joined and the trailing space trimmed, giving "" when nothing started.
			text.append(intent.getComponent().getClassName().replaceAll(".*\\.", "")).append(':').append(intent.getAction()).append(' ');
		}
		return text.toString().trim();
	}

	private void registeredApp(String packageName, String appId) {
		// Inserts a push-on app row with token TOKEN, the shared CLIENT_ID and the current time.
		DbAppInfo.insert(app, "TOKEN", appId, CLIENT_ID, packageName, Constant.THIRD_TYPE_NOR_2X, DbAppInfo.FLAG_PUSH_ON,
				System.currentTimeMillis());
	}

	private Intent priority(int priority) {
		return new Intent(Constant.ACTION_CHECK_SERVICE_PRIORITY).putExtra("priority", priority);
	}

	@Test
	public void bootResetsCountersStartsServiceAndDropsIdOnlyForNewUsim() {
		Prefs.setClientId(app, CLIENT_ID);
		Prefs.saveUsimInfo(app);
		registeredApp(APP_PACKAGE, APP_ID);
		Prefs.setRegisterFailedCount(app, 3);
		Prefs.setServiceRunning(app, true);

		// With the saved USIM info unchanged, boot resets the register-failed count, clears
		// service-running, keeps the client id and brings up the push service.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, Prefs.getRegisterFailedCount(app));
		assertFalse(Prefs.getServiceRunning(app));
		assertEquals(CLIENT_ID, Prefs.getClientId(app));
		assertTrue(host.runUntil(() -> host.service(PushClientService.class) != null, 5000));

		// Changing the line number makes the USIM info differ from what was saved, so the next
		// boot clears the client id and marks the app row expired.
		telephony.setLine1Number("01099998888");
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("", Prefs.getClientId(app));
		assertEquals(DbAppInfo.EXPIRED_TRUE, DbAppInfo.getDataAppInfo(app, APP_ID).expired);
	}

	@Test
	public void removedPackageLosesItsAppInfoButThePushClientIsSkipped() {
		// Both the test app and the push client package get an app row, stored app info and a
		// successful token request; the client's app id is CLIENTAPP0.
		for (String packageName : new String[] { APP_PACKAGE, Constant.PUSH_CLIENT_PACKAGE_NAME }) {
			String appId = packageName.equals(APP_PACKAGE) ? APP_ID : "CLIENTAPP0";
			registeredApp(packageName, appId);
			Prefs.setKpnsAppInfo(app, appId, "{}");
			DataReqTokenFromApp request = new DataReqTokenFromApp(new Intent().putExtra("appId", appId)
					.putExtra("package", packageName).putExtra("operator", 2), CLIENT_ID);
			DbReqToken.FromApp.insert(app, request, DbReqToken.STATUS_SUCCESS);
		}

		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + APP_PACKAGE)));
		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + Constant.PUSH_CLIENT_PACKAGE_NAME)));

		// Removing APP_PACKAGE deletes all three records. Removing the push client package leaves
		// its app row and its token request, whose query still returns the package name.
		assertNull(DbAppInfo.getDataAppInfo(app, APP_ID));
		assertNull(Prefs.getKpnsAppInfo(app, APP_ID));
		assertNull(DbReqToken.FromApp.query(app, APP_ID));
		assertNotNull(DbAppInfo.getDataAppInfo(app, "CLIENTAPP0"));
		assertEquals(Constant.PUSH_CLIENT_PACKAGE_NAME, DbReqToken.FromApp.query(app, "CLIENTAPP0"));
	}

	@Test
	public void lostNetworkDropsConnectionAndReturningNetworkRestartsAfterTenSeconds() throws Exception {
		startRegistered();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// With no active network, the receiver broadcasts service-unavailable, disconnects and
		// leaves no keep-alive alarm.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(broadcasts(Constant.ACTION_RECEIVE_SERVICE_UNAVAILABLE).isEmpty());
		assertFalse(PushClientManager.isConnected());
		assertNull(keepAliveAlarm());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The retry time is set a minute back; after the network returns it is still unchanged at
		// 9 seconds and moves forward at 10, with a START_SERVICE queued.
		long before = System.currentTimeMillis() - 60000;
		Prefs.setServiceRetryTime(app, before);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(before, Prefs.getServiceRetryTime(app));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long restarted = Prefs.getServiceRetryTime(app);
		assertTrue(restarted > before);
		// Sending a dummy action only collects the starts queued by the delayed restart.
		assertTrue(actions(send(new Intent("none"))).contains("PushClientService:START_SERVICE"));

		// A second connectivity broadcast right after the restart changes nothing: 10 seconds
		// later the retry time is the same and no start is queued.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(restarted, Prefs.getServiceRetryTime(app));
		assertEquals("", actions(send(new Intent("none"))));
	}

	@Test
	public void absentSimClearsIdOfTheMainLibraryOnly() {
		Prefs.setClientId(app, CLIENT_ID);
		registeredApp(APP_PACKAGE, APP_ID);
		// With the SIM absent, the client id survives while this app is not the main library. Once
		// it is, the id is cleared and the app row expired.
		telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);

		send(new Intent(Constant.ACTION_SIM_STATE_CHANGED));
		assertEquals(CLIENT_ID, Prefs.getClientId(app));

		Prefs.setMainLibApp(app, true);
		send(new Intent(Constant.ACTION_SIM_STATE_CHANGED));
		assertEquals("", Prefs.getClientId(app));
		assertEquals(DbAppInfo.EXPIRED_TRUE, DbAppInfo.getDataAppInfo(app, APP_ID).expired);
	}

	@Test
	public void priorityStartsServiceAndChoosesTheMainLibrary() {
		// Code 100001 naming this package starts UserChangeService, then PushClientService, and
		// makes this app the main library. Naming another package starts nothing and clears that
		// flag. Code 100000 queues only UserChangeService, yet the push service is expected to
		// come up afterwards.
		assertEquals("UserChangeService:startUserChangeService PushClientService:START_SERVICE",
				actions(send(priority(100001).putExtra("package", app.getPackageName()))));
		assertTrue(Prefs.isMainLibApp(app));

		assertEquals("", actions(send(priority(100001).putExtra("package", "com.example.mainlib"))));
		assertFalse(Prefs.isMainLibApp(app));

		assertEquals("UserChangeService:startUserChangeService", actions(send(priority(100000))));
		assertTrue(host.runUntil(() -> host.service(PushClientService.class) != null, 5000));
	}

	@Test
	public void sharedAppInfoReplacesTheTableUnlessItIsOurOwn() {
		registeredApp(APP_PACKAGE, APP_ID);
		DataAppInfo shared = new DataAppInfo("SHARED0001", "T2", CLIENT_ID, "com.example.shared", Constant.THIRD_TYPE_NOR_2X,
				DbAppInfo.FLAG_PUSH_ON, 1L, null, 0, DbAppInfo.EXPIRED_FALSE);
		String json = new Gson().toJson(new DataAppInfo[] { shared });

		// Code 100002 naming this package leaves the table alone. Naming another package replaces
		// the table with the JSON array, so only SHARED0001 remains.
		send(priority(100002).putExtra("package", app.getPackageName()).putExtra("infoString", json));
		assertNotNull(DbAppInfo.getDataAppInfo(app, APP_ID));

		send(priority(100002).putExtra("package", "com.example.mainlib").putExtra("infoString", json));
		assertEquals(1, DbAppInfo.queryAll(app).size());
		assertEquals("com.example.shared", DbAppInfo.getDataAppInfo(app, "SHARED0001").packageName);
	}

	@Test
	public void priorityChangesLogLevelAndFinishesOnlyTheMainLibrary() {
		// Code 100003 applies extraLogLevel; code 100004 queues FINISH_SERVICE only when this app
		// is the main library.
		send(priority(100003).putExtra("extraLogLevel", 2));
		assertEquals(2, Logger.mLogLevel);

		assertEquals("", actions(send(priority(100004))));
		Prefs.setMainLibApp(app, true);
		assertEquals("PushClientService:FINISH_SERVICE", actions(send(priority(100004))));
	}

	@Test
	public void kamAndWapPushCommandsStartOrStopOnlyWhenValid() {
		Prefs.setMainLibApp(app, true);
		Intent kam = new Intent(Constant.ACTION_RECEIVE_KAM_MESSAGE);
		// The same Intent is reused, and putExtra replaces the earlier payload, so each send
		// carries only the latest command: do=start ends with START_SERVICE, do=stop gives
		// FINISH_SERVICE and do=restart starts nothing.
		assertTrue(actions(send(kam.putExtra("payload", "do=start"))).endsWith("PushClientService:START_SERVICE"));
		assertEquals("PushClientService:FINISH_SERVICE", actions(send(kam.putExtra("payload", "do=stop"))));
		assertEquals("", actions(send(kam.putExtra("payload", "do=restart"))));

		// The WAP data extra holds the command as bytes. Replacing the header with one whose third
		// byte is 0 makes the receiver start and stop nothing.
		Intent wap = new Intent(Constant.ACTION_RECEIVE_WAP_PUSH_MESSAGE).putExtra("pduType", 6)
				.putExtra("header", new byte[] { (byte) 0x90, (byte) 0xAF, (byte) 0x80 });
		assertEquals("PushClientService:FINISH_SERVICE", actions(send(wap.putExtra("data", "do=stop".getBytes()))));
		assertTrue(actions(send(wap.putExtra("data", "do=start".getBytes()))).endsWith("PushClientService:START_SERVICE"));
		assertEquals("", actions(send(wap.putExtra("header", new byte[] { (byte) 0x90, (byte) 0xAF, 0 }))));
	}

	@Test
	public void legacyIpcBroadcastBecomesMessageOrRegistration() {
		// The 1.x action is ACTION_1X_PUSH plus this package name. data_type 1 becomes
		// ACTION_RECEIVE_MESSAGE_1X for the package in ID, with title, body and push_msg_id as id.
		// data_type 0 becomes a registration answer with result 1 and the reg_id as regId.
		String action = Constant.ACTION_1X_PUSH + app.getPackageName();
		send(new Intent(action).putExtra("ID", "com.example.legacy").putExtra("data_type", 1).putExtra("push_msg_id", "42")
				.putExtra("push_msg_data", Utils.parsePayloadVer1x("data.title=hi&data.body=there")));
		Intent message = broadcasts(Constant.ACTION_RECEIVE_MESSAGE_1X, "com.example.legacy").get(0);
		assertEquals("hi", message.getStringExtra("title"));
		assertEquals("there", message.getStringExtra("body"));
		assertEquals("42", message.getStringExtra("id"));

		send(new Intent(action).putExtra("ID", "com.example.legacy").putExtra("data_type", 0).putExtra("reg_id", "REG-1"));
		Intent registration = broadcasts(Constant.ACTION_RECEIVE_REGISTRATION_1X, "com.example.legacy").get(0);
		assertEquals(1, registration.getIntExtra("result", 0));
		assertEquals("REG-1", registration.getStringExtra("regId"));
	}
}
