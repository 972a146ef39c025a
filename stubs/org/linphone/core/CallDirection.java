// Stand-in for liblinphone's CallDirection: which side placed a call.
package org.linphone.core;

public enum CallDirection {
	Incoming,
	Outgoing
}
