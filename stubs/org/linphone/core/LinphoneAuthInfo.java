// Stand-in for liblinphone's LinphoneAuthInfo: the credentials of one account.
package org.linphone.core;

public class LinphoneAuthInfo {
	private final String username;
	private final String userId;
	private final String password;
	private final String domain;

	/**
	 * No getters here, unlike liblinphone's LinphoneAuthInfo.
	 */
	public LinphoneAuthInfo(String username, String userId, String password, String domain) {
		this.username = username;
		this.userId = userId;
		this.password = password;
		this.domain = domain;
	}
}
