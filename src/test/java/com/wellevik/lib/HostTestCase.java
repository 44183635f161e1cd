package com.wellevik.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.LocalServerSocket;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.lib.control.ClientEventDispatcher;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbMsgLog;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.database.DbReqToken;
import com.wellevik.lib.database.data.DataMsgLog;
import com.wellevik.lib.receiver.ThirdPartyReceiver;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;
import com.wellevik.stubs.AndroidHost;
import com.wellevik.stubs.PushServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Robolectric as the host: the phone-state permission granted, a phone number, the host stand-in
 * playing Android's part, the push-server stand-in on demand. The library's process-wide state is
 * reset around each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

	protected static final String APP_PACKAGE = "com.example.app";
	protected static final String APP_ID = "APP0000001";

	protected AndroidHost host;
	protected Application app;
	protected PushServerStub server;
	protected ShadowTelephonyManager telephony;
	private HttpServer images;

	@Before
	public void setUpHost() throws Exception {
		resetProcessState();
		if (System.getProperty("test.log") != null) {
			ShadowLog.stream = System.out;
		}
		host = new AndroidHost();
		app = host.app();
		// a late call from the last test's threads must not bind the manager to that test's app
		synchronized (PushClientManager.class) {
			PushClientManager.release();
			PushClientManager.getInstance(app);
		}
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// no test reaches the LB the code names: until a stand-in runs, a closed local port stands for it
		try (ServerSocket unused = new ServerSocket(0)) {
			Utils.setForceLbIp("localhost");
			Utils.setForceLbPort(unused.getLocalPort());
		}
		telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setLine1Number("01012345678");
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
	}

	@After
	public void tearDownHost() throws Exception {
		host.shutdown();
		if (server != null) {
			server.close();
		}
		if (images != null) {
			images.stop(0);
		}
		awaitChannelWorkers();
		resetProcessState();
	}

	/**
	 * A Netty worker may still be handling the last message of a closed channel, with this test's
	 * context; the next test's state is reset only once no worker runs (Netty names them).
	 */
	private static void awaitChannelWorkers() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			boolean running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				running |= thread.getName().startsWith("Old I/O client worker");
			}
			if (!running) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** Starts the stand-in and points the library at it with its own setting. */
	protected void startServer(String password, SSLContext tls, String... refusedApps) throws Exception {
		server = new PushServerStub(0, 0, password, tls, refusedApps);
		app.sendBroadcast(new Intent("KPNS_SERVER_INFO_CHANGE").putExtra("IP_VALUE", "localhost")
				.putExtra("PORT_VALUE", server.lbPort()));
		host.step();
	}

	/** Starts the stand-in, starts the push service and waits until it is registered there. */
	protected void startRegistered(String... refusedApps) throws Exception {
		startServer(PushServerStub.DEFAULT_PASSWORD, null, refusedApps);
		app.startService(new Intent(app, PushClientService.class).setAction("START_SERVICE"));
		// the USIM is saved last, once keep-alive and waiting token requests are handled
		assertTrue("registered", host.runUntil(() -> keepAliveAlarm() != null && PushClientManager.isConnected()
				&& !Prefs.checkUsimChanged(app), 20000));
	}

	/**
	 * An image on this machine's small HTTP server: the notice symbol, as PNG; with a query it
	 * comes chunked, with no content length.
	 */
	protected String imageUrl() throws IOException {
		if (images == null) {
			final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/kpns_default_notice_symbol.png"));
			images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			images.createContext("/icon.png", exchange -> {
				exchange.sendResponseHeaders(200, exchange.getRequestURI().getQuery() == null ? png.length : 0);
				exchange.getResponseBody().write(png);
				exchange.close();
			});
			images.start();
		}
		return "http://localhost:" + images.getAddress().getPort() + "/icon.png";
	}

	/** An app of another package, as the package manager sees it once installed. */
	protected static PackageInfo packageInfo(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.enabled = true;
		return info;
	}

	protected void install(String packageName) {
		shadowOf(app.getPackageManager()).installPackage(packageInfo(packageName));
	}

	/** An installed app registers through the tta broadcast and gets its REGISTRATION answer. */
	protected Intent registerApp(String packageName, String appId) {
		install(packageName);
		app.sendBroadcast(new Intent("com.tta.push.intent.send.REGISTER").putExtra("appId", appId)
				.putExtra("package", packageName).putExtra("operator", 2));
		assertTrue("registration answered", host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, packageName).isEmpty(), 10000));
		return broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, packageName).get(0);
	}

	/** Broadcasts sent so far with this action (and, when given, this category). */
	protected List<Intent> broadcasts(String action, String... category) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
			if (intent != null && action.equals(intent.getAction())
					&& (category.length == 0 || intent.hasCategory(category[0]))) {
				found.add(intent);
			}
		}
		return found;
	}

	/** The lines of the library's message log (user, tester and developer levels). */
	protected List<String> messageLog() {
		List<String> lines = new ArrayList<String>();
		for (DataMsgLog log : DbMsgLog.getInstance().query(app, true, true, true, false)) {
			lines.add(new String(log.orgMsg, StandardCharsets.UTF_8));
		}
		return lines;
	}

	protected ShadowAlarmManager.ScheduledAlarm keepAliveAlarm() {
		return scheduledAlarm(Constant.ACTION_KEEP_ALIVE);
	}

	/** The scheduled alarm whose intent has this action, or null. */
	protected ShadowAlarmManager.ScheduledAlarm scheduledAlarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			ShadowPendingIntent pending = alarm.operation == null ? null : shadowOf(alarm.operation);
			if (pending != null && action.equals(pending.getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Binding the name works only when nobody holds it. */
	protected static boolean free(String localSocketName) {
		try {
			new LocalServerSocket(localSocketName).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** What a new process starts with: no database helper, manager, override or mode left over. */
	private static void resetProcessState() throws Exception {
		for (Class<?> db : new Class<?>[] { DbAppInfo.class, DbReqToken.class, DbPushMsg.class, DbMsgLog.class }) {
			Field helper = db.getDeclaredField("dbHelper");
			helper.setAccessible(true);
			helper.set(null, null);
		}
		Field kpnsApis = KPNSApis.class.getDeclaredField("kpnsApis");
		kpnsApis.setAccessible(true);
		kpnsApis.set(null, null);
		Utils.removeForceLbIp();
		Utils.removeForceLbPort();
		Logger.mLogLevel = 0;
		ClientEventDispatcher.verificationMode = false;
		ThirdPartyReceiver.requestTimes = new HashMap();
		Constant.GCM_REGISTRATION_ID = "";
		GCMRegistrar.requestedSenderIds = null;
	}
}
