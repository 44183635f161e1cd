/*
 * Runs the GrantedPermission screen with the phone-state permission denied. It checks the body
 * text, when the button requests the permission with request code 1004, and what a grant or denial
 * in onRequestPermissionsResult leaves in Prefs and among running services.
 */
package com.wellevik.lib.popup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.wellevik.lib.HostTestCase;
import com.wellevik.lib.R;
import com.wellevik.lib.service.PushClientService;
import com.wellevik.lib.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GrantedPermissionTest extends HostTestCase {

	private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

	private GrantedPermission open() {
		// Denying first puts each newly opened screen in the not-granted state, even after an
		// earlier step granted the permission.
		shadowOf(app).denyPermissions(PHONE);
		return Robolectric.buildActivity(GrantedPermission.class).setup().get();
	}

	@Test
	public void bodyNamesTheLibraryAppAndTheButtonAsksWhenTheRationaleApplies() {
		GrantedPermission screen = open();
		assertEquals("Wellevik Push 에서 " + app.getString(R.string.request_permission_3rd_call),
				((TextView) screen.findViewById(R.id.request_body)).getText().toString());

		// With the rationale flag set, a click requests exactly READ_PHONE_STATE.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
		screen.findViewById(R.id.request_btn).performClick();
		assertArrayEquals(new String[] { PHONE }, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		assertEquals(1004, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void theButtonAsksAfterTheFirstDenialAndOtherwiseCloses() {
		GrantedPermission screen = open();
		// On the first open without rationale, the click finishes the screen without asking. After
		// one Prefs.isPermissionRetry call the deny count reads 1, and a new screen's click then
		// asks.
		screen.findViewById(R.id.request_btn).performClick();
		assertNull(shadowOf(screen).getLastRequestedPermission());
		assertTrue(screen.isFinishing());

		Prefs.isPermissionRetry(app);
		assertEquals(1, Prefs.getServiceDenyCount(app));
		GrantedPermission again = open();
		again.findViewById(R.id.request_btn).performClick();
		assertArrayEquals(new String[] { PHONE }, shadowOf(again).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void grantStartsThePushServiceAndDenialWithoutRationaleIsRemembered() {
		GrantedPermission screen = open();
		shadowOf(app).grantPermissions(PHONE);
		// A grant finishes the screen, brings PushClientService up within 5 seconds, marks the
		// service running and leaves never-ask-again unset.
		screen.onRequestPermissionsResult(1004, new String[] { PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(screen.isFinishing());
		assertTrue(host.runUntil(() -> host.service(PushClientService.class) != null, 5000));
		assertTrue(Prefs.getServiceRunning(app));
		assertFalse(Prefs.isNeverAskAgain(app));

		GrantedPermission denied = open();
		// A denial while the rationale flag is false records never-ask-again.
		denied.onRequestPermissionsResult(1004, new String[] { PHONE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(Prefs.isNeverAskAgain(app));
	}
}
