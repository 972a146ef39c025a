/*
 * Runs the whole start-up once and reports what a user would see instead of asserting. Contacts
 * and provisioning values come from system properties. It sets up the local Ganymede server and
 * Wi-Fi, opens and confirms the link, accepts the terms, creates the service and waits for
 * registration. It then prints the status bar, sorted preferences, the SIP account and every
 * server line, and draws each screen to a PNG; native graphics make the images hold real pixels.
 * All waits ignore timeouts, so a failed step still yields output.
 */
package com.talradex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import ganymede.GanymedeServer;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Runs the app as a phone would, with Robolectric as the host: launches LinphoneActivity, creates
 * the service the app starts, offers a contacts provider (with the contacts given as
 * -Dcontacts=NAME:STARRED:TIMES_CONTACTED,...), presses Accept on the terms, then
 * prints each screen's texts and saves each screen as target/screen-NAME.png. Not part of the
 * test run: the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Host.reset();
		ContactsProvider contacts = ContactsProvider.offer();
		// An unset property gives one empty entry, which fails the three-field check and is
		// skipped. -Dcontacts=Alice:true:0,Bob:false:2 adds two rows, and a non-numeric count
		// throws NumberFormatException.
		for (String contact : System.getProperty("contacts", "").split(",")) {
			String[] fields = contact.split(":");
			if (fields.length == 3) {
				contacts.add(fields[0], Boolean.parseBoolean(fields[1]), Integer.parseInt(fields[2]));
			}
		}
		GanymedeServer ganymede = Host.startGanymede();
		Host.setActiveNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		String query = "gan_ip=127.0.0.1";
		// Defaults are extension 1234 and hlr SYD01. The others join the query only when their
		// property is non-empty; -Dmobile=X adds &mobile=X.
		String[][] parameters = { { "extension", "1234" }, { "hlr", "SYD01" }, { "mobile", "" }, { "user_id", "" }, { "remoteSignInEnabled", "" } };
		for (String[] parameter : parameters) {
			String name = parameter[0];
			String value = System.getProperty(name, parameter[1]);
			if (!value.isEmpty()) {
				// Uri.encode escapes characters such as spaces and &, so a value cannot split the
				// query.
				query += "&" + name + "=" + Uri.encode(value);
			}
		}
		System.out.println("== provisioning link: workphone://provision?" + query);
		Intent launch = Host.openProvisioningLink(query);

		// Built from the intent the link flow started; the terms flag is never set here, so this
		// launch asks for the terms.
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class, launch).setup().get();
		Intent termsRequest = shadowOf(main).getNextStartedActivityForResult().intent;
		TandCActivity terms = Robolectric.buildActivity(TandCActivity.class, termsRequest).setup().get();
		show("terms", terms);

		terms.findViewById(R.id.acceptTandC).performClick();
		// Delivered by hand because separate activities don't pass results; the accepted result
		// makes the launcher request the service created next.
		shadowOf(main).receiveResult(termsRequest, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		Host.startRequestedService();
		Host.waitFor(() -> main.findViewById(R.id.favouritesList) != null, 5000);
		// Waits for whichever outcome the contacts lead to: the empty view, or at least one
		// favourite row.
		Host.waitFor(() -> main.findViewById(R.id.noFavourite).getVisibility() == View.VISIBLE
				|| ((ViewGroup) main.findViewById(R.id.favouritesList)).getChildCount() > 0, 5000);
		boolean registered = Host.waitFor(() -> LinphoneManager.isRegistered(), 60000);
		Host.idle(100);
		System.out.println("== registered: " + registered + "; status bar: " + ((TextView) main.findViewById(R.id.statusText)).getText());
		System.out.println("== preferences:");
		// The TreeMap sorts entries by key, so the printed preferences come out in a stable order.
		for (Map.Entry<String, ?> pref : new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(main).getAll()).entrySet()) {
			System.out.println("   " + pref.getKey() + " = " + pref.getValue());
		}
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
		// cfg is null when no account was configured, and then only "none" is printed.
		System.out.println("== SIP account: " + (cfg == null ? "none" : cfg.getIdentity() + " via " + cfg.getServerAddress()
				+ ", route " + cfg.getRoute() + ", " + lc.getSignalingTransport() + " port " + lc.getSignalingPort()
				+ ", STUN " + lc.getStunServer() + ", " + cfg.getState()));
		show("main", main);
		System.out.println("== the Ganymede stand-in printed:");
		for (String line : ganymede.printed) {
			System.out.println("   " + line);
		}
		ganymede.stop();
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		System.out.println("== screen " + name + " (" + activity.getClass().getSimpleName() + ") ==");
		printTexts(root);
		// Uses the root's laid-out size; a zero width or height would make createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Views that are invisible or gone are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
