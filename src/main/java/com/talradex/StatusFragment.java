/*
 * Shows the registration status bar inside LinphoneActivity or InCallActivity: an LED icon, a
 * roaming icon and a line of text. onAttach hands the fragment to its host, which then calls
 * registrationStateChanged as the registration changes. Each of those calls posts the icon and
 * text updates through mHandler. The LED and the text depend on the LinphoneCore registration
 * state together with LinphoneManager.isRegistered, while the roaming icon comes from
 * GanymedeManager and NetworkAssessment. onResume hides the bar on the in-call screen whenever a
 * call exists.
 */
package com.talradex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class StatusFragment extends Fragment {
	private TextView statusText;
	private ImageView background,statusLed,roamingSymbol;
	private Handler mHandler = new Handler();
	/**
	 * True between onAttach and onDetach; updates are dropped outside that span, and
	 * getStatusIconText switches its context while it is false.
	 */
	private boolean isAttached = false;
	/**
	 * Set in onAttach from the host's type; it is true only under InCallActivity.
	 */
	private boolean isInCall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.status, container, false);

		statusText = (TextView) view.findViewById(R.id.statusText);
		roamingSymbol = (ImageView) view.findViewById(R.id.roamingSymbol);
		statusLed = (ImageView) view.findViewById(R.id.statusLed);
		background = (ImageView) view.findViewById(R.id.background);

		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isAttached = true;
		if (activity instanceof LinphoneActivity) {
			((LinphoneActivity) activity).updateStatusFragment(StatusFragment.this);
			isInCall = false;
		} else if (activity instanceof InCallActivity) {
			((InCallActivity) activity).updateStatusFragment(StatusFragment.this);
			isInCall = true;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		isAttached = false;
	}
	
	public void registrationStateChanged(final LinphoneCore.RegistrationState state) {
		if (isAttached && LinphoneService.isReady()) {
			// The view changes run later through mHandler rather than on the caller's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					statusLed.setImageResource(getStatusIconResource(state));
					roamingSymbol.setImageResource(getRoamingStatusIconResource(state));
					statusText.setText(getStatusIconText(state));

					//refresh the registration on tap if the status bar is locked
					try {
						// getResources throws IllegalStateException once the fragment is no longer
						// attached, which can happen between posting and running; the catch then
						// skips the tap handler.
						if (getResources().getBoolean(R.bool.lock_statusbar)) {
							statusText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (LinphoneManager.isInstanciated()) LinphoneManager.getLc().refreshRegisters();
								}
							});
						}
					} catch (IllegalStateException ise) {}
				}
			});
		}
	}
	
	private int getStatusIconResource(LinphoneCore.RegistrationState state) {
        int status = R.drawable.led_cellular;

        // Only a RegistrationOk state confirmed by LinphoneManager.isRegistered shows
        // led_registered; progress, failure and every other state keep led_cellular.
        if (state == LinphoneCore.RegistrationState.RegistrationOk && LinphoneManager.isRegistered()) {
            status = R.drawable.led_registered;
        } else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
        } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
        }

        return status;
    }


	private int getRoamingStatusIconResource(LinphoneCore.RegistrationState state) {
		// When registered away from home, the icon is tower for an external registration and globe
		// otherwise. When not registered, or registered at home, it is bad_network if
		// NetworkAssessment reports a bad state, else noroam. The state argument is not read.
		return (GanymedeManager.getInstance().isRegistered() && (!GanymedeManager.getInstance().isHomeRegistration())) ? (GanymedeManager.getInstance().isExternalRegistration() ? R.drawable.tower : R.drawable.globe ) : NetworkAssessment.getInstance().isBadState()? R.drawable.bad_network: R.drawable.noroam ;
    }

	private String readPreference(int key) {
		String outString = "";
		LinphoneManager lm = LinphoneManager.getInstanceNotDestroyedOrNull();
		if (lm != null) {
			SharedPreferences prefs = lm.getPrefs();
			// Returns "" when the manager is unavailable or the key is unset, so the status text
			// can be empty.
			outString = prefs.getString(getString(key), "");
		}
		return outString;
	}



	private String getStatusIconText(LinphoneCore.RegistrationState state) {
		Context	context = getActivity();
		if (!isAttached) {
			context = LinphoneActivity.instance();
		}
		// When registered, the stored location is the text. Otherwise progress, failure and any
		// other state map to status_in_progress, status_error and status_not_connected.
		String outMessage = readPreference(R.string.pref_location_key);
		try {
		if (state != LinphoneCore.RegistrationState.RegistrationOk || !LinphoneManager.isRegistered()) {
            if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
            	outMessage = context.getString(R.string.status_in_progress);
            } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
            	outMessage = context.getString(R.string.status_error);
            } else {
            	outMessage = context.getString(R.string.status_not_connected);
            }
        }
		} catch (Exception e) {
			e.printStackTrace();
			outMessage = context.getString(R.string.status_not_connected);
		}
		return outMessage;
	}



	@Override
	public void onResume() {
		super.onResume();

		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.getCurrentCall();
		// Hides the bar on the call screen while there is a current call, a conference larger than
		// one, or any call at all; the roaming icon is left as it is.
		if (isInCall && (call != null || lc.getConferenceSize() > 1 || lc.getCallsNb() > 0)) {
		    statusText.setVisibility(View.GONE);
		    background.setVisibility(View.GONE);
		    statusLed.setVisibility(View.GONE);
		} else {
		    statusText.setVisibility(View.VISIBLE);
		    background.setVisibility(View.VISIBLE);
		    statusLed.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
