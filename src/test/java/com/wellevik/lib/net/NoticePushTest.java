/*
 * Pushes notice payloads from the fake server to the notice app id and checks both the response
 * code the client returns and what appears on the device: a popup screen, a posted notification
 * and the intent it opens, or nothing. result reads the code from the server's PUSH_RESPONSE line,
 * matched by app id and transaction id. posted waits for a notification whose id equals the push's
 * transaction id. Each test calls startRegistered first.
 */
package com.wellevik.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.popup.PopupActivity;
import com.wellevik.lib.util.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NoticePushTest extends HostTestCase {

	private static final String NOTICE_APP = Constant.APPID_FOR_KT_NOTICE;

	private String result(short transactionId, String appId) throws InterruptedException {
		String line = server.awaitReceived("PUSH_RESPONSE app=" + appId + " tx=" + transactionId + " ", 5000);
		// Returns the text after "code=" to the end of the line. The trailing space in the prefix
		// keeps tx=7 from also matching a line for tx=70. Returns null when no matching line
		// arrives within 5 seconds.
		return line == null ? null : line.substring(line.indexOf("code=") + 5);
	}

	private Notification posted(int id) {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notifications appear asynchronously, so this polls for up to 10 seconds before reading;
		// the id is the push's transaction id.
		assertTrue(host.runUntil(() -> notifications.getNotification(id) != null, 10000));
		return notifications.getNotification(id);
	}

	/** The intent the notification opens (the last one its task stack starts). */
	private Intent opens(Notification notification) {
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	@Test
	public void popupNoticeOpensTheScreenElseFails() throws Exception {
		startRegistered();
		String payload = "data.noti_type=popup&data.title=Hi&data.type=text/html&data.content=x";

		// A popup notice answers 0x00 and, after one host step, starts PopupActivity with the raw
		// payload as NOTI_CONTENT.
		short shown = server.push(NOTICE_APP, payload);
		assertEquals("0x00", result(shown, NOTICE_APP));
		host.step();
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(payload, popup.getStringExtra("NOTI_CONTENT"));

		// An unrecognized noti_type answers 0x17. So does a popup once PopupActivity is removed
		// from the package manager, and then no activity starts.
		short unknownType = server.push(NOTICE_APP, "data.noti_type=banner&data.title=Hi");
		assertEquals("0x17", result(unknownType, NOTICE_APP));

		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, PopupActivity.class));
		short undeclared = server.push(NOTICE_APP, payload);
		assertEquals("0x17", result(undeclared, NOTICE_APP));
		host.step();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void notiNoticePostsNotificationsOpeningWhatTheActionNames() throws Exception {
		startRegistered();
		install(APP_PACKAGE);
		// Gives the "app" action a launcher activity to resolve for APP_PACKAGE, named
		// APP_PACKAGE.Main.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = APP_PACKAGE;
		launcher.activityInfo.name = APP_PACKAGE + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(APP_PACKAGE), launcher);
		String noti = "data.noti_type=noti&data.noti_title=Title&data.noti_content=Body";

		// The web notice takes its large icon from noti_icon, fetched via the ?chunked form of the
		// image URL, and its big picture from noti_banner; it opens ACTION_VIEW on noti_to.
		short web = server.push(NOTICE_APP, noti + "&data.noti_icon=" + imageUrl() + "?chunked&data.noti_banner=" + imageUrl()
				+ "&data.noti_action=web&data.noti_to=http://example.com/page");
		assertEquals("0x00", result(web, NOTICE_APP));
		Notification webNotification = posted(web);
		assertEquals("Title", webNotification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Body", webNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(webNotification.getLargeIcon());
		assertNotNull(webNotification.extras.get(Notification.EXTRA_PICTURE));
		assertEquals(Intent.ACTION_VIEW, opens(webNotification).getAction());
		assertEquals("http://example.com/page", opens(webNotification).getDataString());

		// The popup action posts without a large icon and opens ACTION_VIEW_NOTICE_ACTIVITY
		// carrying the full payload in NOTI_CONTENT.
		short popup = server.pushAdaptive(NOTICE_APP, "N-1", noti + "&data.noti_action=popup");
		assertEquals("0x00", result(popup, NOTICE_APP));
		Notification popupNotification = posted(popup);
		assertNull(popupNotification.getLargeIcon());
		assertEquals(Constant.ACTION_VIEW_NOTICE_ACTIVITY, opens(popupNotification).getAction());
		assertEquals(noti + "&data.noti_action=popup", opens(popupNotification).getStringExtra("NOTI_CONTENT"));
		// A later popup push with different content must not alter the intent the first
		// notification already holds, so its NOTI_CONTENT is read again.
		posted(server.pushAdaptive(NOTICE_APP, "N-3", noti + "&data.noti_action=popup&data.noti_to=x"));
		assertEquals(noti + "&data.noti_action=popup", opens(popupNotification).getStringExtra("NOTI_CONTENT"));

		short launch = server.push(NOTICE_APP, noti + "&data.noti_action=app&data.noti_to=" + APP_PACKAGE);
		assertEquals(APP_PACKAGE, opens(posted(launch)).getComponent().getPackageName());

		// Without noti_action the notification still opens an intent, but one with no action.
		short plain = server.pushAdaptive(NOTICE_APP, "N-2", noti);
		assertNull(opens(posted(plain)).getAction());
	}

	@Test
	public void verificationModeHandsAFailedTestNoticeToTheGateway() throws Exception {
		startRegistered();
		// With verification mode 2, an unrecognized type sent to the test notice app id answers
		// 0x32, while the normal notice id still answers 0x17.
		app.sendBroadcast(new Intent("VERIFICATION_MODE_CHANGE").putExtra("VERIFICATION_MODE", 2));
		host.step();

		short failed = server.push(Constant.APPID_FOR_KT_NOTICE_TEST, "data.noti_type=banner");
		assertEquals("0x32", result(failed, Constant.APPID_FOR_KT_NOTICE_TEST));
		short normal = server.push(NOTICE_APP, "data.noti_type=banner");
		assertEquals("0x17", result(normal, NOTICE_APP));
	}
}
