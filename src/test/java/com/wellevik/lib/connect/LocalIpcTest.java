/*
 * Exercises the library's local-socket IPC on the host test harness: a legacy register call
 * carried to an old push client, termination of the library server, repeated start and stop
 * through RequestManager, and rejection of an unknown message name. Tests reach the server through
 * the socket name psw.local.ipc.desc. Server work runs asynchronously, so they wait with
 * host.runUntil. The api field is set only by requestInstance's success callback, so
 * requestInstance must run before api is used.
 */
package com.wellevik.lib.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.KPNSApis;
import com.wellevik.lib.OnKPNSInitializeEventListener;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.util.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import org.junit.Test;

public class LocalIpcTest extends HostTestCase {

	private KPNSApis api;

	/**
	 * Stores the instance handed to the success callback in api; a failed initialization leaves
	 * api null, so a later api call in the test would throw NullPointerException.
	 */
	private void requestInstance() {
		KPNSApis.requestInstance(app, new OnKPNSInitializeEventListener() {
			public void onSuccessInitialize(KPNSApis kpnsApis) {
				api = kpnsApis;
			}

			public void onFailInitialize() {
			}
		});
	}

	/** The push client app, installed at a version below 200. */
	private void installOldClient() {
		PackageInfo client = packageInfo(Constant.PUSH_CLIENT_PACKAGE_NAME);
		client.versionCode = 150;
		shadowOf(app.getPackageManager()).installPackage(client);
	}

	@Test
	public void legacyRegisterTravelsOverLocalIpcWhileConnected() throws Exception {
		startRegistered();
		requestInstance();
		// The old client is installed after requestInstance, so the register below runs against a
		// pre-200 client and takes the legacy path the test name describes.
		installOldClient();

		api.register("", "CP02");
		// Waits up to 10 seconds for the 1.x registration answer addressed to this app's package.
		// It then checks that the ACTION_SEND_REGISTER request carried the lib-1.x third type, the
		// cpId and the caller's package, and that the answer reports result 1.
		assertTrue(host.runUntil(() -> !broadcasts(Constant.ACTION_RECEIVE_REGISTRATION_1X, app.getPackageName()).isEmpty(), 10000));
		Intent request = broadcasts(Constant.ACTION_SEND_REGISTER).get(0);
		assertEquals(Constant.THIRD_TYPE_LIB_1X, request.getIntExtra("thirdType", 0));
		assertEquals("CP02", request.getStringExtra("cpId"));
		assertEquals(app.getPackageName(), request.getStringExtra("package"));
		assertEquals(1, broadcasts(Constant.ACTION_RECEIVE_REGISTRATION_1X).get(0).getIntExtra("result", 0));

		// Closing the fake server drops the connection; once the client state reads 0, a second
		// register must add no ACTION_SEND_REGISTER, so the count stays at 1 after 500 ms.
		server.close();
		assertTrue(host.runUntil(() -> PushClientService.getPushClientState(app) == 0, 10000));
		api.register("", "CP03");
		host.run(500);
		assertEquals(1, broadcasts(Constant.ACTION_SEND_REGISTER).size());
	}

	@Test
	public void terminateStopsTheLibraryServer() throws Exception {
		startRegistered();

		// requestTerminate is expected to return 0, the service to be gone within 10 seconds, and
		// the socket name to stop accepting connections.
		assertEquals(0, new IpcClient(app).requestTerminate());
		assertTrue(host.runUntil(() -> host.service(PushClientService.class) == null, 10000));
		assertFalse("the IPC server still listens", listening());
	}

	/** A connection is accepted; binding the name to test it could take it from the server. */
	private static boolean listening() {
		// try-with-resources closes the probe whether or not connect succeeds; any IOException,
		// such as a refused connect, counts as not listening.
		try (LocalSocket probe = new LocalSocket()) {
			probe.connect(new LocalSocketAddress("psw.local.ipc.desc"));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void requestServerStopsAgainAfterARestart() throws Exception {
		// without the phone permission stopServer starts no FINISH_LIBRARY service that would bind the name
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		// The same manager runs two start/stop rounds, so state left behind by the first stop
		// would show up as a failed startServer (expected to return 1) or name check in round 2.
		RequestManager manager = new RequestManager(app, "{}");
		for (int round = 1; round <= 2; round++) {
			assertEquals(1, manager.startServer());
			assertTrue(host.runUntil(LocalIpcTest::listening, 5000));
			manager.stopServer();
			assertTrue("stopped in round " + round, host.runUntil(() -> free("psw.local.ipc.desc"), 5000));
		}
	}

	@Test
	public void unknownMessageClosesTheConnection() throws Exception {
		startRegistered();
		// The streams are taken before connect; the 5-second read timeout bounds the wait if the
		// server neither answers nor closes.
		LocalSocket socket = new LocalSocket();
		BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
		BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
		socket.connect(new LocalSocketAddress("psw.local.ipc.desc"));
		socket.setSoTimeout(5000);

		IpcMessage message = new IpcMessage();
		message.name = "_IPC_UNKNOWN_";
		message.body = "{}";
		message.write(out);
		// A read result of -1 is what the test takes as the server having closed the connection
		// instead of answering _IPC_UNKNOWN_.
		assertEquals(-1, message.read(in));
		socket.close();
	}
}
