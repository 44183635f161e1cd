/*
 * Drives ClientEventDispatcher through broadcasts and checks the replies it broadcasts back:
 * server-info queries and changes, switching verification mode, and client-token requests. Each
 * answer helper sends one broadcast, advances the host one step and returns the newest broadcast
 * with the same action. Every call therefore reads whatever reply was sent last for that action.
 */
package com.wellevik.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import org.junit.Test;

public class ClientEventDispatcherTest extends HostTestCase {

	/** The last answer sent to the tester app, for this action. */
	private Intent answer(Intent request) {
		app.sendBroadcast(request);
		host.step();
		// The request and the reply share an action, so the last entry is taken; an empty list
		// makes get(-1) throw.
		return broadcasts(request.getAction()).get(broadcasts(request.getAction()).size() - 1);
	}

	private Intent answer(String action) {
		return answer(new Intent(action));
	}

	@Test
	public void serverInfoIsReportedAndChangedWithAServiceRestart() throws Exception {
		// The forced LB values are removed first, so the reported KPNS_IP and KPNS_PORT must equal
		// Utils.getLbIp and getLbPort; after startRegistered they must name localhost and the fake
		// server's port.
		Utils.removeForceLbIp();
		Utils.removeForceLbPort();
		Intent info = answer("CHECK_SERVER_INFO");
		assertEquals("android.wellevik.hansol07", info.getComponent().getPackageName());
		assertEquals(Utils.getLbIp(), info.getStringExtra("KPNS_IP"));
		assertEquals(Utils.getLbPort(), info.getIntExtra("KPNS_PORT", 0));

		startRegistered();
		assertEquals("localhost", answer("CHECK_SERVER_INFO").getStringExtra("KPNS_IP"));
		assertEquals(server.lbPort(), answer("CHECK_SERVER_INFO").getIntExtra("KPNS_PORT", 0));

		// A server-info change stores port 70503 as the LB port, echoes it in PORT_VALUE and
		// leaves the push client state anything but 1.
		Intent changed = answer(new Intent("KPNS_SERVER_INFO_CHANGE").putExtra("IP_VALUE", "localhost").putExtra("PORT_VALUE", 70503));
		assertEquals(70503, Utils.getLbPort());
		assertEquals(70503, changed.getIntExtra("PORT_VALUE", 0));
		assertFalse(PushClientService.getPushClientState(app) == 1);

		// a connect that could not start stays pending no longer than its service
		app.startService(new Intent(app, PushClientService.class).setAction("START_SERVICE"));
		host.run(500);
		// The first START_SERVICE runs with port 70503. After the fake server's port is restored,
		// the second one must bring the server's log to two PUSH_INFO_REQUEST lines in all and a
		// live connection within 20 seconds.
		answer(new Intent("KPNS_SERVER_INFO_CHANGE").putExtra("IP_VALUE", "localhost").putExtra("PORT_VALUE", server.lbPort()));
		app.startService(new Intent(app, PushClientService.class).setAction("START_SERVICE"));
		assertTrue(host.runUntil(() -> server.received().stream().filter(line -> line.startsWith("PUSH_INFO_REQUEST")).count() == 2
				&& PushClientManager.isConnected(), 20000));
	}

	@Test
	public void verificationModeTurnsOnAndOffClearingTheForcedServer() {
		// Mode 2 turns verification on with log level 2. Mode 3 turns it off, resets the log level
		// to 0 and clears the forced IP to null and the forced port to -1. Each reply echoes the
		// requested mode in RESULT.
		Intent on = answer(new Intent("VERIFICATION_MODE_CHANGE").putExtra("VERIFICATION_MODE", 2));
		assertTrue(ClientEventDispatcher.verificationMode);
		assertEquals(2, Logger.mLogLevel);
		assertEquals(2, on.getIntExtra("RESULT", 0));

		Intent off = answer(new Intent("VERIFICATION_MODE_CHANGE").putExtra("VERIFICATION_MODE", 3));
		assertFalse(ClientEventDispatcher.verificationMode);
		assertEquals(0, Logger.mLogLevel);
		assertNull(Utils.getForceLbIp());
		assertEquals(-1, Utils.getForceLbPort());
		assertEquals(3, off.getIntExtra("RESULT", 0));
	}

	@Test
	public void clientTokenRequestStartsTheServiceUntilThereIsAClientIdThenAnswersWithIt() {
		// Without a client id the request starts PushClientService with START_SERVICE; the only
		// broadcast with this action is the request itself, so no reply was sent.
		app.sendBroadcast(new Intent("REQUEST_CLIENT_TOKEN"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushClientService.class.getName(), started.getComponent().getClassName());
		assertEquals("START_SERVICE", started.getAction());
		assertEquals(1, broadcasts("REQUEST_CLIENT_TOKEN").size());

		// Once a client id is stored, the reply carries Success in RESULT and the id in MESSAGE.
		Prefs.setClientId(app, "CLIENT00000000000001");
		Intent token = answer("REQUEST_CLIENT_TOKEN");
		assertEquals("Success", token.getStringExtra("RESULT"));
		assertEquals("CLIENT00000000000001", token.getStringExtra("MESSAGE"));
	}
}
