// Stand-in for liblinphone's org.linphone.mediastream.Version: only the API check the app calls.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
	public static final int API11_HONEYCOMB_30 = 11;

	public static boolean sdkAboveOrEqual(int value) {
		return Build.VERSION.SDK_INT >= value;
	}
}
