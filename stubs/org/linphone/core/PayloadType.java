// Stand-in for liblinphone's PayloadType: an audio codec by MIME type and clock rate.
package org.linphone.core;

public class PayloadType {
	private final String mime;
	private final int rate;

	PayloadType(String mime, int rate) {
		this.mime = mime;
		this.rate = rate;
	}

	public String getMime() {
		return mime;
	}

	public int getRate() {
		return rate;
	}
}
