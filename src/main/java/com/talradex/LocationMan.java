/*
 * Tracks the device location through the network provider and keeps the latest fix in a static
 * field that every instance shares. The constructor registers the listener. The listener replaces
 * that fix on each update and when a provider is enabled, then asks LinphoneManager to store
 * location details if an instance exists. getCurrentLocation reads the last known network fix on
 * demand. checkLocationServicesStatus reports whether GPS or network is on, and prompts the user
 * to open settings when neither is.
 */
package com.talradex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

public class LocationMan {

	private LocationManager locationManager;
  
    private LocationListener locationListener = new LocationListener() {
  
        public void onLocationChanged(Location location) {
			// Each new fix replaces the stored one; the store call is skipped while no
			// LinphoneManager instance is available.
			mostRecentLocation = location;
			LinphoneManager linphoneManager = LinphoneManager
					.getInstanceNotDestroyedOrNull();
			if (linphoneManager != null)
				linphoneManager.storeLocationDetails();
        }

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

			// getLastKnownLocation may return null, which keeps the earlier location.
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null)
				mostRecentLocation = location;
			LinphoneManager linphoneManager = LinphoneManager
					.getInstanceNotDestroyedOrNull();
			if (linphoneManager != null)
				linphoneManager.storeLocationDetails();
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		
		}

    };

	public boolean checkLocationServicesStatus(final Context c) {

		// Check for Location Services on the GPS and Network before attempting to ascertain current location
		boolean gps_enabled = false;
		boolean network_enabled = false;

		try {
			// An exception from either provider check is swallowed and leaves its flag false, so
			// that provider counts as disabled.
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {}

		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}

		// The prompt appears only when both providers are off; its positive button opens the
		// system location settings screen.
		if(!gps_enabled && !network_enabled) {
			// notify user
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
			alertDialog.setMessage(c.getResources().getString(R.string.location_services_not_enabled));
			alertDialog.setPositiveButton(c.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					c.startActivity(myIntent);
				}
			});
			alertDialog.setNegativeButton(c.getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
			alertDialog.create();
			alertDialog.show();

		}
		// The dialog is not waited on, so this returns false at once when both are off, even if
		// the user then enables one.
		return (gps_enabled || network_enabled);

	}
  
	LocationMan(Context c) {

		// Updates come only from the network provider, throttled to 600000 ms (1000 * 60 * 10) and
		// 10000 metres by the constants below.
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

      /* 
       * Request updates at startup 
       */
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
        		MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
    }

    public Location getMostRecentLocation() {
    	return mostRecentLocation;
    }

	public void getCurrentLocation() {


		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A null last-known fix leaves the stored location and skips the store call.
		if (location != null){
			mostRecentLocation = location;
			LinphoneManager.getInstance().storeLocationDetails();
		}
	}

	/*
	 * Define the values for our location update parameters: minimum distance
	 * change for updates and min time between updates
	 */

	private static Location mostRecentLocation;

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10000; // 10 km
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 10; // 10 minutes

}
