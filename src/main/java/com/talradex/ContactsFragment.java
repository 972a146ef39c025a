/*
 * Declares only the callback through which a picked contact and its Uri reach the hosting
 * activity.
 */
package com.talradex;

import android.net.Uri;

public class ContactsFragment {
	/**
	 * Implemented by the activity that shows a contact picked from a list.
	 */
	public interface OnContactsInteractionListener {
		void onContactSelected(Contact contact, Uri contactUri);
	}
}
