/*
 * Checked exception for SIP setup failures; LinphoneManager.LinphoneConfigException extends it.
 */
package com.talradex;

/**
 * A failure of the SIP setup that callers must handle.
 */
public class LinphoneException extends Exception {
	public LinphoneException(String message) {
		super(message);
	}
}
