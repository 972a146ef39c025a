/*
 * Tracks the phone's cellular call state: ringing or off-hook marks the cellular line busy and
 * pauses all calls, and idle marks it free again.
 */
package com.talradex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;


public class PhoneStateChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Log.i("PhoneStateChangedReceiver: GSM call state changed");
		if(TelephonyManager.EXTRA_STATE_RINGING.equals(extraState) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)){
			//GSM call coming in
			LinphoneManager.setGsmIdle(false);
			// The busy flag is already set, so it holds even when no manager exists.
			if (!LinphoneManager.isInstanciated()) {
				Log.i("GSM call state changed but manager not instantiated");
				return;
			}

			LinphoneManager.getLc().pauseAllCalls();
		}
		else if(TelephonyManager.EXTRA_STATE_IDLE.equals(extraState)){
			//GSM call ended
			LinphoneManager.setGsmIdle(true);
		}
	}
}
