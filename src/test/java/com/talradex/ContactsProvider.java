/*
 * Test double for the contacts provider. offer registers it with Robolectric under the contacts
 * authority and inserts rows into an in-memory SQLite table whose columns use the ContactsContract
 * names. query ignores the Uri and runs the caller's projection, selection, arguments and sort
 * order on that table, and openFile serves the photo file for any thumbnail Uri. Write operations
 * throw.
 */
package com.talradex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts provider, as the host offers it to the app: a contacts table that
 * answers the app's queries with their selection and order.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;
	/** When set, contacts added from then on have a thumbnail, served from this file. */
	File photo;
	/** The thumbnail descriptors handed out. */
	final List<ParcelFileDescriptor> opened = new ArrayList<ParcelFileDescriptor>();

	/** Registers a provider for com.android.contacts and fills it. */
	public static ContactsProvider offer(Object[]... contacts) {
		ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		for (Object[] contact : contacts) {
			// Each array is {name, starred, timesContacted}; any other types fail the casts with
			// ClassCastException.
			provider.add((String) contact[0], (Boolean) contact[1], (Integer) contact[2]);
		}
		return provider;
	}

	@Override
	public boolean onCreate() {
		// A null path gives a database held in memory, so each provider starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, " + Contacts.DISPLAY_NAME_PRIMARY + " TEXT, "
				+ Contacts.LOOKUP_KEY + " TEXT, " + Contacts.PHOTO_THUMBNAIL_URI + " TEXT, " + Contacts.STARRED + " TEXT, "
				+ Contacts.TIMES_CONTACTED + " INTEGER)");
		return true;
	}

	public void add(String name, boolean starred, int timesContacted) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME_PRIMARY, name);
		// Lookup keys derive from names, so two contacts with the same name share a key; SQLite
		// assigns _id.
		values.put(Contacts.LOOKUP_KEY, "lookup-" + name);
		values.put(Contacts.STARRED, starred ? "1" : "0");
		values.put(Contacts.TIMES_CONTACTED, timesContacted);
		if (photo != null) {
			values.put(Contacts.PHOTO_THUMBNAIL_URI, Contacts.CONTENT_URI + "/" + name + "/photo");
		}
		db.insert("contacts", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("contacts");
		// Every Uri reaches this one table, and no grouping is applied.
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		// Recorded so a test can check or close every descriptor it was handed.
		opened.add(fd);
		return fd;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes from the app throw, so any attempted write fails the test.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
