// Stand-in for liblinphone's LinphoneProxyConfig: one SIP account (identity, registrar, route)
// and the registration state that the stand-in core computes for it.
package org.linphone.core;

public class LinphoneProxyConfig {
	private final String identity;
	private final String serverAddress;
	private final String route;
	private boolean registerEnabled;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	public LinphoneProxyConfig(String identity, String serverAddress, String route, boolean registerEnabled) {
		this.identity = identity;
		this.serverAddress = serverAddress;
		this.route = route;
		this.registerEnabled = registerEnabled;
	}

	public String getIdentity() {
		return identity;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getRoute() {
		return route;
	}

	/** Takes effect at the core's next refreshRegisters(). */
	public void enableRegister(boolean enabled) {
		registerEnabled = enabled;
	}

	public boolean registerEnabled() {
		return registerEnabled;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}

	public boolean isRegistered() {
		return state == LinphoneCore.RegistrationState.RegistrationOk;
	}
}
