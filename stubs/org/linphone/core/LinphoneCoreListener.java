// Stand-in for liblinphone's core listener: what the stand-in core reports to the app.
package org.linphone.core;

public interface LinphoneCoreListener {
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
