// Stand-in for liblinphone's LinphoneAddress: the user part of a SIP address.
package org.linphone.core;

public class LinphoneAddress {
	private final String userName;

	public LinphoneAddress(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
