/*
 * Checks that UserChangeService follows user switches. ACTION_USER_BACKGROUND stops
 * PushClientService, clears the foreground flag and logs the event once. ACTION_USER_FOREGROUND
 * sets the flag, resets the retry level to 0, and brings the service back to a live connection
 * with a keep-alive alarm.
 */
package com.wellevik.lib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.service.PushClientManager;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.service.UserChangeService;
import com.wellevik.lib.util.Prefs;

import org.junit.Test;

public class UserChangeReceiverTest extends HostTestCase {

	@Test
	public void backgroundUserStopsThePushServiceAndForegroundStartsItAgain() throws Exception {
		startRegistered();
		app.startService(new Intent(app, UserChangeService.class));
		host.step();
		// restarted sticky, as after the system killed it: still one receiver
		host.service(UserChangeService.class).onStartCommand(null, 0, 2);

		app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
		assertTrue(host.runUntil(() -> host.service(PushClientService.class) == null, 5000));
		// The extra 300 ms gives a restart, if any, the time to appear before the service is
		// checked as absent.
		host.run(300);
		assertFalse(Prefs.isForeground(app));
		assertEquals(null, host.service(PushClientService.class));
		assertEquals(1, messageLog().stream().filter(line -> line.equals("ACTION_USER_BACKGROUND 이벤트를 수신하였습니다.")).count());

		Prefs.resetConnectRetryPrefs(app, 3);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
		assertTrue(host.runUntil(() -> keepAliveAlarm() != null && PushClientManager.isConnected(), 20000));
		assertTrue(Prefs.isForeground(app));
		assertEquals(0, Prefs.getRetryLevel(app));
	}
}
