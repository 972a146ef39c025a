/*
 * A single instance, made by createAndStart and cleared by destroy, holds the LinphoneCore and
 * registers itself as the core's listener. Start-up hands the app version to GanymedeManager and
 * asks it to connect; initFromConf turns the stored preferences into the core's transport, codecs,
 * credentials and one default account. Static accessors throw or return null when no manager
 * exists. Registration and call events go on to the status fragments of LinphoneActivity and
 * InCallActivity and are logged through GanymedeManager.
 */
package com.talradex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;

/**
 * Owns the SIP core. Made and destroyed by LinphoneService; configures the core's account from
 * the preferences that the server's answer wrote, and passes the core's events on.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static LinphoneManager instance;
	/**
	 * Lets getInstance tell a destroyed manager from one never created.
	 */
	private static boolean sExited;
	/** Written by PhoneStateChangedReceiver; false while a GSM call rings or runs. */
	static boolean gsmIdle = true;

	private final Context mServiceContext;
	private final SharedPreferences mPref;
	private final ConnectivityManager mConnectivityManager;
	private LinphoneCore mLc;
	LocationMan locationMan;

	public static class LinphoneConfigException extends LinphoneException {
		public LinphoneConfigException(String message) {
			super(message);
		}
	}

	public static class Connectivity {
		public boolean connected;
		/** "WIFI", "MOBILE", ... from the active network; "NONE" when there is none. */
		public String connectionType;
	}

	private LinphoneManager(Context c) {
		mServiceContext = c;
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
		mConnectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Throws on a second call until destroy has run, so only one core exists at a time.
	 */
	public static synchronized LinphoneManager createAndStart(Context c) {
		if (instance != null) {
			throw new RuntimeException("LinphoneManager is already initialized");
		}
		sExited = false;
		// instance is assigned before startLibLinphone, so code run during start-up that calls
		// getInstance already finds this manager.
		instance = new LinphoneManager(c);
		instance.startLibLinphone();
		return instance;
	}

	private void startLibLinphone() {
		// Passing this makes registrationState and callState receive the core's events.
		mLc = new LinphoneCore(this);
		locationMan = new LocationMan(mServiceContext);
		String versionName = "";
		try {
			versionName = mServiceContext.getPackageManager().getPackageInfo(mServiceContext.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// A failed lookup leaves versionName empty and start-up continues.
			Log.e(e, "Cannot read the version name");
		}
		GanymedeManager.getInstance().setVersionNumber(versionName);
		// The core has no account when this returns; initFromConf is what adds one.
		GanymedeManager.getInstance().connectAndReconfigure(false);
	}

	public static synchronized void destroy() {
		if (instance == null) {
			return;
		}
		// After this, getInstance throws the destroyed message and the OrNull accessors return
		// null.
		sExited = true;
		NetworkAssessment.getInstance().stopScheduledTasks();
		instance = null;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance != null) {
			return instance;
		}
		if (sExited) {
			throw new RuntimeException("LinphoneManager was already destroyed");
		}
		throw new RuntimeException("LinphoneManager should be created before being used");
	}

	public static synchronized LinphoneManager getInstanceNotDestroyedOrNull() {
		return sExited ? null : instance;
	}

	public static LinphoneCore getLc() {
		return getInstance().mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return sExited || instance == null ? null : instance.mLc;
	}

	/** True when the core's default account is registered. */
	public static boolean isRegistered() {
		// The answer comes from GanymedeManager.isRegistered, not from the core; the core check
		// only guards against a missing or destroyed manager.
		return getLcIfManagerNotDestroyedOrNull() != null && GanymedeManager.getInstance().isRegistered();
	}

	public static void setGsmIdle(boolean idle) {
		gsmIdle = idle;
	}

	public SharedPreferences getPrefs() {
		return mPref;
	}

	public Context getContext() {
		return mServiceContext;
	}

	public Connectivity IsConnected() {
		Connectivity connectivity = new Connectivity();
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// No active network, or one still connecting, gives connected false; in the second case
		// the type is still named, for example false with "WIFI".
		connectivity.connected = info != null && info.isConnected();
		connectivity.connectionType = info == null ? "NONE" : info.getTypeName();
		return connectivity;
	}

	/**
	 * Tells the core whether the network is reachable; the network is assessed while it is, and
	 * the assessment stops when it is not.
	 */
	public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
		mLc.setNetworkReachable(!noConnectivity);
		if (noConnectivity) {
			NetworkAssessment.getInstance().stopScheduledTasks();
		} else {
			NetworkAssessment.getInstance().assessNetworkCondition(this);
		}
	}

	/** Saves the latest network fix, if there is one. */
	public void storeLocationDetails() {
		Location location = locationMan.getMostRecentLocation();
		if (location != null) {
			// Values are stored as strings, for example a latitude of -33.87 as "-33.87" and the
			// fix time as milliseconds since the epoch; one commit writes all three.
			mPref.edit().putString("location_latitude", Double.toString(location.getLatitude()))
					.putString("location_longitude", Double.toString(location.getLongitude()))
					.putString("location_time", Long.toString(location.getTime())).commit();
		}
	}

	private static String codecKey(PayloadType pt) {
		// For MIME "PCMU" at 8000 this gives "pref_codec_pcmu_8000"; initializePayloads and
		// initFromConf share the key.
		return "pref_codec_" + pt.getMime().toLowerCase() + "_" + pt.getRate();
	}

	/** Remembers which audio codecs the core enables, so that initFromConf can apply them. */
	public void initializePayloads() {
		SharedPreferences.Editor editor = mPref.edit();
		for (PayloadType pt : mLc.getAudioCodecs()) {
			editor.putBoolean(codecKey(pt), mLc.isPayloadTypeEnabled(pt));
		}
		editor.commit();
	}

	private String getPrefString(int key, String defaultValue) {
		return mPref.getString(mServiceContext.getString(key), defaultValue);
	}

	/**
	 * Gives the core the account that the preferences hold.
	 *
	 * @throws LinphoneConfigException when the user or the domain is missing
	 */
	public void initFromConf() throws LinphoneException {
		String username = getPrefString(R.string.pref_username_key, "");
		String userId = getPrefString(R.string.pref_digestuser_key, null);
		String password = getPrefString(R.string.pref_passwd_key, null);
		String domain = getPrefString(R.string.pref_domain_key, "");
		// username and domain default to "", so a missing key fails here, while userId and
		// password may stay null; both checks run before the core is touched, so a failure leaves
		// the previous account in place.
		if (username.length() == 0) {
			throw new LinphoneConfigException(mServiceContext.getString(R.string.wrong_username));
		}
		if (domain.length() == 0) {
			throw new LinphoneConfigException(mServiceContext.getString(R.string.wrong_domain));
		}

		// TLS is chosen only when the secure-transport preference equals the TLS key's string; any
		// other value, or none, means UDP.
		boolean tls = mServiceContext.getString(R.string.pref_transport_tls_key).equals(getPrefString(R.string.pref_secure_transport_key, ""));
		// Defaults to 5060; parseInt throws NumberFormatException for a non-numeric value.
		int port = Integer.parseInt(getPrefString(R.string.pref_sip_port_key, "5060"));
		mLc.setSignalingTransport(tls ? LinphoneCore.Transport.TLS : LinphoneCore.Transport.UDP, port);
		mLc.setStunServer(getPrefString(R.string.pref_stun_server_key, ""));
		for (PayloadType pt : mLc.getAudioCodecs()) {
			// Only codecs with a stored key are changed; the others keep the core's setting, so
			// the default true is never reached.
			if (mPref.contains(codecKey(pt))) {
				mLc.enablePayloadType(pt, mPref.getBoolean(codecKey(pt), true));
			}
		}

		// Clearing first means a repeated call replaces the credentials and the account instead of
		// adding to them.
		mLc.clearAuthInfos();
		mLc.addAuthInfo(new LinphoneAuthInfo(username, userId, password, domain));

		String transport = tls ? ";transport=tls" : "";
		String route = null;
		if (mPref.getBoolean(mServiceContext.getString(R.bool.pref_outbound_sip_proxy_key), false)) {
			// Proxy "proxy.jupiter.example" with TLS gives
			// "sip:proxy.jupiter.example;transport=tls"; with the flag off the route stays null.
			route = "sip:" + getPrefString(R.string.pref_proxy_key, "") + transport;
		}
		mLc.clearProxyConfigs();
		LinphoneProxyConfig cfg = new LinphoneProxyConfig("sip:" + username + "@" + domain, "sip:" + domain + ":" + port + transport, route, true);
		mLc.setDefaultProxyConfig(cfg);
		mLc.addProxyConfig(cfg);
	}

	public void unRegister() {
		LinphoneProxyConfig cfg = mLc.getDefaultProxyConfig();
		// With no default account this does nothing; refreshRegisters follows
		// enableRegister(false) so that the core acts on the flag.
		if (cfg != null) {
			cfg.enableRegister(false);
			mLc.refreshRegisters();
		}
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState state, String message) {
		Log.i("New registration state: " + state);
		// Either activity may be absent or may not yet have a status fragment, so both are
		// checked.
		if (LinphoneActivity.isInstanciated() && LinphoneActivity.instance().statusFragment != null) {
			LinphoneActivity.instance().statusFragment.registrationStateChanged(state);
		}
		InCallActivity inCall = InCallActivity.instance;
		if (inCall != null && inCall.statusFragment != null) {
			inCall.statusFragment.registrationStateChanged(state);
		}
		// The server is told true only for RegistrationOk; every other state is logged as false.
		GanymedeManager.getInstance().logSipState(state == RegistrationState.RegistrationOk);
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		Log.i("New call state: " + state);
		if (state == LinphoneCall.State.Connected) {
			GanymedeManager.getInstance().logPingTime(call);
			// The start comes from the service context, so FLAG_ACTIVITY_NEW_TASK is required.
			mServiceContext.startActivity(new Intent(mServiceContext, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (state == LinphoneCall.State.CallEnd) {
			GanymedeManager ganymede = GanymedeManager.getInstance();
			ganymede.logCall(call);
			ganymede.logAudioStats(call);
			ganymede.logQualityIndicator(call);
			InCallActivity inCall = InCallActivity.instance;
			// The call screen closes only when no call remains, so ending one of two calls keeps
			// it open.
			if (lc.getCallsNb() == 0 && inCall != null) {
				inCall.finish();
			}
		}
	}
}
