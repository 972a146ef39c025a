/*
 * Checks what the screens show as app state changes. It covers the status bar's LED, text and
 * roaming icon through registration, roaming and network loss; the favourites list's order,
 * headers, taps and photo loading from ContactsProvider; and the in-call screen's lifetime. Tests
 * launch via Host.launch, then change state directly, with preferences plus initFromConf for a
 * sign-in and LinphoneCore calls for network and calls. They give the main looper time before
 * asserting, and tearDown waits for sign-in threads before destroying LinphoneManager.
 */
package com.talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The status bar, the favourites list and the in-call screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		Host.waitForSignIn();
		LinphoneManager.destroy();
	}

	/** Writes the account as a sign-in would, with that visited location and proxy. */
	private void signedInAt(String vlr, String proxy) throws LinphoneException {
		// commit writes synchronously, so initFromConf on the next line reads these values. In the
		// status bar test, a vlr other than the hlr SYD01 shows as roaming.
		prefs.edit().putString("pref_username_key", "1234").putString("pref_domain_key", "pbx.site.example")
				.putString("pref_hlr_key", "SYD01").putString("pref_vlr_key", vlr).putString("pref_proxy_key", proxy)
				.putString("pref_location_key", "Sydney office").commit();
		LinphoneManager.getInstance().initFromConf();
		Host.idle(50);
	}

	private static int image(View root, int id) {
		// Compares drawables by the resource they were created from, giving tests a plain int to
		// assert on.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void statusBarFollowsRegistrationAndRoaming() throws Exception {
		ContactsProvider.offer();
		LinphoneActivity activity = Host.launch();
		View bar = activity.findViewById(R.id.status);
		// Right after launch, with no account written yet, the text reads "Not connected".
		assertEquals("Not connected", text(bar, R.id.statusText));

		// Visited location equal to home: registered LED, the account's location name and the
		// noroam icon.
		signedInAt("SYD01", "");
		assertEquals(R.drawable.led_registered, image(bar, R.id.statusLed));
		assertEquals("Sydney office", text(bar, R.id.statusText));
		assertEquals(R.drawable.noroam, image(bar, R.id.roamingSymbol));

		// Roaming by vlr alone shows globe; roaming with a proxy also set shows tower.
		signedInAt("MEL01", "");
		assertEquals(R.drawable.globe, image(bar, R.id.roamingSymbol));
		signedInAt("MEL01", "proxy.example");
		assertEquals(R.drawable.tower, image(bar, R.id.roamingSymbol));

		LinphoneCore lc = LinphoneManager.getLc();
		// An unreachable network switches the LED to cellular and the text to "Registration
		// error".
		lc.setNetworkReachable(false);
		Host.idle(50);
		assertEquals(R.drawable.led_cellular, image(bar, R.id.statusLed));
		assertEquals("Registration error", text(bar, R.id.statusText));
		// Forcing the Bad state alone changes nothing on screen; refreshRegisters makes the bar
		// redraw, and only then does the roaming icon become bad_network.
		NetworkAssessment.getInstance().netState = NetworkAssessment.NetworkState.Bad;
		lc.refreshRegisters();
		Host.idle(50);
		assertEquals(R.drawable.bad_network, image(bar, R.id.roamingSymbol));

		lc.setNetworkReachable(true);
		Host.idle(50);
		assertEquals("Sydney office", text(bar, R.id.statusText));
		// With registration turned off, a tap on the status text must leave it reading "Not
		// connected".
		lc.getDefaultProxyConfig().enableRegister(false);
		bar.findViewById(R.id.statusText).performClick();
		Host.idle(50);
		assertEquals("Not connected", text(bar, R.id.statusText));
	}

	@Test
	public void favouritesShowStarredThenFrequentUnderTheirHeadersAndOpenOnTap() throws Exception {
		// Each row is name, starred, times contacted. Carol is neither starred nor contacted and
		// must be left out, hence two rows: starred Alice, then Bob.
		ContactsProvider provider = ContactsProvider.offer(new Object[] { "Carol", false, 0 }, new Object[] { "Bob", false, 2 },
				new Object[] { "Alice", true, 0 });
		LinphoneActivity activity = Host.launch();
		ListView list = (ListView) activity.findViewById(R.id.favouritesList);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
		assertEquals("Alice", text(list.getChildAt(0), android.R.id.text1));
		assertEquals("Favourites", text(list.getChildAt(0), R.id.favouritesList_separator));
		assertEquals("Bob", text(list.getChildAt(1), android.R.id.text1));
		assertEquals("Frequently contacted", text(list.getChildAt(1), R.id.favouritesList_separator));
		assertEquals(R.drawable.unknown_small, image(list.getChildAt(0), android.R.id.icon));

		// Tapping Bob's row opens a VIEW intent for his contact lookup URI as the provider builds
		// it.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("content://com.android.contacts/contacts/lookup/lookup-Bob/2"), open.getData());

		// Adding a starred Bob row and calling the fragment's onResume reloads the list. Both
		// starred rows must share one header, so the second separator is GONE, and the frequent
		// Bob follows under its own header.
		provider.add("Bob", true, 0);
		activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).onResume();
		assertTrue(Host.waitFor(() -> list.getChildCount() == 3, 5000));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.favouritesList_separator).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.favouritesList_separator).getVisibility());
		assertEquals("Frequently contacted", text(list.getChildAt(2), R.id.favouritesList_separator));
	}

	@Test
	public void favouritesHeadersWhenAllOrNoneAreStarred() throws Exception {
		// When every row is starred, only the first carries a header.
		ContactsProvider.offer(new Object[] { "Alice", true, 0 }, new Object[] { "Bob", true, 0 });
		ListView list = (ListView) Host.launch().findViewById(R.id.favouritesList);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
		assertEquals("Favourites", text(list.getChildAt(0), R.id.favouritesList_separator));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.favouritesList_separator).getVisibility());
		// Reset between the halves so the second launch starts from fresh singletons.
		Host.reset();

		// When no row is starred, rows go by times contacted, highest first: Carol (3) before Dave
		// (1), under one header.
		ContactsProvider.offer(new Object[] { "Carol", false, 3 }, new Object[] { "Dave", false, 1 });
		ListView frequent = (ListView) Host.launch().findViewById(R.id.favouritesList);
		assertTrue(Host.waitFor(() -> frequent.getChildCount() == 2, 5000));
		assertEquals("Carol", text(frequent.getChildAt(0), android.R.id.text1));
		assertEquals("Frequently contacted", text(frequent.getChildAt(0), R.id.favouritesList_separator));
		assertEquals(View.GONE, frequent.getChildAt(1).findViewById(R.id.favouritesList_separator).getVisibility());
	}

	@Test
	public void aFirstFavouriteAfterAnEmptyListShowsTheListWithItsPhotoAndClosesThePhotoFile() throws Exception {
		ContactsProvider provider = ContactsProvider.offer();
		LinphoneActivity activity = Host.launch();
		ListView list = (ListView) activity.findViewById(R.id.favouritesList);
		View noFavourite = activity.findViewById(R.id.noFavourite);
		assertTrue(Host.waitFor(() -> noFavourite.getVisibility() == View.VISIBLE, 5000));

		// The photo is set before the contact is added, so the new row loads an 8x8 PNG in place
		// of unknown_small.
		provider.photo = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(provider.photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		provider.add("Alice", true, 0);
		activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).onResume();
		// Once a row exists the list must turn visible and the empty view gone.
		assertTrue(Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1, 5000));
		assertEquals(View.GONE, noFavourite.getVisibility());
		assertTrue(Host.waitFor(() -> image(list.getChildAt(0), android.R.id.icon) != R.drawable.unknown_small, 5000));
		// The provider records each file it opened; an invalid descriptor shows the app closed the
		// photo file after decoding it.
		assertFalse(provider.opened.get(0).getFileDescriptor().valid());
	}

	@Test
	public void inCallScreenShowsWhileACallRunsAndClosesAfterTheLast() throws Exception {
		ContactsProvider.offer();
		Host.launch();
		signedInAt("SYD01", "");
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.addCall(CallDirection.Incoming, "5678");
		lc.setCallState(call, LinphoneCall.State.Connected);
		// Connecting a call must start InCallActivity through the application.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), shown.getComponent().getClassName());

		InCallActivity inCall = Robolectric.buildActivity(InCallActivity.class, shown).setup().get();
		// The in-call screen hides the status text.
		assertEquals(View.GONE, inCall.findViewById(R.id.statusText).getVisibility());
		lc.setCallState(call, LinphoneCall.State.CallEnd);
		// Ending the last call finishes the screen at once, with no looper time.
		assertTrue(inCall.isFinishing());
	}
}
