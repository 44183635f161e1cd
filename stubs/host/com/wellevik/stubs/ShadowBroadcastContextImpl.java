// Host stand-in: explicit broadcasts to other packages under Robolectric; see README, "stubs/".
package com.wellevik.stubs;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowContextWrapper;

/**
 * Host stand-in for one rule of Android's broadcast delivery that Robolectric lacks: a broadcast
 * naming another package, or a component of it, reaches only that package, not this app's
 * receivers that match its action. Such a broadcast is recorded (getBroadcastIntents) and
 * delivered to none here.
 * Registered for every Robolectric run in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBroadcastContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent) {
		if (!recordedOnly(intent)) {
			super.sendBroadcast(intent);
		}
	}

	@Implementation
	@Override
	protected void sendBroadcast(Intent intent, String receiverPermission) {
		if (!recordedOnly(intent)) {
			super.sendBroadcast(intent, receiverPermission);
		}
	}

	private static boolean recordedOnly(Intent intent) {
		String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
		if (target == null || target.equals(RuntimeEnvironment.getApplication().getPackageName())) {
			return false;
		}
		ShadowContextWrapper application = Shadow.extract(RuntimeEnvironment.getApplication());
		application.getBroadcastIntents().add(intent);
		return true;
	}
}
