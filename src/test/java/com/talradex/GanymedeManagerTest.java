/*
 * Robolectric tests drive the app against a GanymedeServer that Host starts. Each test provisions
 * the app through a link, creates LinphoneService and waits for LinphoneManager.isRegistered, then
 * checks the core's account, the preferences and the lines the server printed. setUp resets Host
 * and fetches the same default preferences that the app reads; tearDown stops whatever service and
 * server a test started. Server-side changes are made by editing preferences and calling
 * connectAndReconfigure(true), then waiting for the next sign-in.
 */
package com.talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import ganymede.GanymedeServer;

/** The provisioning link, sign-up and sign-in, sign-out and the server logs. */
@RunWith(RobolectricTestRunner.class)
public class GanymedeManagerTest {
	private GanymedeServer server;
	private ServiceController<LinphoneService> service;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		// Both may still be null here, as in the provisioning-link test, which never calls start.
		Host.stop(service, server);
	}

	/** Provisions extension 1234, home SYD01, and starts the service on that network. */
	private void start(int networkType, String networkName) throws Exception {
		// A test that needs a differently configured server starts it first, and this keeps it.
		if (server == null) {
			server = Host.startGanymede();
		}
		Host.setActiveNetwork(networkType, networkName);
		// Extension 1234 and hlr SYD01 are the values that later assertions expect in the sign-up
		// and call logs.
		Host.openProvisioningLink("extension=1234&gan_ip=127.0.0.1&hlr=SYD01&mobile=0400111222");
		// Creating the service runs LinphoneManager.createAndStart, which asks GanymedeManager to
		// connect.
		service = Robolectric.buildService(LinphoneService.class).create();
	}

	private boolean printed(String text) {
		return Host.printed(server, text);
	}

	@Test
	public void provisioningLinkWritesPreferencesAndOpensTheAppOnlyOnceConfirmed() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("workphone://provision?extension=1234&gan_ip=10.1.2.3"));
		StartFromUriActivity declined = Robolectric.buildActivity(StartFromUriActivity.class, link).setup().get();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Apply the settings of this link?\nServer: 10.1.2.3\nExtension: 1234", shadowOf(question).getMessage().toString());
		// Nothing is written while the question is open.
		assertNull(prefs.getString("pref_server_ip_key", null));
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(10);
		assertTrue(declined.isFinishing());
		assertNull(shadowOf(declined).getNextStartedActivity());
		assertNull(prefs.getString("pref_server_ip_key", null));

		// Confirmed this time: extension becomes the user name, user_id the digest user, gan_ip
		// the server IP and remoteSignInEnabled pref_rsi_enabled_key.
		Intent next = Host.openProvisioningLink("extension=1234&gan_ip=10.1.2.3&hlr=SYD01&mobile=0400&user_id=d1234&remoteSignInEnabled=false");
		assertEquals(LinphoneActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1234", prefs.getString("pref_username_key", null));
		assertEquals("true", prefs.getString("pref_cookies_found", null));
		assertEquals("d1234", prefs.getString("pref_digestuser_key", null));
		assertEquals("10.1.2.3", prefs.getString("pref_server_ip_key", null));
		assertEquals("SYD01", prefs.getString("pref_hlr_key", null));
		assertEquals(false, prefs.getBoolean("pref_rsi_enabled_key", true));
	}

	@Test
	public void onWifiTheLocalServerSignsUpAndInAndConfiguresTheAccount() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		// isRegistered asks GanymedeManager, so this waits on the server exchange rather than on
		// the SIP core.
		assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 30000));
		assertTrue(printed("[ganymede local] sign-up user 1234, hlr SYD01"));
		assertTrue(printed("[ganymede local] sign-in user 1234, version 1.0"));

		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
		// Identity and server address follow initFromConf's formats for user 1234 over UDP on
		// 5060; the null route shows that the outbound-proxy flag was off.
		assertEquals("sip:1234@pbx.site.example", cfg.getIdentity());
		assertEquals("sip:pbx.site.example:5060", cfg.getServerAddress());
		assertNull(cfg.getRoute());
		assertEquals(LinphoneCore.Transport.UDP, lc.getSignalingTransport());
		assertEquals("stun.site.example", lc.getStunServer());
		assertEquals("Sydney office", prefs.getString("pref_location_key", null));
		// registrationState logs true only for RegistrationOk, so this line shows that the core
		// reached that state.
		assertTrue(Host.waitFor(() -> printed("log_sip_state from 1234: {state=true}"), 10000));
	}

	@Test
	public void offWifiTheRemoteServerIsUsed() throws Exception {
		// On a mobile network the remote server answers, and its settings select TLS and an
		// outbound proxy.
		start(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 30000));
		assertTrue(printed("[ganymede remote] sign-up user 1234"));
		assertTrue(printed("[ganymede remote] sign-in user 1234"));

		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
		// When TLS is chosen, ";transport=tls" is appended both to the server address and to the
		// route.
		assertEquals("sip:pbx.site.example:5061;transport=tls", cfg.getServerAddress());
		assertEquals("sip:proxy.jupiter.example;transport=tls", cfg.getRoute());
		assertEquals(LinphoneCore.Transport.TLS, lc.getSignalingTransport());
		assertEquals(5061, lc.getSignalingPort());
	}

	@Test
	public void answersOf401And400LeaveTheAccountAsItWas() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 30000));
		Host.waitForSignIn();
		// Kept to compare by identity: initFromConf always builds a new config, so assertSame
		// shows that it did not run again.
		LinphoneProxyConfig account = LinphoneManager.getLc().getDefaultProxyConfig();

		// An unknown token makes both servers answer 401.
		prefs.edit().putString("pref_tmsi_key", "not-a-device").putString("pref_domain_key", "changed.example").commit();
		GanymedeManager.getInstance().connectAndReconfigure(true);
		assertTrue(Host.waitForSignIn());
		assertTrue(printed("[ganymede local] sign-in: unknown token, 401"));
		assertTrue(printed("[ganymede remote] sign-in: unknown token, 401"));
		Host.idle(100);
		assertSame(account, LinphoneManager.getLc().getDefaultProxyConfig());

		// Without hlr the local server rejects the device request with 400.
		prefs.edit().remove("pref_hlr_key").commit();
		GanymedeManager.getInstance().connectAndReconfigure(true);
		assertTrue(Host.waitForSignIn());
		assertTrue(printed("[ganymede local] /api/devices.xml: parameter hlr missing, 400"));
		Host.idle(100);
		assertSame(account, LinphoneManager.getLc().getDefaultProxyConfig());

		// an answer without HLR-ID compares its VLR-ID with the stored home location
		prefs.edit().putString("pref_hlr_key", "SYD01").commit();
		// parseXMLstring is private, so reflection is used to reach it.
		Method parse = GanymedeManager.class.getDeclaredMethod("parseXMLstring", String.class);
		parse.setAccessible(true);
		// Here it returns true and stores COUNTRY and extension-length as preferences.
		assertEquals(true, parse.invoke(GanymedeManager.getInstance(), "<hash><VLR-ID>SYD01</VLR-ID><COUNTRY>NZ</COUNTRY><extension-length>5</extension-length></hash>"));
		assertEquals("NZ", prefs.getString("pref_hlr_location_key", null));
		assertEquals("5", prefs.getString("pref_extension_length_key", null));
	}

	@Test
	public void aFailingPrimaryFallsBackToTheOnlyServerInTheHistory() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 30000));
		Host.waitForSignIn();

		prefs.edit().putString("pref_server_ip_key", "127.0.0.3").putBoolean("pref_rsi_enabled_key", false).commit();
		GanymedeManager.getInstance().connectAndReconfigure(true);
		assertTrue(Host.waitForSignIn());
		assertEquals("127.0.0.1", prefs.getString("pref_server_ip_key", null));
	}

	@Test
	public void aConfigErrorShowsThePreferenceErrorDialog() throws Exception {
		File settings = File.createTempFile("site", ".properties");
		// Copies the site settings with the local PBX-IP value emptied, and the server is started
		// on that copy.
		Files.write(settings.toPath(), Files.readString(new File("stubs/ganymede/site.properties").toPath())
				.replace("local.PBX-IP=pbx.site.example", "local.PBX-IP=").getBytes("UTF-8"));
		server = Host.startGanymede(settings.getPath());
		// The stored terms flag makes LinphoneActivity skip the terms screen and go straight to
		// the service path.
		prefs.edit().putBoolean("tandc_accepted", true).commit();
		// Registers an empty contacts provider before the activity is set up, so contact queries
		// find one.
		ContactsProvider.offer();
		Robolectric.buildActivity(LinphoneActivity.class).setup();
		start(ConnectivityManager.TYPE_WIFI, "WIFI");

		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "No domain is set".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000));
		// initFromConf throws on an empty domain before touching the core, so no default account
		// is ever added.
		assertNull(LinphoneManager.getLc().getDefaultProxyConfig());
	}

	@Test
	public void signOutSendsTheTmsiAndAnEndedCallPostsItsLogAndCallInfo() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		assertTrue(Host.waitFor(() -> LinphoneManager.isRegistered(), 30000));

		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.addCall(CallDirection.Outgoing, "5678");
		// Connected makes callState start InCallActivity from the service context, which is seen
		// here as the next started activity.
		lc.setCallState(call, LinphoneCall.State.Connected);
		Intent inCall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
		// Keeps the call up for more than a second, so the logged duration is 1.
		Thread.sleep(1500);
		lc.setCallState(call, LinphoneCall.State.CallEnd);
		assertTrue(Host.waitFor(() -> printed("/api/log_message from 1234: {level=info, message=End Call, call_id,"), 10000));
		assertTrue(printed(", user,1234,To,5678, duration,1, sec, roaming,local"));
		assertTrue(Host.waitFor(() -> printed("/api/devices/call_info from 1234: {duration=1, hlr=SYD01, number_dialled=5678, vlr=SYD01}"), 10000));

		GanymedeManager.getInstance().sendServerSignOut();
		assertTrue(Host.waitFor(() -> printed("[ganymede local] sign-out user 1234"), 10000));
		assertNotNull(server);
	}
}
