/*
 * Launch flow runs in order: onCreate checks the stored terms flag, a refused terms screen
 * finishes the activity, and an accepted one is remembered and leads to startService. startService
 * polls on the main thread every 30 ms until LinphoneService reports ready; onServiceReady then
 * inflates the main layout and shows the favourites. The static instance lets other classes reach
 * the running activity and its status fragment.
 */
package com.talradex;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.linphone.core.LinphoneProxyConfig;

/**
 * The launcher. Asks for the terms once, starts LinphoneService, and shows the status bar and the
 * favourites list once the service is ready.
 */
public class LinphoneActivity extends FragmentActivity implements ContactsFragment.OnContactsInteractionListener {
	private static final int TANDC_REQUEST = 1;
	private static final String TANDC_ACCEPTED = "tandc_accepted";
	private static LinphoneActivity instance;

	StatusFragment statusFragment;
	private final Handler mHandler = new Handler();
	private View favouritesButton;

	static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws instead of returning null, so callers check isInstanciated first, as
	 * LinphoneManager.registrationState does.
	 */
	public static final LinphoneActivity instance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("LinphoneActivity not instantiated yet");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TANDC_ACCEPTED, false)) {
			startService();
		} else {
			startActivityForResult(new Intent(this, TandCActivity.class), TANDC_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != TANDC_REQUEST) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			// commit writes synchronously, so the flag is stored before the service starts and
			// later launches skip the terms.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(TANDC_ACCEPTED, true).commit();
			startService();
		} else {
			finish();
		}
	}

	private void startService() {
		if (!LinphoneService.isReady()) {
			// This is the platform's Context.startService(Intent), not the no-argument method it
			// sits in.
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (LinphoneService.isReady()) {
					onServiceReady();
				} else {
					// Re-posts the same Runnable, so polling continues until the service is ready
					// or onDestroy removes it.
					mHandler.postDelayed(this, 30);
				}
			}
		});
	}

	private void onServiceReady() {
		setContentView(R.layout.main);
		favouritesButton = findViewById(R.id.favourites);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new FavouritesFragment()).commit();
		LinphoneManager.getInstance().locationMan.checkLocationServicesStatus(this);
	}

	public void selectMenu(FragmentsAvailable menuToSelect) {
		// favouritesButton is set only in onServiceReady, so this must not be called before that.
		favouritesButton.setSelected(menuToSelect == FragmentsAvailable.FAVOURITES);
	}

	public void updateStatusFragment(StatusFragment fragment) {
		statusFragment = fragment;
		LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
		if (lpc != null) {
			fragment.registrationStateChanged(lpc.getState());
		}
	}

	public void showPreferenceErrorDialog(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, null).show();
	}

	@Override
	public void onContactSelected(Contact contact, Uri contactUri) {
		startActivity(new Intent(Intent.ACTION_VIEW, contactUri));
	}

	@Override
	protected void onDestroy() {
		// Removes a readiness poll that is still pending, so onServiceReady never runs on a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
