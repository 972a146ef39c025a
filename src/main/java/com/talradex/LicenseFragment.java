/*
 * Reads a raw resource into a string for the licence screen.
 */
package com.talradex;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class LicenseFragment {
	/**
	 * The text of a raw resource, read as UTF-8; "" when it cannot be read.
	 */
	public static String readTextFile(Context context, int rawId) {
		// try-with-resources closes the stream on both the return path and the failure path.
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (IOException e) {
			Log.e(e, "Cannot read the licence text");
			return "";
		}
	}
}
