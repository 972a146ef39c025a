// Stand-in for liblinphone's LinphoneCallStats: the audio stream figures of a call. The stand-in
// core carries no media, so its calls have none (LinphoneCall.getAudioStats() is null).
package org.linphone.core;

public interface LinphoneCallStats {
	float getRoundTripDelay();
	int getJitterBufferSize();
	long getMaxJitter();
	long getSentPackets();
	long getReceivedPackets();
	long getLostPackets();
	float getLocalLossRate();
}
