/*
 * A started service whose onCreate makes the LinphoneManager and registers a NetworkManager for
 * connectivity broadcasts; isReady, which LinphoneActivity polls, turns true only after both
 * steps.
 */
package com.talradex;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * Keeps the SIP manager alive and hands it the connectivity broadcasts.
 */
public class LinphoneService extends Service {
	private static LinphoneService instance;
	private NetworkManager mNetworkManager;

	public static boolean isReady() {
		return instance != null && LinphoneManager.isInstanciated();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(this);
		mNetworkManager = new NetworkManager();
		registerReceiver(mNetworkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Set last, so isReady stays false until the manager exists and the receiver is
		// registered.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so isReady reports false before teardown begins.
		instance = null;
		unregisterReceiver(mNetworkManager);
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
