package com.talradex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.linphone.mediastream.Version;

/**
 * Lists starred contacts first, then non-starred contacts contacted at least once. Rows are loaded
 * through the LoaderManager and shown under two section headers.
 */
public class FavouritesFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private ListView favouritesList;

	/**
	 * Static, so the scroll position is shared by every instance and outlives the view. bindView
	 * sets it and both reload paths restore it.
	 */
	private static int lastKnownPosition = 0;
	private ContactsFragment.OnContactsInteractionListener mOnContactSelectedListener;
	private Handler mHandler = new Handler();
	private FavouritesAdapter mAdapter;
	/**
	 * Always 0: the favourites header can only go on the first row.
	 */
	private int mFavouritesPosition = 0;
	/**
	 * Index of the first non-starred row, e.g. 3 when three starred rows come first. It equals the
	 * row count when every row is starred, so no frequent header is drawn.
	 */
	private int mFrequentPosition;
	private ImageLoader mImageLoader;
	private TextView noFavourite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favourites_list, container, false);
		favouritesList = (ListView) view.findViewById(R.id.favouritesList);
		favouritesList.setOnItemClickListener(this);

		registerForContextMenu(favouritesList);

		noFavourite = (TextView) view.findViewById(R.id.noFavourite);
		
		mAdapter = new FavouritesAdapter(getActivity());
		favouritesList.setAdapter(mAdapter);

		// Thumbnails are sized to the theme's list item height. The data passed in is the
		// thumbnail column string that bindView hands to loadImage.
		mImageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};

		mImageLoader.setLoadingImage(R.drawable.unknown_small);
		mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);
		
		return view;
	}

	@Override
	public void onClick(View v) {

	}

	private void changeFavouritesAdapter() {
		getLoaderManager().restartLoader(FavouritesQuery.QUERY_ID, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// CursorAdapter rows map one to one to cursor rows, so the list position is also the
		// cursor position.
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		Uri lookupUri = Contacts.getLookupUri(cursor.getLong(FavouritesQuery.ID), cursor.getString(FavouritesQuery.LOOKUP_KEY));
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		
		// Before API 11 the thumbnail column repeats _ID, so the photo Uri is then always passed.
		Contact contact = new Contact(cursor.getString(FavouritesQuery.ID),
									  cursor.getString(FavouritesQuery.DISPLAY_NAME),
									  cursor.getString(FavouritesQuery.PHOTO_THUMBNAIL_DATA) == null ? null : uri);
		
		mOnContactSelectedListener.onContactSelected(contact, lookupUri);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.FAVOURITES);
		}

		// Reloads on every resume so that contacts starred or called elsewhere appear.
		invalidate();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time, not on the first click, if the host activity cannot receive
			// selections.
			mOnContactSelectedListener = (ContactsFragment.OnContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
		}
	}

	public void invalidate() {
		// Posted through mHandler so the reload runs after the current callback returns.
		mHandler.post(new Runnable() {
			public void run() {
				changeFavouritesAdapter();
				// Restores only a position that is nonzero and inside the current row count.
				if (lastKnownPosition > 0 && lastKnownPosition < favouritesList.getCount()) {
					favouritesList.setSelectionFromTop(lastKnownPosition, 0);
				}
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		if (id == FavouritesQuery.QUERY_ID) {
			Uri baseUri = FavouritesQuery.CONTENT_URI;
			cursorLoader = new CursorLoader(getActivity(), baseUri, FavouritesQuery.PROJECTION, FavouritesQuery.SELECTION, null,
					FavouritesQuery.SORT_ORDER);
		} else {
			// Any other id gets a null loader.
			Log.e("FavouritesFragment - onCreateLoader - incorrect ID provided (" + id + ")");
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == FavouritesQuery.QUERY_ID) {
			mAdapter.swapCursor(data);
			// Recomputed for every new cursor because bindView places the headers from it.
			mFrequentPosition = getFrequentContactPosition(data);
			// Restores only when the saved position is above 0 and before the last row.
			if (lastKnownPosition > 0 && lastKnownPosition < data.getCount() - 1) {
				favouritesList.setSelectionFromTop(lastKnownPosition, 0);
			}
			
			// An empty result shows the placeholder text, any other the list.
			if (data.getCount() == 0) {
				noFavourite.setVisibility(View.VISIBLE);
				favouritesList.setVisibility(View.GONE);
			} else {
				noFavourite.setVisibility(View.GONE);
				favouritesList.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == FavouritesQuery.QUERY_ID) {
			// swapCursor does not close the old cursor; the loader owns it and closes it.
			mAdapter.swapCursor(null);
			noFavourite.setVisibility(View.GONE);
			favouritesList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts the starred rows at the top of the cursor.
	 *
	 * @param data the cursor containing the list of contacts
	 * @return the position of the first non-starred contact, or the number of rows
	 * if all contacts are starred (favourites)
	 */
	public int getFrequentContactPosition(Cursor data) {
		int result = 0;
		// Relies on SORT_ORDER putting starred rows first; counting stops at the first non-starred
		// row. Starred flags 1,1,0 give 2; three starred rows give 3; an empty cursor gives 0.
		data.moveToFirst();

		if (data.getCount() != 0) {// Directory is not empty
			while (data.getString(FavouritesQuery.STARRED).equalsIgnoreCase("1")) { // Skip all favourites rows
				result++;

				if (!data.moveToNext()) {// Moves the cursor to the next row
					break;
				}
			}
		}

		return result;
	}

	private class FavouritesAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public FavouritesAdapter(Context context) {
			// Starts with no cursor and flags 0, so the adapter never requeries; cursors come only
			// from the loader.
			super(context, null, 0);
			mInflater = LayoutInflater.from(context);
		}

		private class ViewHolder {
			TextView text1;
			TextView text2;
			TextView header;
			QuickContactBadge icon;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View rowView = mInflater.inflate(R.layout.favourites_list_item, viewGroup, false);

			ViewHolder holder = new ViewHolder();
			holder.text1 = (TextView) rowView.findViewById(android.R.id.text1);
			holder.text2 = (TextView) rowView.findViewById(android.R.id.text2);
			holder.header = (TextView) rowView.findViewById(R.id.favouritesList_separator);
			holder.icon = (QuickContactBadge) rowView.findViewById(android.R.id.icon);
			rowView.setTag(holder);

			return rowView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			String thumbnailUri = cursor.getString(FavouritesQuery.PHOTO_THUMBNAIL_DATA);
			String displayName = cursor.getString(FavouritesQuery.DISPLAY_NAME);
			int position = cursor.getPosition();
			// Saves the first visible row on every bind so that a reload can scroll back to it.
			lastKnownPosition = favouritesList.getFirstVisiblePosition();

			TextView header = (TextView) view.findViewById(R.id.favouritesList_separator);

			// With no starred rows, row 0 is also the first frequent row and gets only the
			// frequent header. With starred rows 0-1, row 0 shows favourites and row 2 shows
			// frequent.
			if (position == mFavouritesPosition && position != mFrequentPosition) {
				header.setText(R.string.favourites_separator);
				header.setVisibility(View.VISIBLE);
			} else if (position == mFrequentPosition) {
				header.setText(R.string.frequent_separator);
				header.setVisibility(View.VISIBLE);
			} else {
				header.setVisibility(View.GONE);
			}

			holder.text1.setText(displayName);
			Uri lookupUri = Contacts.getLookupUri(cursor.getLong(FavouritesQuery.ID), cursor.getString(FavouritesQuery.LOOKUP_KEY));
			holder.icon.assignContactUri(lookupUri);

			// Before API 11 this string holds the contact id, which loadContactPhotoThumbnail
			// turns into a photo Uri.
			mImageLoader.loadImage(thumbnailUri, holder.icon);

		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			return super.swapCursor(newCursor);
		}

		@Override
		public int getCount() {
			// Reports 0 rows until the first load delivers a cursor.
			return getCursor() == null ? 0 : super.getCount();
		}
	}

	/**
	 * The column index constants must match the order of PROJECTION.
	 */
	public interface FavouritesQuery {
		/**
		 * An identifier for the loader
		 */
		int QUERY_ID = 1;

		/**
		 * Base content URI for the contacts provider
		 */
		Uri CONTENT_URI = Contacts.CONTENT_URI;

		/**
		 * Filter URI of the contacts provider
		 */
		Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

		/**
		 * Selects starred contacts and non-starred contacts contacted at least once
		 */
		@SuppressLint("InlinedApi")
		String SELECTION = Contacts.STARRED + "='1'" + " OR " + "(" + Contacts.STARRED + "=" + "'0'" + " AND " + Contacts.TIMES_CONTACTED
				+ " >= 1)";

		/**
		 * In the ORDER BY, columns should always be grouped like so:
		 * <li>Favorite first (Favorite = 0 - not favorite, 1 - favorite) in DESC order
		 * <li>then frequent (times_contacted = 0 - rarely, higher - frequent) in DESC order
		 * <li>then alphabetical (display_name) in ASC order
		 */
		@SuppressLint("InlinedApi")
		String SORT_ORDER = Contacts.STARRED + " COLLATE NOCASE DESC " + ",times_contacted COLLATE NOCASE DESC " + ",display_name COLLATE NOCASE ASC";

		/**
		 * The column used by the contact Id
		 */
		int ID = 0;

		/**
		 * The column used by the display name, the primary form on API 11 and later.
		 */
		int DISPLAY_NAME = 1;

		/**
		 * The column used by the contact LookUp Key
		 */
		int LOOKUP_KEY = 2;

		/**
		 * The column used by the thumbnail URI
		 */
		int PHOTO_THUMBNAIL_DATA = 3;

		/**
		 * The column used to indicate that the contact is a favourite
		 */
		int STARRED = 4;

		/**
		 * The column used for frequent contacts
		 */
		int TIMES_CONTACTED = 5;

		/**
		 * The order here fixes the indices above. Before API 11, column 3 repeats _ID because no
		 * thumbnail URI column is used there.
		 */
		@SuppressLint("InlinedApi")
		static final String[] PROJECTION = {
				
				Contacts._ID, // 0
				Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30) ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME, // 1
				Contacts.LOOKUP_KEY, // 2
				Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30) ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID, // 3
				Contacts.STARRED, // 4
				Contacts.TIMES_CONTACTED
		};
	}

	/**
	 * Obtains the contact list preferred image size based on the text size the user set in the OS
	 *
	 * @return height in pixels
	 */
	private int getListPreferredItemHeight() {
		// Converts the theme dimension to pixels; e.g. a 48dp value at density 2.0 gives 96 px.
		final TypedValue typedValue = new TypedValue();

		// Resolve list item preferred height theme attribute into typedValue
		getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

		// Create a new DisplayMetrics object
		final DisplayMetrics metrics = new DisplayMetrics();

		// Populate the DisplayMetrics
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Return theme value based on DisplayMetrics
		return (int) typedValue.getDimension(metrics);
	}

	/**
	 * Finds the Contacts Provider's thumbnail photo for a person
	 *
	 * @param contactId the thumbnail URI on Android 3.0 or later, otherwise the contact id
	 *
	 * @return the decoded thumbnail, or null if none could be loaded
	 */
	private Bitmap loadContactPhotoThumbnail(String contactId, int imageSize) {
		// Ensures the Fragment is still added to an activity. As this method is called in a background thread, there are cases where the
		// activity was killed, but this code continues to run
		if (!isAdded() || getActivity() == null)
			return null;

		AssetFileDescriptor afd = null;

		// This "try" block catches an Exception if the thumbnail URI doesn't point to an existing file
		try {
			Uri thumbUri;

			// If Android 3.0 or later, converts the Uri passed as a string to a Uri object
			if (Version.sdkAboveOrEqual(Version.API11_HONEYCOMB_30)) {
				thumbUri = Uri.parse(contactId);
			} else {
				// For versions prior to Android 3.0, appends the string argument to the content Uri for contacts photos, and converts to a Uri object
				Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, contactId);
				thumbUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
			}

			// Opens the thumbnail through the Contacts Provider and decodes it; the finally block closes it
			afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			// A null descriptor falls through and returns null.
			if (afd != null) {
				return BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, null);
			}
		} catch (FileNotFoundException e) {
			// If the file pointed to by the thumbnail URI doesn't exist, or the file can't be opened in "read" mode, ContentResolver.openAssetFileDescriptor throws a FileNotFoundException.
			Log.d("Contact photo thumbnail not found for contact " + contactId + ": " + e.toString());
		} finally {
			// If an AssetFileDescriptor was returned, try to close it
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					// Closing a file descriptor might cause an IOException if the file is already closed.
				}
			}
		}

		return null;
	}
}
