/*
 * Drives the app under Robolectric the way a device and its user would. It clears static state
 * between tests, runs the Ganymede server on two loopback addresses, fakes the active network,
 * clicks through a provisioning link and creates the service the app asked for. Tests call reset
 * first, then start the server and network, then launch or provision, and end with stop, which
 * waits out sign-in threads before destroying the service and server. waitFor is the shared
 * engine: it alternates real sleeps, which let the app's own threads progress, with advancing the
 * paused main looper so the callbacks they post get delivered.
 */
package com.talradex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import ganymede.GanymedeServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a phone plays it: it creates the service the app starts. Also clears the
 * app's singletons, which outlive one test inside Robolectric's class loader.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Nulls the static "instance" field of both singletons by reflection, so a test does not
	 * inherit the previous test's objects. It also destroys LinphoneManager and puts gsmIdle back
	 * to true, because an earlier test's phone-state broadcasts can leave it false.
	 */
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { GanymedeManager.class, NetworkAssessment.class }) {
			// getDeclaredField throws NoSuchFieldException if either class has no field named
			// exactly "instance", which would fail every test's setUp.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		LinphoneManager.destroy();
		LinphoneManager.gsmIdle = true;
	}

	/** The Ganymede stand-in: local on 127.0.0.1, remote on jupiter.example (127.0.0.2). */
	public static GanymedeServer startGanymede() throws Exception {
		return startGanymede("stubs/ganymede/site.properties");
	}

	/** The same, serving the site's settings of that file. */
	public static GanymedeServer startGanymede(String settings) throws Exception {
		// The first socket serves the local role and the second the remote one, both on port 443.
		return new GanymedeServer(settings, "target/ganymede.p12", "ganymede",
				new InetSocketAddress("127.0.0.1", 443), new InetSocketAddress("127.0.0.2", 443));
	}

	/** Whether the stand-in printed a line holding that text. */
	public static boolean printed(GanymedeServer server, String text) {
		// Holds the list's monitor while scanning, so the scan excludes any writer that locks the
		// same list. A match is a substring test, so "sign-in user 1234" also matches a line about
		// user 12345.
		synchronized (server.printed) {
			for (String line : server.printed) {
				if (line.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Makes a connected network of that type (ConnectivityManager.TYPE_WIFI, ...) the active one,
	 * with the type name a device gives it ("WIFI", "MOBILE").
	 */
	public static void setActiveNetwork(int type, String typeName) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Builds a CONNECTED, available NetworkInfo with subtype 0. The factory takes no type
		// name, so mTypeName is set reflectively next, and that is what getTypeName later returns.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/**
	 * Opens a provisioning link as the browser would and confirms its settings; returns the intent
	 * the app then starts.
	 */
	public static Intent openProvisioningLink(String query) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("workphone://provision?" + query));
		StartFromUriActivity activity = Robolectric.buildActivity(StartFromUriActivity.class, view).setup().get();
		// Relies on StartFromUriActivity having shown a confirmation dialog during setup; with
		// none, getLatestAlertDialog gives null and this throws NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle(0) runs only what is already due on the main looper, which is enough for the
		// click's handler to start the next activity before it is read.
		idle(0);
		// Null if the confirmation started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Ends a test that started the service and the stand-in: lets the sign-in end, then stops both. */
	public static void stop(ServiceController<LinphoneService> service, GanymedeServer server) throws Exception {
		// Waits first so no sign-in thread is still using the service or server while they shut
		// down. The boolean result is ignored, so after 60 seconds teardown proceeds anyway.
		// Either argument may be null for tests that started only one of them.
		waitForSignIn();
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Waits until no sign-in attempt of GanymedeManager is running. */
	public static boolean waitForSignIn() throws Exception {
		// The counter is read reflectively on every poll. The lambda wraps IllegalAccessException
		// because BooleanSupplier cannot throw checked exceptions.
		Field count = GanymedeManager.class.getDeclaredField("signInThreadCount");
		count.setAccessible(true);
		return waitFor(() -> {
			try {
				return ((AtomicInteger) count.get(null)).get() == 0;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, 60000);
	}

	/**
	 * Launches the app with its terms accepted, creates the service it starts and waits for its
	 * main screen.
	 */
	public static LinphoneActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit rather than apply, so the flag is written before setup reads it; without the flag
		// the activity asks for the terms instead of proceeding.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tandc_accepted", true).commit();
		LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		// The activity only requests the service; it is created here.
		startRequestedService();
		// The result is ignored, so launch returns after 5 seconds even if the favourites list
		// never appeared.
		waitFor(() -> activity.findViewById(R.id.favouritesList) != null, 5000);
		return activity;
	}

	/** Creates the service the app asked for, if it asked; null otherwise. */
	public static ServiceController<LinphoneService> startRequestedService() {
		Application app = RuntimeEnvironment.getApplication();
		// getNextStartedService removes the intent from Robolectric's queue, so a second call sees
		// only services started since.
		Intent intent = shadowOf(app).getNextStartedService();
		// An intent for some other service also yields null, and it has been consumed all the
		// same.
		if (intent == null || !LinphoneService.class.getName().equals(intent.getComponent().getClassName())) {
			return null;
		}
		return Robolectric.buildService(LinphoneService.class, intent).create();
	}

	public static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs everything that falls due,
		// delayed posts included; with 0 it runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper while the app's own threads work, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// The deadline is wall-clock time, yet each pass also moves looper time by 20 ms. A
		// condition met after three passes therefore costs about 60 ms of both.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the deadline, so one that already holds returns true
			// even with millis 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			idle(20);
		}
		return true;
	}
}
