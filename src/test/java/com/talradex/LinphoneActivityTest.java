/*
 * Checks start-up. With the terms already accepted, a launch shows no status bar until the
 * requested service is created; then the status bar and an empty favourites list appear. The terms
 * screen ignores Back, and acceptance is remembered so later launches skip it, while declining
 * closes the launcher. Every test begins from Host.reset and an empty contacts provider.
 */
package com.talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The start and the terms. */
@RunWith(RobolectricTestRunner.class)
public class LinphoneActivityTest {
	/**
	 * Holds the service the first test creates so tearDown can destroy it; stays null otherwise.
	 */
	private ServiceController<LinphoneService> service;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		ContactsProvider.offer();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private void acceptTerms() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tandc_accepted", true).commit();
	}

	@Test
	public void launcherStartsServiceThenShowsStatusBarAndFavourites() throws Exception {
		acceptTerms();
		LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		// Before the service exists the status view is not in the hierarchy at all, so the lookup
		// gives null rather than a hidden view.
		assertNull(activity.findViewById(R.id.statusText));

		service = Host.startRequestedService();
		assertNotNull(service);
		// create alone makes isReady true, with no looper time needed.
		assertTrue(LinphoneService.isReady());
		// 200 ms of looper time lets the activity react to the ready service and build its main
		// screen.
		Host.idle(200);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusText).getVisibility());
		assertNotNull(activity.findViewById(R.id.favouritesList));
		View noFavourite = activity.findViewById(R.id.noFavourite);
		// The empty-list view appears only after further work, so it is polled rather than checked
		// at once.
		assertTrue(Host.waitFor(() -> noFavourite.getVisibility() == View.VISIBLE, 5000));
		assertTrue(activity.findViewById(R.id.favourites).isSelected());
	}

	@Test
	public void termsAcceptedAreRememberedDeclineClosesBackIsIgnored() {
		ActivityController<LinphoneActivity> first = Robolectric.buildActivity(LinphoneActivity.class).setup();
		ShadowActivity shadow = shadowOf(first.get());
		// Without the accepted flag the launcher asks TandCActivity for a result; this takes that
		// request so the terms can be built from it.
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(TandCActivity.class.getName(), request.getComponent().getClassName());

		TandCActivity terms = Robolectric.buildActivity(TandCActivity.class, request).setup().get();
		assertFalse(((TextView) terms.findViewById(R.id.licenseText1)).getText().toString().isEmpty());
		// Back must leave the terms open; only Accept or Cancel may finish the screen.
		terms.onBackPressed();
		assertFalse(terms.isFinishing());
		terms.findViewById(R.id.acceptTandC).performClick();
		assertTrue(terms.isFinishing());
		// Delivered by hand because separately built activities don't pass results to each other;
		// the accepted result makes the launcher request the service.
		shadow.receiveResult(request, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		assertNotNull(Host.startRequestedService());
		first.pause().stop().destroy();

		LinphoneActivity again = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		// The second launch finds the stored flag and asks for no terms.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
		again.finish();

		// Clearing every preference drops tandc_accepted, so the next launch asks again.
		PreferenceManager.getDefaultSharedPreferences(again).edit().clear().commit();
		LinphoneActivity declined = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		Intent ask = shadowOf(declined).getNextStartedActivityForResult().intent;
		TandCActivity declineTerms = Robolectric.buildActivity(TandCActivity.class, ask).setup().get();
		declineTerms.findViewById(R.id.cancelTandC).performClick();
		// Declining needs no result data; the launcher must then finish itself.
		shadowOf(declined).receiveResult(ask, shadowOf(declineTerms).getResultCode(), null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declineTerms).getResultCode());
		assertTrue(declined.isFinishing());
	}
}
