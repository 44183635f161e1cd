// Host stand-in: the part of Android that Robolectric leaves to the caller; see README, "stubs/".
package com.wellevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Host stand-in: the part Android plays that Robolectric leaves to the test. It runs each service
 * of this package that is started (create once, then a start command per intent), destroys the
 * ones that stopped themselves, and delivers broadcasts by idling the main looper.
 */
public final class AndroidHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private int startId;
	private long lastStep = System.currentTimeMillis();

	public AndroidHost() {
		registerDataFilters();
	}

	public Application app() {
		return app;
	}

	/** Plays Android's part until the condition holds or the time is up; returns the condition. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Plays Android's part for the given time. */
	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	public void step() {
		// the device's clock runs with real time, so delayed messages of every looper come due
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
		lastStep = now;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			start(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (String name : services.keySet().toArray(new String[0])) {
			ServiceController<? extends Service> controller = services.get(name);
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				services.remove(name);
				controller.destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}

	/** Destroys every running service and frees the local socket names. */
	public void shutdown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLocalSocketImpl.reset();
	}

	/**
	 * Robolectric registers each manifest receiver under its actions alone, so an intent with data
	 * (package:...) matches none of them; each intent-filter that names data schemes is registered
	 * here as the manifest writes it, through a DataFilterReceiver: Robolectric hands a broadcast
	 * naming a component to every registered receiver of that class, whatever its filter.
	 */
	private void registerDataFilters() {
		try {
			Properties config = new Properties();
			try (InputStream in = AndroidHost.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
				config.load(in);
			}
			Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(config.getProperty("android_merged_manifest")));
			NodeList receivers = manifest.getElementsByTagName("receiver");
			for (int r = 0; r < receivers.getLength(); r++) {
				Element receiver = (Element) receivers.item(r);
				NodeList filters = receiver.getElementsByTagName("intent-filter");
				for (int f = 0; f < filters.getLength(); f++) {
					Element filter = (Element) filters.item(f);
					NodeList data = filter.getElementsByTagName("data");
					if (data.getLength() == 0) {
						continue;
					}
					IntentFilter intentFilter = new IntentFilter();
					NodeList actions = filter.getElementsByTagName("action");
					for (int a = 0; a < actions.getLength(); a++) {
						intentFilter.addAction(((Element) actions.item(a)).getAttribute("android:name"));
					}
					for (int d = 0; d < data.getLength(); d++) {
						intentFilter.addDataScheme(((Element) data.item(d)).getAttribute("android:scheme"));
					}
					app.registerReceiver(new DataFilterReceiver((BroadcastReceiver) Class.forName(receiver.getAttribute("android:name"))
							.getDeclaredConstructor().newInstance()), intentFilter);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("manifest receivers", e);
		}
	}

	/** Hands the intents that match its filter, and only those, to the manifest's receiver. */
	private static final class DataFilterReceiver extends BroadcastReceiver {
		private final BroadcastReceiver receiver;

		DataFilterReceiver(BroadcastReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			receiver.onReceive(context, intent);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				return;
			}
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		if (!app.getPackageName().equals(component.getPackageName())) {
			return;
		}
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent);
			} catch (ClassNotFoundException e) {
				return;
			}
			services.put(component.getClassName(), controller);
			// as on a device, the start command is queued before anything onCreate posts
			controller.get().onCreate();
		}
		controller.get().onStartCommand(intent, 0, ++startId);
	}
}
