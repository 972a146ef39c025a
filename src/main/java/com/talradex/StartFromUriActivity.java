/*
 * Handles a provisioning link. When the launching intent carries a URI, the user is asked to
 * confirm its server address and extension. On OK, provision copies the link's query parameters
 * into the default shared preferences and then opens LinphoneActivity. Without a URI, it opens
 * LinphoneActivity straight away. Cancel closes the activity without writing or launching
 * anything.
 */
package com.talradex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class StartFromUriActivity extends Activity {
	private SharedPreferences mPref;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    final Uri URIdata = getIntent().getData(); 
	    
	    if(URIdata == null) 
	    {
	    	provision(null);
	    	return;
	    }
	    // the link comes from outside the app: its server and account are written only once the user confirms them
	    new AlertDialog.Builder(this)
	    	.setMessage(getString(R.string.confirm_provisioning, URIdata.getQueryParameter("gan_ip"), URIdata.getQueryParameter("extension")))
	    	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			provision(URIdata);
	    		}
	    	})
	    	.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			finish();
	    		}
	    	})
	    	.setCancelable(false)
	    	.show();
	}
	
	private void provision(Uri URIdata) {
	    if(URIdata != null) 
	    {
	    	// mPref is set only on this path, which is the only one that calls the write helpers.
	    	mPref = PreferenceManager.getDefaultSharedPreferences(this); 
	    	// A parameter missing from the link reads as null, and putString with null removes
	    	// that key, so a link without hlr, for example, clears any stored hlr value.
	    	String extension = URIdata.getQueryParameter("extension"); 
	        String gan_ip = URIdata.getQueryParameter("gan_ip");
	        String hlr = URIdata.getQueryParameter("hlr");
	        String mobile = URIdata.getQueryParameter("mobile");
	        String digest_id = URIdata.getQueryParameter("user_id");
	        String invite_uid = URIdata.getQueryParameter("invite_uid");
	        String rsi_enabled = URIdata.getQueryParameter("remoteSignInEnabled");
	        try {
		        String imsi = URIdata.getQueryParameter("imsi_preference");
		        if (imsi!=null)
		        writePreference(R.string.pref_imsi_key,imsi);
	        } catch (NullPointerException e) {
	        	
	        }
	        // Records as the text "true" or "false" whether the link carried an extension.
	        if(extension == null)
	        {
	        	
	        	writePreference(R.string.pref_cookies_found,"false");
	        }
	        else
	        	writePreference(R.string.pref_cookies_found,"true");
	        
	        // Each helper call commits on its own, so the values are stored one after another
	        // rather than in one batch.
	        writePreference(R.string.pref_username_key,extension);
	        
	        	writePreference(R.string.pref_digestuser_key,digest_id);
	        	writePreference(R.string.pref_mobile_key,mobile);
	        	writePreference(R.string.pref_server_ip_key,gan_ip);
	        	writePreference(R.string.pref_hlr_key,hlr);
	        	writePreference(R.string.pref_invite_uid,invite_uid);
	        // Remote sign-in stays enabled unless the link sets remoteSignInEnabled to exactly
	        // "false"; a missing or any other value stores true.
	        if ("false".equals(rsi_enabled))
	        	writeBooleanPreference(R.bool.pref_rsi_enabled_key,false);
	        else
	        	writeBooleanPreference(R.bool.pref_rsi_enabled_key,true);
	    }
		
	    Intent intent = new Intent(this, LinphoneActivity.class);  
	    // CLEAR_TOP with SINGLE_TOP reuses a running LinphoneActivity and removes the activities
	    // above it instead of stacking a new copy; finish then takes this activity off the stack.
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	    startActivity(intent);  
	    finish();
	}
	
	private void writeBooleanPreference(int key, Boolean value) {
		mPref.edit().putBoolean(getString(key), value).commit();
	}
	
	private void writePreference(int key, String value) {
		mPref.edit().putString(getString(key), value).commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
