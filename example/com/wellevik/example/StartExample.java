/*
 * Drives one full run of the push library under Robolectric against a local PushServerStub. It
 * grants the phone permission and sets a line number, then points the library's LB setting at the
 * stub and starts PushClientService. Each later step waits, through host.runUntil, on the state
 * the step before it leaves: the connection and client id, the keep-alive alarm, an app
 * registration, and finally a push delivered as a MESSAGE broadcast. The stub is closed by
 * try-with-resources before the finally block shuts the host down.
 */
package com.wellevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.util.Prefs;
import com.wellevik.stubs.AndroidHost;
import com.wellevik.stubs.PushServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: Robolectric hosts the library, the push-server stand-in serves it, and this does the
 * host's part and no more. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private static final String OTHER_APP = "com.example.app";
	private static final String APP_ID = "APP0000001";

	@Test
	public void run() throws Exception {
		AndroidHost host = new AndroidHost();
		Application app = host.app();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");

		// The LB port is read back with lbPort() rather than fixed, and a null SSLContext gives
		// the stub no TLS.
		try (PushServerStub server = new PushServerStub(0, 0, PushServerStub.DEFAULT_PASSWORD, null)) {
			// the library's own setting points it at the stand-in's LB
			app.sendBroadcast(new Intent("KPNS_SERVER_INFO_CHANGE").putExtra("IP_VALUE", "localhost")
					.putExtra("PORT_VALUE", server.lbPort()));
			app.startService(new Intent(app, PushClientService.class).setAction("START_SERVICE"));
			// runUntil's boolean is not checked here, so on a timeout the next line prints
			// whatever state was reached.
			host.runUntil(() -> PushClientService.getPushClientState(app) == 1 && !Prefs.getClientId(app).isEmpty(), 20000);
			print("connection state " + PushClientService.getPushClientState(app) + ", client id " + Prefs.getClientId(app));

			// the library schedules the keep-alive alarm once it is registered; Android would fire it minutes later
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// Waits until the alarm is scheduled, then fires it by hand so the keep-alive request
			// is sent at once.
			host.runUntil(() -> keepAliveAlarm(alarms) != null, 10000);
			alarms.fireAlarm(keepAliveAlarm(alarms));
			// server.received() holds the stub's log lines, so the keep-alive is matched by its
			// request name.
			host.runUntil(() -> server.received().stream().anyMatch(l -> l.contains("KEEP_ALIVE_REQUEST")), 10000);
			print("keep-alive alarm fired, server got " + server.received().stream()
					.filter(l -> l.contains("KEEP_ALIVE_REQUEST")).findFirst().orElse("no keep-alive request"));

			PackageInfo other = new PackageInfo();
			other.packageName = OTHER_APP;
			other.applicationInfo = new ApplicationInfo();
			other.applicationInfo.packageName = OTHER_APP;
			// The package must be known to the package manager before it registers.
			shadowOf(app.getPackageManager()).installPackage(other);
			app.sendBroadcast(new Intent("com.tta.push.intent.send.REGISTER").putExtra("appId", APP_ID)
					.putExtra("package", OTHER_APP).putExtra("operator", 2));
			// find returns the earliest REGISTRATION broadcast, so a second registration would
			// still read the first answer.
			host.runUntil(() -> find("com.tta.push.intent.receive.REGISTRATION", app) != null, 10000);
			Intent registration = find("com.tta.push.intent.receive.REGISTRATION", app);
			print("REGISTRATION to " + registration.getPackage() + ": token "
					+ new String(registration.getByteArrayExtra("token")) + ", error " + registration.getStringExtra("error"));

			// The transaction id returned by push is part of the exact line the stub logs once the
			// library answers this push.
			short transactionId = server.push(APP_ID, "data.msg=hello from the stand-in");
			String result = server.awaitReceived("PUSH_RESPONSE app=" + APP_ID + " tx=" + transactionId, 10000);
			// One more host step lets pending host work run before the broadcast list is read.
			host.step();
			Intent message = find("com.tta.push.intent.receive.MESSAGE", app);
			print("MESSAGE to " + message.getCategories() + ": " + new String(message.getByteArrayExtra("message")));
			print("server got " + result);
		} finally {
			host.shutdown();
		}
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has the keep-alive action, or null
	 * while none is scheduled yet.
	 */
	private static ShadowAlarmManager.ScheduledAlarm keepAliveAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if ("com.kpns.pa.action.KEEP_ALIVE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private static Intent find(String action, Application app) {
		// Iterating a copied array means broadcasts added by library threads during the loop are
		// not seen by it.
		for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
			if (intent != null && action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private static void print(String line) {
		System.out.println("[example] " + line);
	}
}
