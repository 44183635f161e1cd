package com.wellevik.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellevik.lib.HostTestCase;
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
		return broadcasts(request.getAction()).get(broadcasts(request.getAction()).size() - 1);
	}

	private Intent answer(String action) {
		return answer(new Intent(action));
	}

	@Test
	public void serverInfoIsReportedAndChangedWithAServiceRestart() throws Exception {
		Utils.removeForceLbIp();
		Utils.removeForceLbPort();
		Intent info = answer("CHECK_SERVER_INFO");
		assertEquals("android.wellevik.hansol07", info.getComponent().getPackageName());
		assertEquals(Utils.getLbIp(), info.getStringExtra("KPNS_IP"));
		assertEquals(Utils.getLbPort(), info.getIntExtra("KPNS_PORT", 0));

		startRegistered();
		assertEquals("localhost", answer("CHECK_SERVER_INFO").getStringExtra("KPNS_IP"));
		assertEquals(server.lbPort(), answer("CHECK_SERVER_INFO").getIntExtra("KPNS_PORT", 0));

		Intent changed = answer(new Intent("KPNS_SERVER_INFO_CHANGE").putExtra("IP_VALUE", "localhost").putExtra("PORT_VALUE", 7));
		assertEquals(7, Utils.getLbPort());
		assertEquals(7, changed.getIntExtra("PORT_VALUE", 0));
		assertFalse(PushClientService.getPushClientState(app) == 1);
	}

	@Test
	public void verificationModeTurnsOnAndOffClearingTheForcedServer() {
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
	public void clientTokenRequestIsAnsweredWithTheClientId() {
		Prefs.setClientId(app, "CLIENT00000000000001");
		Intent token = answer("REQUEST_CLIENT_TOKEN");
		assertEquals("Success", token.getStringExtra("RESULT"));
		assertEquals("CLIENT00000000000001", token.getStringExtra("MESSAGE"));
	}
}
