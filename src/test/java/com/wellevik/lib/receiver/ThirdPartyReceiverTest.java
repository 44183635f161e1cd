/*
 * Tests the broadcast interface that apps use to reach the push host: register requests, acks, and
 * queries about their own push status and the service's status. register builds the register
 * intent. tokenRequests counts the token allocation requests the stub server has logged, which
 * shows whether a register was answered locally or sent on to the server. Every test starts from
 * startRegistered, so the host is already connected to the stub.
 */
package com.wellevik.lib.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.popup.GrantedPermission;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Prefs;

import org.junit.Test;

public class ThirdPartyReceiverTest extends HostTestCase {

	private Intent register(String packageName) {
		// Every intent built here carries APP_ID, so a second package registers under the same app
		// id as APP_PACKAGE.
		return new Intent(Constant.ACTION_SEND_REGISTER).putExtra("appId", APP_ID).putExtra("package", packageName)
				.putExtra("operator", 2);
	}

	private long tokenRequests() {
		return server.received().stream().filter(line -> line.startsWith("TOKEN_ALLOCATION_REQUEST")).count();
	}

	@Test
	public void registeredAppGetsStoredTokenAndRepeatsAreDropped() throws Exception {
		startRegistered();
		install(APP_PACKAGE);
		// This stored row lets the register for APP_PACKAGE be answered from the database with the
		// stored token bytes and no server round trip, which tokenRequests() == 0 confirms.
		DbAppInfo.insert(app, "STORED-TOKEN", APP_ID, Prefs.getClientId(app), APP_PACKAGE, Constant.THIRD_TYPE_NOR_2X,
				DbAppInfo.FLAG_PUSH_ON, System.currentTimeMillis());

		app.sendBroadcast(register(APP_PACKAGE));
		host.step();
		assertArrayEquals("STORED-TOKEN".getBytes(), broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, APP_PACKAGE).get(0).getByteArrayExtra("token"));
		assertEquals(0, tokenRequests());

		// The other package has no row, so its register goes to the server. It is sent twice back
		// to back, and the 300 ms run gives a late duplicate time to show up before the checks
		// that there is one request and one reply.
		install("com.example.other");
		app.sendBroadcast(register("com.example.other"));
		app.sendBroadcast(register("com.example.other"));
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, "com.example.other").isEmpty(), 10000));
		host.run(300);
		assertEquals(1, tokenRequests());
		assertEquals(1, broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, "com.example.other").size());
	}

	@Test
	public void withoutPhonePermissionAppHearsStatus99AndScreenComesOncePerDay() throws Exception {
		startRegistered();
		// Without READ_PHONE_STATE, each register is answered with a service status of 99 and no
		// token request is made.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);

		app.sendBroadcast(register(APP_PACKAGE));
		host.step();
		app.sendBroadcast(register(APP_PACKAGE));
		host.step();

		assertEquals(2, broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_SERVICE, APP_PACKAGE).size());
		assertEquals(99, broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_SERVICE, APP_PACKAGE).get(0).getIntExtra("status", 0));
		// The permission screen is started for the first register only, so the next started
		// activity is null.
		assertEquals(GrantedPermission.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, tokenRequests());
	}

	@Test
	public void ackAndStatusQueriesAreAnswered() throws Exception {
		startRegistered();
		registerApp(APP_PACKAGE, APP_ID);

		// transactionId must be a short extra. The server then logs a PUSH_RESPONSE carrying that
		// tx and code 0x00.
		app.sendBroadcast(new Intent(Constant.ACTION_SEND_ACK).putExtra("appId", APP_ID).putExtra("transactionId", (short) 321));
		host.step();
		assertNotNull(server.awaitReceived("PUSH_RESPONSE app=" + APP_ID + " tx=321 code=0x00", 5000));

		app.sendBroadcast(new Intent(Constant.ACTION_SEND_CHECK_STATUS_OF_MY_PUSH).putExtra("appId", APP_ID).putExtra("package", APP_PACKAGE));
		// The second query names an app id with no row. Replies arrive in send order: FLAG_PUSH_ON
		// for the registered app, FLAG_PUSH_NONE for the unknown one. The default of 9 would show
		// a missing extra.
		app.sendBroadcast(new Intent(Constant.ACTION_SEND_CHECK_STATUS_OF_MY_PUSH).putExtra("appId", "NOAPP00000").putExtra("package", APP_PACKAGE));
		host.step();
		assertEquals(DbAppInfo.FLAG_PUSH_ON, broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_MY_PUSH, APP_PACKAGE).get(0).getIntExtra("status", 9));
		assertEquals(DbAppInfo.FLAG_PUSH_NONE, broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_MY_PUSH, APP_PACKAGE).get(1).getIntExtra("status", 9));

		app.sendBroadcast(new Intent(Constant.ACTION_SEND_CHECK_STATUS_OF_SERVICE).putExtra("package", APP_PACKAGE));
		// The service status reply comes asynchronously. While connected it is 1.
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_SERVICE, APP_PACKAGE).isEmpty(), 5000));
		assertEquals(1, broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_SERVICE, APP_PACKAGE).get(0).getIntExtra("status", 0));
	}
}
