/*
 * Tests KPNSApis.requestInstance and the instance it hands to an OnKPNSInitializeEventListener, on
 * the host that HostTestCase sets up. The listener records either the instance or a failure flag,
 * and the tests poll these with host.runUntil. The cases cover a cold start, a denied phone
 * permission and an already running service. Registration is tested with and without a GCM id. The
 * connection state is checked while online, with no active network, and after the server closes.
 */
package com.wellevik.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.lib.popup.GrantedPermission;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Prefs;

import org.junit.Test;

public class KPNSApisTest extends HostTestCase {

	private KPNSApis instance;
	private boolean failed;

	/**
	 * JUnit makes a new test object for each method, so instance and failed start empty in every
	 * test.
	 */
	private final OnKPNSInitializeEventListener listener = new OnKPNSInitializeEventListener() {
		public void onSuccessInitialize(KPNSApis kpnsApis) {
			instance = kpnsApis;
		}

		public void onFailInitialize() {
			failed = true;
		}
	};

	@Test
	public void requestInstanceStartsTheServiceAndWaitsForIt() throws Exception {
		KPNSApis.requestInstance(app, listener);
		// While the service is not running the answer comes only later, so nothing is delivered
		// inside requestInstance itself.
		assertNull(instance);

		assertTrue(host.runUntil(() -> instance != null, 10000));
		// The first CHECK_SERVICE_PRIORITY broadcast must carry priority 100000.
		assertEquals(100000, broadcasts(Constant.ACTION_CHECK_SERVICE_PRIORITY).get(0).getIntExtra("priority", 0));
		assertNotNull(host.service(PushClientService.class));
		assertFalse(failed);
	}

	@Test
	public void requestInstanceFailsWithoutPhonePermission() {
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		KPNSApis.requestInstance(app, listener);

		assertTrue(host.runUntil(() -> failed, 10000));
		assertNull(instance);
		// The permission screen must be the next activity the library started.
		assertEquals(GrantedPermission.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void requestInstanceAnswersAtOnceWhileTheServiceRuns() throws Exception {
		startRegistered();
		KPNSApis.requestInstance(app, listener);
		// With the service registered the callback fires inside requestInstance, so no wait is
		// needed before this check.
		assertNotNull(instance);
	}

	@Test
	public void registerGetsTokenFromRunningServiceAndAsksGcm() throws Exception {
		startRegistered();
		KPNSApis.requestInstance(app, listener);

		instance.register("SELF000001", "CP01");
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, app.getPackageName()).isEmpty(), 10000));
		Intent registration = broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, app.getPackageName()).get(0);
		// The token comes back in the REGISTRATION broadcast addressed to this app's own package
		// and must be 30 bytes long.
		assertEquals(30, registration.getByteArrayExtra("token").length);
		Intent request = broadcasts(Constant.ACTION_SEND_REGISTER).get(0);
		assertEquals(2, request.getIntExtra("operator", 0));
		// The GCM request is seen through the sender ids GCMRegistrar recorded; resetProcessState
		// clears them between tests.
		assertArrayEquals(new String[] { "YOUR_GCM_SENDER_ID" }, GCMRegistrar.requestedSenderIds);
	}

	@Test
	public void registerWithGcmIdStoresItAndRefreshesRegistration() throws Exception {
		startRegistered();
		KPNSApis.requestInstance(app, listener);

		instance.register("SELF000001", "CP01", "API-KEY", "GCM-ID-1");
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_REGISTRATION, app.getPackageName()).isEmpty(), 10000));
		// Waits for the stub to log a register request that carries the given GCM id.
		assertNotNull(server.awaitReceived("REGISTER_REQUEST authorization gcm=GCM-ID-1 -> 0x00", 5000));
		assertEquals("GCM-ID-1", Prefs.getGCMRegisterID(app));
		assertEquals("API-KEY", Prefs.getGCMAuthKey(app));
		// The id and key are kept both in Prefs and in Constant's static fields, and all four must
		// match.
		assertEquals("GCM-ID-1", Constant.GCM_REGISTRATION_ID);
		assertEquals("API-KEY", Constant.GCM_AUTH_KEY);
	}

	@Test
	public void connectionStateFollowsTheServiceAndItsLocalServer() throws Exception {
		startRegistered();
		KPNSApis.requestInstance(app, listener);

		// The no-argument state reads the live connection, and the broadcast that follows must
		// report the same value 1.
		assertEquals(1, instance.getConnectionState());
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_SERVICE, app.getPackageName()).isEmpty(), 5000));
		assertEquals(1, broadcasts(Constant.ACTION_RECEIVE_STATUS_OF_SERVICE, app.getPackageName()).get(0).getIntExtra("status", -1));

		assertEquals(KPNSApis.PUSH_CONNECTED, instance.getConnectionState(app));
		assertEquals(app.getPackageName(), instance.mCurrentRequestManagerInfo.get("SERVER_PKG_NAME"));
		assertEquals("2940", instance.mCurrentRequestManagerInfo.get("KEEP_ALIVE_TIME"));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the state read through the context is disconnected even while the
		// channel is up.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(KPNSApis.PUSH_DISCONNECTED, instance.getConnectionState(app));
		// The network info is put back so the server-close steps below run with a network present.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// Closing the stub drops the push channel, and the state then must fall to 0 with
		// STATE_INFO set to DISCONNECT.
		server.close();
		assertTrue(host.runUntil(() -> instance.getConnectionState() == 0, 10000));
		assertEquals(KPNSApis.PUSH_DISCONNECTED, instance.getConnectionState(app));
		assertEquals("DISCONNECT", instance.mCurrentRequestManagerInfo.get("STATE_INFO"));
	}
}
