/*
 * Screen for a connected call that publishes itself in a static field, so LinphoneManager can push
 * registration states to its status fragment and finish it.
 */
package com.talradex;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.linphone.core.LinphoneProxyConfig;

/**
 * Shown while a call is connected; LinphoneManager closes it when the last call ends.
 */
public class InCallActivity extends FragmentActivity {
	static InCallActivity instance;
	StatusFragment statusFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.incall);
	}

	public void updateStatusFragment(StatusFragment fragment) {
		statusFragment = fragment;
		// getLc throws when no LinphoneManager exists; the current state is pushed at once so the
		// fragment does not wait for the next change.
		LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
		if (lpc != null) {
			fragment.registrationStateChanged(lpc.getState());
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the field only if it still points here, so a newer instance that already set it
		// keeps it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
