/*
 * Exercises the service's reactions to the outside world. Connectivity broadcasts start or stop
 * the NetworkAssessment, whose bad verdict signs the user out. A run that is skipped gets
 * rescheduled. Phone-state broadcasts pause SIP calls, location fixes land in preferences, mDNS
 * announces a Ganymede server, and targets mapped to loopback judge the network good. Most tests
 * go through start, and tearDown waits for sign-in threads before destroying the service and
 * server, either of which may be null.
 */
package com.talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import ganymede.GanymedeServer;

/** Connectivity, network assessment, GSM calls, location and server discovery. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * The test-classes hosts file, which the last test rewrites and then restores.
	 */
	private static final File HOSTS = new File("target/test-classes/hosts");
	private final Application app = RuntimeEnvironment.getApplication();
	private GanymedeServer server;
	private ServiceController<LinphoneService> service;

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop(service, server);
	}

	/**
	 * The server comes up first and the link is confirmed before the service is created, so the
	 * service starts with the provisioned settings and can reach the server.
	 */
	private void start(String link) throws Exception {
		server = Host.startGanymede();
		Host.setActiveNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		if (link != null) {
			Host.openProvisioningLink(link);
		}
		service = Robolectric.buildService(LinphoneService.class).create();
	}

	private boolean printed(String text) {
		return Host.printed(server, text);
	}

	/**
	 * Null leaves EXTRA_NO_CONNECTIVITY out entirely, while false sets it; true announces that
	 * connectivity is lost. Then 10 ms of looper time delivers the broadcast.
	 */
	private void connectivityBroadcast(Boolean noConnectivity) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (noConnectivity != null) {
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity.booleanValue());
		}
		app.sendBroadcast(intent);
		Host.idle(10);
	}

	@Test
	public void connectivityStartsTheAssessmentWhoseBadEndSignsOutAndLossStopsIt() throws Exception {
		ContactsProvider.offer();
		start("extension=1234&gan_ip=127.0.0.1&hlr=SYD01");
		LinphoneActivity activity = Host.launch();
		// Registration waits on the sign-in with the local server, which can take many seconds,
		// hence 30 s.
		assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 30000));
		Host.waitForSignIn();
		LinphoneCore lc = LinphoneManager.getLc();
		NetworkAssessment assessment = NetworkAssessment.getInstance();

		connectivityBroadcast(null);
		assertTrue(lc.isNetworkReachable());
		// Gaining connectivity must leave exactly one assessment task scheduled.
		assertEquals(1, assessment.numberOfScheduledTasks);
		// Without the host entries added in the last test, the assessment reaches the bad state.
		// That must sign user 1234 out of the local server and swap the roaming icon for
		// bad_network.
		assertTrue(Host.waitFor(() -> assessment.isBadState(), 30000));
		assertTrue(Host.waitFor(() -> printed("[ganymede local] sign-out user 1234"), 10000));
		assertFalse(LinphoneManager.isRegistered());
		ImageView roaming = (ImageView) activity.findViewById(R.id.roamingSymbol);
		assertEquals(R.drawable.bad_network, shadowOf(roaming.getDrawable()).getCreatedFromResId());

		// Losing connectivity cancels the assessment, leaving no tasks and no ping timer.
		connectivityBroadcast(true);
		assertFalse(lc.isNetworkReachable());
		assertEquals(0, assessment.numberOfScheduledTasks);
		assertEquals(null, assessment.pingTimer);
	}

	@Test
	public void aRunTooSoonAfterTheLastPingAndAQuickCheckWhenUnregisteredEachEndAndAreRescheduled() throws Exception {
		NetworkAssessment assessment = NetworkAssessment.getInstance();
		// Marks every target hostname as resolved and records a ping as just made. The run, passed
		// null, is then too soon: it ends with no task scheduled but a ping timer pending.
		assessment.ipAddresses.addAll(Collections.list(assessment.hostnames.keys()));
		assessment.lastPingTime.setTime(new Date());
		assessment.assessNetworkCondition(null);
		assertTrue(Host.waitFor(() -> assessment.numberOfScheduledTasks == 0 && assessment.pingTimer != null, 5000));

		CountDownTimer postponed = assessment.pingTimer;
		// Setting fastestGateway and moving the last ping 60 s back lets the next run pass the
		// time check; with nothing registered it stops at the quick check and is rescheduled.
		assessment.fastestGateway = "127.0.0.1";
		assessment.lastPingTime.add(Calendar.SECOND, -60);
		// 30 s of looper time fires the postponed timer. The new pingTimer must be a different
		// object, which shows a reschedule happened rather than the old timer lingering.
		Host.idle(30000);
		assertTrue(Host.waitFor(() -> assessment.numberOfScheduledTasks == 0 && assessment.pingTimer != null && assessment.pingTimer != postponed, 5000));
	}

	@Test
	public void gsmCallsPauseSipCallsAndMarkGsmState() throws Exception {
		// gsmIdle is tracked from phone-state broadcasts even before the service is created:
		// ringing clears it and idle sets it back.
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
		app.sendBroadcast(ringing);
		Host.idle(10);
		assertFalse(LinphoneManager.gsmIdle);
		app.sendBroadcast(idle);
		Host.idle(10);
		assertTrue(LinphoneManager.gsmIdle);

		start(null);
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.addCall(CallDirection.Incoming, "5678");
		// With a connected SIP call, OFFHOOK must pause that call and leave gsmIdle false.
		lc.setCallState(call, LinphoneCall.State.Connected);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		Host.idle(10);
		assertEquals(LinphoneCall.State.Paused, call.getState());
		assertFalse(LinphoneManager.gsmIdle);
	}

	@Test
	public void aNetworkFixIsStoredAndProvidersOffLeadToTheSettings() throws Exception {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		start(null);
		// The fix is stored as text, so the assertions depend on the plain decimal form, e.g.
		// -33.87 stays "-33.87".
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(-33.87);
		fix.setLongitude(151.21);
		shadowOf(locationManager).simulateLocation(fix);
		Host.idle(10);
		assertEquals("-33.87", PreferenceManager.getDefaultSharedPreferences(app).getString("location_latitude", null));
		assertEquals("151.21", PreferenceManager.getDefaultSharedPreferences(app).getString("location_longitude", null));

		// With both GPS and network providers off, launching must warn, and the warning's positive
		// button must open the location source settings.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ContactsProvider.offer();
		LinphoneActivity activity = Host.launch();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Location services are not enabled", dialog.getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void discoveredServerBecomesThePrimaryAndTakesTheSignIn() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(loopback);
		shadowOf(wifi).setConnectionInfo(info);
		JmDNS announcer = JmDNS.create(loopback);
		try {
			announcer.registerService(ServiceInfo.create("_GANYMEDE._tcp.local.", "ganymede", 443, "site server"));
			start("extension=1234&gan_ip=127.0.0.3&hlr=SYD01&remoteSignInEnabled=false");
			assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 60000));
			assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_server_ip_key", null));
			assertTrue(printed("[ganymede local] sign-in user 1234"));
		} finally {
			// Closed in finally so the announcer never outlives the test, even when an assertion
			// fails.
			announcer.close();
		}
	}

	@Test
	public void targetsAnsweringOnLoopbackAreGoodAndReconfigureWhenUnregistered() throws Exception {
		// The original contents are kept and written back in finally, so later runs see the file
		// unchanged whatever happens here.
		String hosts = Files.readString(HOSTS.toPath());
		try {
			StringBuilder targets = new StringBuilder(hosts);
			for (String name : Collections.list(NetworkAssessment.getInstance().hostnames.keys())) {
				targets.append("127.0.0.1 ").append(name).append('\n');
			}
			Files.writeString(HOSTS.toPath(), targets);
			start(null);
			// Provisioning after the service exists exercises reconfiguration while unregistered.
			// The broadcast with false then starts an assessment that must end good, not bad.
			Host.openProvisioningLink("extension=1234&gan_ip=127.0.0.1&hlr=SYD01");
			connectivityBroadcast(false);
			assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 60000));
			assertFalse(NetworkAssessment.getInstance().isBadState());
			assertTrue(printed("[ganymede local] sign-in user 1234"));
		} finally {
			Files.writeString(HOSTS.toPath(), hosts);
		}
	}
}
