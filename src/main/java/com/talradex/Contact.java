/*
 * Immutable value that carries one contact's id, name and photo Uri together from a list to its
 * listener.
 */
package com.talradex;

import android.net.Uri;

/**
 * A contact as a list hands it on: its id, name and photo Uri (null when it has no photo).
 */
public class Contact {
	final String id;
	final String name;
	final Uri photoUri;

	public Contact(String id, String name, Uri photoUri) {
		this.id = id;
		this.name = name;
		this.photoUri = photoUri;
	}
}
