// Stand-in for liblinphone's LinphoneCall: a call that the stand-in core's caller (a run or a test)
// places from the network side and moves through its states with LinphoneCore.setCallState. It
// carries no media: no ping time, no audio stats and no quality figure (-1 for unknown).
package org.linphone.core;

public class LinphoneCall {
	public enum State {
		IncomingReceived,
		OutgoingInit,
		Connected,
		Paused,
		CallEnd
	}

	private final CallDirection direction;
	private final LinphoneAddress remoteAddress;
	private final LinphoneCallLog callLog = new LinphoneCallLog();
	private State state;
	private long connectedAt = -1;

	LinphoneCall(CallDirection direction, String remoteUser) {
		this.direction = direction;
		this.remoteAddress = new LinphoneAddress(remoteUser);
		this.state = direction == CallDirection.Incoming ? State.IncomingReceived : State.OutgoingInit;
	}

	void setState(State state) {
		if (state == State.Connected && connectedAt < 0) {
			connectedAt = System.currentTimeMillis();
		}
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	/** Whole seconds since the call connected; 0 for a call that never connected. */
	public int getDuration() {
		return connectedAt < 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneCallLog getCallLog() {
		return callLog;
	}

	public int getPingTime() {
		return -1;
	}

	/**
	 * Always null here; liblinphone gives the call's audio stream statistics while the call has
	 * media.
	 */
	public LinphoneCallStats getAudioStats() {
		return null;
	}

	public float getAverageQuality() {
		return -1;
	}
}
