/*
 * Exercises the GCM entry points of ServiceGateway: tunnelled pushes for apps, notices,
 * registration id changes and wake-up messages. tunnel hands one set of GCM extras to
 * receivedGCMPushMessage and steps the host. stored lists each DbPushMsg row as msgId:status in
 * query order, so one assertion covers both what was stored and how each message ended. The first
 * two tests only set a client id and need no push connection; the third uses startRegistered
 * because refreshing the id talks to the stub server.
 */
package com.wellevik.lib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.database.DbAppInfo;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.database.data.DataPushMsg;
import com.wellevik.lib.popup.PopupActivity;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class GcmTest extends HostTestCase {

	/**
	 * Twenty characters, the length of the client id the server assigns. It is set in Prefs and
	 * written into the app rows, so those rows belong to this client.
	 */
	private static final String CLIENT_ID = "CLIENT00000000000001";

	/** What the app's GCM receiver hands on. */
	private void tunnel(String msgId, String packageName, String appId, String payload) {
		ServiceGateway.receivedGCMPushMessage(app, new Intent().putExtra("kpns_msg_id", msgId)
				.putExtra("kpns_app_pkg_name", packageName).putExtra("kpns_app_id", appId).putExtra("kpns_push_msg", payload));
		host.step();
	}

	private List<String> stored() {
		List<String> rows = new ArrayList<String>();
		for (Object row : DbPushMsg.queryAll(app)) {
			rows.add(((DataPushMsg) row).msgId + ":" + ((DataPushMsg) row).status);
		}
		return rows;
	}

	@Test
	public void tunnelledPushReachesItsAppOnceAndExpiresAMissingApp() {
		Prefs.setClientId(app, CLIENT_ID);
		install(APP_PACKAGE);
		DbAppInfo.insert(app, "T", APP_ID, CLIENT_ID, APP_PACKAGE, Constant.THIRD_TYPE_NOR_2X, DbAppInfo.FLAG_PUSH_ON, 1L);
		DbAppInfo.insert(app, "T", "GONE000001", CLIENT_ID, "com.example.gone", Constant.THIRD_TYPE_NOR_2X, DbAppInfo.FLAG_PUSH_ON, 1L);

		// G1 is tunnelled twice and reaches its app once, yet both copies are stored, with
		// statuses 2 and 7. G2 targets an app whose package is not installed: it is stored with
		// status 6, and its app row is marked expired.
		tunnel("G1", APP_PACKAGE, APP_ID, "data.msg=x");
		tunnel("G1", APP_PACKAGE, APP_ID, "data.msg=x");
		tunnel("G2", "com.example.gone", "GONE000001", "data.msg=y");

		assertEquals(1, broadcasts(Constant.ACTION_RECEIVE_MESSAGE, APP_PACKAGE).size());
		Intent message = broadcasts(Constant.ACTION_RECEIVE_MESSAGE, APP_PACKAGE).get(0);
		// For tunnelled pushes the transaction id is the GCM message id, sent as a string extra.
		assertEquals("G1", message.getStringExtra("transactionId"));
		assertArrayEquals("data.msg=x".getBytes(), message.getByteArrayExtra("message"));
		assertEquals(DbAppInfo.EXPIRED_TRUE, DbAppInfo.getDataAppInfo(app, "GONE000001").expired);
		assertEquals("[G1:2, G1:7, G2:6]", stored().toString());
	}

	@Test
	public void tunnelledNoticeShowsThePopupOrPostsTheNotification() throws Exception {
		Prefs.setClientId(app, CLIENT_ID);

		// With no package and the notice app id, noti_type decides the result: popup starts
		// PopupActivity, noti posts notification 0, and banner is only stored, with status 8.
		tunnel("G3", null, Constant.APPID_FOR_KT_NOTICE, "data.noti_type=popup&data.title=Hi");
		assertEquals(PopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		tunnel("G4", null, Constant.APPID_FOR_KT_NOTICE,
				"data.noti_type=noti&data.noti_title=Title&data.noti_content=Body&data.noti_icon=" + imageUrl());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The large icon is downloaded from imageUrl() first, so the notification is awaited for
		// up to 10 s.
		assertTrue(host.runUntil(() -> notifications.getNotification(0) != null, 10000));
		Notification notification = notifications.getNotification(0);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(notification.getLargeIcon());

		tunnel("G5", null, Constant.APPID_FOR_KT_NOTICE, "data.noti_type=banner");
		assertEquals("[G3:2, G4:2, G5:8]", stored().toString());
	}

	@Test
	public void newGcmIdRefreshesRegistrationOnceAndUnregisteringAsksAgain() throws Exception {
		startRegistered();

		// A new id goes through a full register, logged as gcm=GCM-2 with code 0x00, and its key
		// is kept in Constant.GCM_AUTH_KEY.
		ServiceGateway.registerGCMRegiID(app, "GCM-2", "KEY-2");
		assertNotNull(server.awaitReceived("REGISTER_REQUEST authorization gcm=GCM-2 -> 0x00", 5000));
		assertEquals("KEY-2", Constant.GCM_AUTH_KEY);
		ServiceGateway.registerGCMRegiID(app, "GCM-2", "KEY-2");
		host.run(300);
		// The first register round logs one 0xa1 line for GCM-2. Exactly one such line after the
		// repeat shows the same id sent again started no new round.
		assertEquals(1, server.received().stream().filter(line -> line.contains("gcm=GCM-2 -> 0xa1")).count());

		// Unregistering empties the stored registration id and asks GCMRegistrar for a new one
		// with the configured sender id.
		ServiceGateway.unregisterGCMRegiID(app, "GCM-2");
		assertEquals("", Constant.GCM_REGISTRATION_ID);
		assertArrayEquals(new String[] { "YOUR_GCM_SENDER_ID" }, GCMRegistrar.requestedSenderIds);

		// A wakeup message is logged with its extras and starts the service with START_SERVICE.
		ServiceGateway.startPushClientService(app, new Intent().putExtra("kpns_msg_type", "wakeup"));
		assertTrue(messageLog().stream().anyMatch(line -> line.contains("WAKEUP GCM MESSAGE") && line.contains("kpns_msg_type : wakeup")));
		assertEquals("START_SERVICE", shadowOf(app).getNextStartedService().getAction());
	}
}
