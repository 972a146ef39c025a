// Stand-in for liblinphone's LinphoneCallLog: the identifier of one call.
package org.linphone.core;

import java.util.UUID;

public class LinphoneCallLog {
	private final String callId = UUID.randomUUID().toString();

	public String getCallId() {
		return callId;
	}
}
