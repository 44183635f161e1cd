/*
 * Covers the start and finish paths of PushClientService. start builds the START_SERVICE intent.
 * In three cases the service stops at once without holding the LOCALSOCKET_MQTT_2X socket: no
 * phone permission, a background user, or an installed client package that is not running, which
 * is then sent a priority check and left to take over. The last test shows that FINISH_SERVICE
 * releases the sockets, connection, alarms and receivers, and that a later start connects and
 * registers again.
 */
package com.wellevik.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.receiver.LocalEventReceiver;
import com.wellevik.lib.receiver.SsomonResponseReceiver;
import com.wellevik.lib.receiver.ThirdPartyReceiver;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class PushClientServiceTest extends HostTestCase {

	private Intent start() {
		return new Intent(app, PushClientService.class).setAction("START_SERVICE");
	}

	@Test
	public void withoutPhonePermissionItStopsAtOnce() {
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		app.startService(start());
		host.step();

		assertNull(host.service(PushClientService.class));
		assertTrue(free(Constant.LOCALSOCKET_MQTT_2X));
		// The service also records that it is not running.
		assertFalse(Prefs.getServiceRunning(app));
	}

	@Test
	public void backgroundUserStopsWithItsMessage() {
		Prefs.setForeground(app, false);
		app.startService(start());
		host.step();

		assertNull(host.service(PushClientService.class));
		assertTrue(messageLog().contains("BACKGROUND Client입니다."));
		assertTrue(free(Constant.LOCALSOCKET_MQTT_2X));
	}

	@Test
	public void installedClientThatDoesNotRunIsAskedToStartAndThisServiceStops() {
		PackageInfo client = packageInfo(Constant.PUSH_CLIENT_PACKAGE_NAME);
		// The client package at version code 200 is installed but has no running service, so the
		// host defers to it.
		client.versionCode = 200;
		shadowOf(app.getPackageManager()).installPackage(client);
		app.startService(start());
		host.step();

		assertNull(host.service(PushClientService.class));
		Intent priority = broadcasts(Constant.ACTION_CHECK_SERVICE_PRIORITY).get(0);
		// The priority check carries 100000 and is addressed by package only, with no component,
		// so any receiver in that package can take it.
		assertEquals(100000, priority.getIntExtra("priority", 0));
		assertEquals(Constant.PUSH_CLIENT_PACKAGE_NAME, priority.getPackage());
		assertNull(priority.getComponent());
	}

	@Test
	public void finishServiceReleasesEverythingAndStartsCleanlyAgain() throws Exception {
		startRegistered();
		assertFalse(free(Constant.LOCALSOCKET_MQTT_2X));

		app.startService(new Intent(app, PushClientService.class).setAction("FINISH_SERVICE"));
		host.step();

		assertTrue(free(Constant.LOCALSOCKET_MQTT_2X));
		assertTrue(free(Constant.LOCALSOCKET_MQTT));
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the IPC socket to be freed.
		while (!free("psw.local.ipc.desc") && System.currentTimeMillis() < end) {
			Thread.sleep(20); // its server thread closes it, with no host step that could start the service again
		}
		assertTrue(free("psw.local.ipc.desc"));
		assertFalse(PushClientManager.isConnected());
		assertNull(keepAliveAlarm());
		assertNull(scheduledAlarm("DELETE_PUSH_MSG"));
		// None of the service's three receivers may remain registered.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.broadcastReceiver instanceof ThirdPartyReceiver);
			assertFalse(receiver.broadcastReceiver instanceof SsomonResponseReceiver);
			assertFalse(receiver.broadcastReceiver instanceof LocalEventReceiver);
		}

		app.startService(start());
		assertTrue(host.runUntil(() -> keepAliveAlarm() != null && PushClientManager.isConnected(), 20000));
		// A count of 2 means the restart sent its own authorized register in addition to the one
		// made by startRegistered.
		assertEquals(2, server.received().stream().filter(line -> line.equals("REGISTER_REQUEST authorization -> 0x00")).count());
	}
}
