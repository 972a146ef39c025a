// Stand-in for liblinphone's LinphoneCore. A SIP stack is not rebuilt here: this core keeps the
// account it is given and computes its registration from it, with no SIP traffic. A proxy config
// registers (RegistrationOk) when it has an identity and a server address, the network is
// reachable and register is on; it fails (RegistrationFailed) otherwise; register off clears it.
// Calls come from the network side: the caller (a run or a test) adds them with addCall and moves
// them with setCallState. Every change is reported to the listener.
package org.linphone.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone,
		RegistrationProgress,
		RegistrationOk,
		RegistrationCleared,
		RegistrationFailed
	}

	public enum Transport {
		UDP,
		TCP,
		TLS
	}

	private final LinphoneCoreListener listener;
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final Map<PayloadType, Boolean> audioCodecs = new LinkedHashMap<PayloadType, Boolean>();
	private LinphoneProxyConfig defaultProxyConfig;
	private boolean networkReachable = true;
	private String stunServer;
	private Transport transport = Transport.UDP;
	private int port = 5060;

	public LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
		audioCodecs.put(new PayloadType("speex", 16000), true);
		audioCodecs.put(new PayloadType("speex", 8000), true);
		audioCodecs.put(new PayloadType("PCMU", 8000), true);
		audioCodecs.put(new PayloadType("PCMA", 8000), true);
		audioCodecs.put(new PayloadType("GSM", 8000), false);
		audioCodecs.put(new PayloadType("G722", 8000), false);
	}

	public synchronized void setNetworkReachable(boolean reachable) {
		networkReachable = reachable;
		updateRegistrations();
	}

	public boolean isNetworkReachable() {
		return networkReachable;
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
		proxyConfigs.add(cfg);
		updateRegistrations();
	}

	public synchronized void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			report(cfg, RegistrationState.RegistrationCleared);
		}
		proxyConfigs.clear();
		defaultProxyConfig = null;
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public synchronized void clearAuthInfos() {
		authInfos.clear();
	}

	public void setStunServer(String stunServer) {
		this.stunServer = stunServer;
	}

	public String getStunServer() {
		return stunServer;
	}

	public void setSignalingTransport(Transport transport, int port) {
		this.transport = transport;
		this.port = port;
	}

	public Transport getSignalingTransport() {
		return transport;
	}

	public int getSignalingPort() {
		return port;
	}

	public PayloadType[] getAudioCodecs() {
		return audioCodecs.keySet().toArray(new PayloadType[0]);
	}

	public boolean isPayloadTypeEnabled(PayloadType pt) {
		return audioCodecs.get(pt);
	}

	public void enablePayloadType(PayloadType pt, boolean enabled) {
		audioCodecs.put(pt, enabled);
	}

	/** Registers every proxy config again: Progress, then the computed state. */
	public synchronized void refreshRegisters() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			report(cfg, RegistrationState.RegistrationProgress);
		}
		updateRegistrations();
	}

	/**
	 * Registration is decided here from the config and the reachable flag alone, with no REGISTER
	 * sent, unlike liblinphone, which reports RegistrationOk only once the registrar has answered.
	 */
	private void updateRegistrations() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			RegistrationState state;
			if (!cfg.registerEnabled()) {
				state = cfg.state == RegistrationState.RegistrationNone ? RegistrationState.RegistrationNone : RegistrationState.RegistrationCleared;
			} else if (networkReachable && notEmpty(cfg.getIdentity()) && notEmpty(cfg.getServerAddress())) {
				state = RegistrationState.RegistrationOk;
			} else {
				state = RegistrationState.RegistrationFailed;
			}
			report(cfg, state);
		}
	}

	private void report(LinphoneProxyConfig cfg, RegistrationState state) {
		if (cfg.state != state) {
			cfg.state = state;
			listener.registrationState(this, cfg, state, state.name());
		}
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/** A call arriving (Incoming) or placed (Outgoing), as the network side starts it. */
	public LinphoneCall addCall(CallDirection direction, String remoteUser) {
		LinphoneCall call = new LinphoneCall(direction, remoteUser);
		synchronized (this) {
			calls.add(call);
		}
		listener.callState(this, call, call.getState(), call.getState().name());
		return call;
	}

	/** Moves a call to a new state; a call that ends leaves the core. */
	public void setCallState(LinphoneCall call, LinphoneCall.State state) {
		synchronized (this) {
			call.setState(state);
			if (state == LinphoneCall.State.CallEnd) {
				calls.remove(call);
			}
		}
		listener.callState(this, call, state, state.name());
	}

	public void pauseAllCalls() {
		for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
			if (call.getState() == LinphoneCall.State.Connected) {
				setCallState(call, LinphoneCall.State.Paused);
			}
		}
	}

	/** The running (connected) call, or null. */
	public synchronized LinphoneCall getCurrentCall() {
		for (LinphoneCall call : calls) {
			if (call.getState() == LinphoneCall.State.Connected) {
				return call;
			}
		}
		return null;
	}

	/** This core merges no calls into conferences. */
	public int getConferenceSize() {
		// liblinphone counts the participants of the running conference here instead of giving a
		// fixed 0.
		return 0;
	}

	public synchronized int getCallsNb() {
		return calls.size();
	}
}
