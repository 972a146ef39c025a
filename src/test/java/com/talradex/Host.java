package com.talradex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a phone plays it: it creates the service the app starts. Also clears the
 * app's singletons, which outlive one test inside Robolectric's class loader.
 */
public final class Host {
	private Host() {
	}

	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { GanymedeManager.class, NetworkAssessment.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		LinphoneManager.destroy();
		LinphoneManager.gsmIdle = true;
	}

	/** Creates the service the app asked for, if it asked; null otherwise. */
	public static ServiceController<LinphoneService> startRequestedService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null || !LinphoneService.class.getName().equals(intent.getComponent().getClassName())) {
			return null;
		}
		return Robolectric.buildService(LinphoneService.class, intent).create();
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper while the app's own threads work, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			idle(20);
		}
		return true;
	}
}
