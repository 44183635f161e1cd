/*
 * Tests PreVerRequestService, which takes start intents from 1.x apps and translates them into the
 * current broadcasts. installLegacy installs a package that either has
 * com.kt.pns.permission.RECEIVE granted or holds no permissions. legacyIntent addresses this
 * package's service and names the sender. A register from a permitted app becomes an
 * ACTION_SEND_REGISTER broadcast marked THIRD_TYPE_NOR_1X, and a service status request is
 * answered with a SERVICE_STATUS broadcast that goes only to the asking package.
 */
package com.wellevik.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.util.Constant;

import org.junit.Test;

public class PreVerRequestServiceTest extends HostTestCase {

	private static final String LEGACY_APP = "com.example.legacy";

	/** A 1.x app; only one holding com.kt.pns.permission.RECEIVE is served. */
	private void installLegacy(String packageName, boolean holdsReceive) {
		PackageInfo info = packageInfo(packageName);
		if (holdsReceive) {
			info.requestedPermissions = new String[] { "com.kt.pns.permission.RECEIVE" };
			info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		}
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** What a 1.x app sends to this package's service. */
	private Intent legacyIntent(String action, String packageName) {
		return new Intent(action).setPackage(app.getPackageName()).putExtra("package", packageName);
	}

	@Test
	public void registerOfPermittedAppBecomesTtaRegisterAfterAnIntentWithoutAction() throws Exception {
		installLegacy(LEGACY_APP, true);
		installLegacy("com.example.unpermitted", false);

		// Three starts in order: no action, an unpermitted sender, and a permitted sender. An
		// action-less intent does not block the later ones, and only the last start yields a
		// broadcast.
		app.startService(new Intent(app, PreVerRequestService.class)); // no action: nothing to do
		app.startService(legacyIntent("com.wellevik.pa.send.REGISTER", "com.example.unpermitted").putExtra("cpId", "CP05"));
		app.startService(legacyIntent("com.wellevik.pa.send.REGISTER", LEGACY_APP).putExtra("cpId", "CP05"));
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_SEND_REGISTER).isEmpty(), 5000));
		// The extra 200 ms lets any second broadcast appear before the count of 1 is checked.
		host.run(200);

		assertEquals(1, broadcasts(Constant.ACTION_SEND_REGISTER).size());
		Intent register = broadcasts(Constant.ACTION_SEND_REGISTER).get(0);
		assertEquals(Constant.THIRD_TYPE_NOR_1X, register.getIntExtra("thirdType", 0));
		assertEquals("CP05", register.getStringExtra("cpId"));
		assertEquals(LEGACY_APP, register.getStringExtra("package"));
	}

	@Test
	public void serviceStatusFollowsTheConnection() throws Exception {
		startRegistered();
		installLegacy(LEGACY_APP, true);
		String status = "com.wellevik.pa.receive.SERVICE_STATUS";

		// While connected, the reply carries status 1 and "connected with server", addressed to
		// the legacy package.
		app.startService(legacyIntent(Constant.ACTION_SEND_SERVICE_STATUS, LEGACY_APP));
		assertTrue(host.runUntil(() -> broadcasts(status).size() == 1, 5000));
		assertEquals(1, broadcasts(status).get(0).getIntExtra("status", -1));
		assertEquals("connected with server", broadcasts(status).get(0).getStringExtra("detail"));
		assertEquals(LEGACY_APP, broadcasts(status).get(0).getPackage());

		server.close();
		// The second query waits until the channel is down, so its reply shows status 0.
		assertTrue(host.runUntil(() -> !PushClientManager.isConnected(), 5000));
		app.startService(legacyIntent(Constant.ACTION_SEND_SERVICE_STATUS, LEGACY_APP));
		assertTrue(host.runUntil(() -> broadcasts(status).size() == 2, 5000));
		assertEquals(0, broadcasts(status).get(1).getIntExtra("status", -1));
		assertEquals("disconnected with server", broadcasts(status).get(1).getStringExtra("detail"));
	}
}
