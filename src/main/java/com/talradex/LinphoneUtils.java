/*
 * Static helpers only; the private constructor prevents instances.
 */
package com.talradex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class LinphoneUtils {
	private LinphoneUtils() {
	}

	/**
	 * Form encoding in UTF-8: a space gives "+", "&" gives "%26".
	 */
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception is not expected.
			throw new IllegalStateException(e);
		}
	}
}
