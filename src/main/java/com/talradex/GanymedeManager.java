package com.talradex;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GanymedeManager {
	private static GanymedeManager instance;
	private static boolean isAttemptingToRegister = false;
    private static final AtomicInteger signInThreadCount = new AtomicInteger();
	private static boolean signinTimerRunning = false;
	/**
	 * Starts empty so that the first successful sign-in always counts as a changed config.
	 */
	private static byte[] lastConfigDigest = new byte[0];
	/**
	 * Written by signIn on sign-in threads and read by runnables on mHandler's thread.
	 */
	private static boolean configDigestChanged = true;
	private static CountDownTimer signinTimer = null;
	static final String JupiterURI = "jupiter.example";
    public static final String URIbase = "https://";
	private ArrayList<ServerDetail> ipHistoryArray = null;
    public PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Replaced in parseXMLstring whenever a response carries a non-empty COUNTRY.
     */
    public AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter("AU"); // can be replaced by later calls
    private Handler mHandler = new Handler();
    private Handler refreshHandler = new Handler();
    private String versionNumber = "";
    private SharedPreferences mPref = null;
    private static boolean discoveryInProgress = false;
    private Resources mR = null;
	/**
	 * 10 * 60 * 1000 = 600000 ms, so a forced sign-in happens every ten minutes.
	 */
	private static final int MILLISECONDS_BEFORE_SIGNIN_UPDATE = 10*60*1000;

	/* private, use getInstance() */
	private GanymedeManager() {
		 // The history list stays empty until loadServerHistory runs. A push before that saves
		 // only the in-memory entries over the stored ones.
		 ipHistoryArray = new ArrayList<ServerDetail>();
		 // Requires LinphoneManager to already have its preferences and context when the first
		 // getInstance() call is made.
		 this.mPref = LinphoneManager.getInstance().getPrefs();
		 this.mR = LinphoneManager.getInstance().getContext().getResources();
	} 

	 /** Returns singleton class instance */
    public static final synchronized GanymedeManager getInstance() {
       if (instance == null) {
          instance = new GanymedeManager();
       }
       return instance;
    }
    
	private String getString(int key) {
		return mR.getString(key);
	}
	
	 /**
	  * Expects an HLR to be stored. Equal HLR and VLR means the device is at its home location.
	  */
	 public Boolean isHomeRegistration() {
	        String homeLocation = mPref.getString(getString(R.string.pref_hlr_key), null);
	        String roamingLocation = mPref.getString(getString(R.string.pref_vlr_key), null);
	        return (homeLocation.equals(roamingLocation));
	    }

	 /**
	  * True only for a non-empty stored proxy; parseXMLstring writes "" when no proxy is given.
	  */
	 public Boolean isExternalRegistration() {
		    boolean res = false;
		 	String sip_proxy = mPref .getString(getString(R.string.pref_proxy_key), null);
		 	if (sip_proxy != null) {
		 		res = (sip_proxy.length() > 0);
		 	}
		 	return res;
	 	}
	
	/**
	 * Returns the HTTP status, or 0 when no server is configured, the request throws, or a 200
	 * body does not parse. Only the remote variant sends the Accept and token headers.
	 */
	private int signUp(boolean remote,String mac,String imsi, String digestid) {
		int responseCode = 0;
		
 		String extension = mPref.getString(getString(R.string.pref_username_key),null);
 		String mobile = mPref.getString(getString(R.string.pref_mobile_key),null);
 		
 		// Read before the remote check; for a remote sign-up it is replaced by the fixed remote
 		// host.
 		String ip = getPrimaryServer();
		String hlr = mPref.getString(getString(R.string.pref_hlr_key),null);
		final String API_Path ;

        if (remote) {
			ip = JupiterURI;
			API_Path = "/api/devices/sign_up.xml";
		} else {
			API_Path = "/devices/new.xml";
		}

        String base = URIbase + ip;
		
		if (mobile != null) {mobile = LinphoneUtils.urlEncode(mobile);}
		if (extension != null) {extension = LinphoneUtils.urlEncode(extension);}
		if (digestid != null ) {digestid = LinphoneUtils.urlEncode(digestid);}

		String query = API_Path + "?" +
				"mac=" + mac + 
				"&userID=" + extension +
				"&imsi=" + imsi +
				"&mobile=" + mobile +
				"&digestID=" + digestid +
				"&hlr=" + hlr +
				"&device_type=" + "android";
		// Spaces are removed from the whole query, including values that were not url-encoded,
		// such as hlr.
		query = query.replaceAll(" ", ""); 		// strip spaces from the query
        RestClient restClient = new RestClient(base, query);

		// base is built even for an empty ip. The request only runs when ip is non-empty,
		// otherwise 0 is returned.
		if (ip != null && ip.length() != 0) {
			try {
				//Add token and content type to header
				if (remote) {
					restClient.AddHeader("Accept", "application/voice-continuity.ganymede.v1");
					String headerToken = "Token token=" + hlr;
					restClient.AddHeader("Authorization", headerToken);
				}

				//Execute GET
				restClient.Execute(RequestMethod.GET);
				Log.d("Http: posted");
				String response = restClient.getResponse();
				responseCode = restClient.getResponseCode();
				// the response body carries the device tokens, so it is not logged
				Log.d("signUp Server response received");

				// A 200 whose body does not parse is reported as 0, so callers treat it the same
				// as no response.
				if (responseCode == 200) {
					if (!parseXMLstring(response)) {
						responseCode = 0; //Mark as failed 
					} 
					else {
						if (!remote) {
							// Only local servers go into the history. The remote host is never
							// recorded.
							pushToServerHistory(ip);
						}
					}
				} else if (responseCode == 400) {
					Log.d("signUpSignIn - responseCode == 400 - parameters are missing");
				} else if (responseCode == 500){
					Log.d("signUpSignIn - responseCode == 500");
				} else {
						Log.d("signUpSignIn - responseCode == " + responseCode);
				}
			} catch (Exception e) {
				Log.e(e, "Http", "C: Error");
				e.printStackTrace();
			}
		} else {
			Log.i("Server Ip is not configured");
		}
		return responseCode;
	}

	/**
	 * Remote sign-in puts tmsi in the query and uses hlr as the token; local sign-in puts hlr in
	 * the query and uses tmsi as the token. Returns the HTTP status, or 0 on any failure, as in
	 * signUp.
	 */
	private int signIn(boolean remote) {
		int responseCode = 0;

 		String tmsi = mPref.getString(getString(R.string.pref_tmsi_key), null);
 		String ip = getPrimaryServer();
		String hlr = mPref.getString(getString(R.string.pref_hlr_key),	null);
		final String API_Path;
		String query;

        if (remote) {
			ip = JupiterURI;
			API_Path = "/api/devices/sign_in.xml";
			query = API_Path + "?" +
					"tmsi="   + tmsi +
					"&hlr="   + hlr +
					"&version=" + versionNumber +
					"&device_type=" + "android" ;
        } else {
			API_Path = "/api/devices.xml";
			query = API_Path + "?" +
					"hlr="   + hlr +
					"&version=" + versionNumber +
					"&device_type=" + "android" ;
        }

		String base = URIbase + ip;

		RestClient restClient = new RestClient(base, query);

        if (ip != null && ip.length() != 0) {
			try {
				//Add token and content type to header
				restClient.AddHeader("Accept", "application/voice-continuity.ganymede.v1");
				String headerToken = "";
				
				if (remote) {
					headerToken = "Token token=" + hlr;
				} else {
					headerToken = "Token token=" + tmsi;
				}

				restClient.AddHeader("Authorization", headerToken);
				// the query carries the device token, so only the path is logged
				Log.i("signIn Server REQ:\n" + base + API_Path);
				
				//Execute GET
				restClient.Execute(RequestMethod.GET);
				Log.d("Http: posted");
				String response = restClient.getResponse();
				responseCode = restClient.getResponseCode();
				// the response body carries the device tokens, so it is not logged
				Log.i("signIn Server RES received");
				
				if (responseCode == 200) {
					//Check if the http string has changed since the last one
					MessageDigest md = MessageDigest.getInstance("MD5");
					byte[] bytesOfMessage = response.getBytes("UTF-8");
					byte[] bytesOfDigest = md.digest(bytesOfMessage);
					configDigestChanged = !Arrays.equals(lastConfigDigest, bytesOfDigest);
					// The digest is stored before parsing, so a body that fails to parse still
					// becomes the reference for the next comparison.
					lastConfigDigest = bytesOfDigest;
					
					if (!parseXMLstring(response)) {
						responseCode = 0; //Mark as failed 
					}  // after signIn push the server ip to the history array
					else {
						if (!remote) {
							pushToServerHistory(ip);
						}
					}
				} else if (responseCode == 400) {
					Log.d("signUpSignIn - responseCode == 400 - parameters are missing");
				} else if (responseCode == 500){
					Log.d("signUpSignIn - responseCode == 500");
				} else {
						Log.d("signUpSignIn - responseCode == " + responseCode);
				}
			} 
			catch (Exception e) {
				Log.e(e, "Http", "C: Error");
				e.printStackTrace();
			}
		} else {
			Log.i("Server Ip is not configured");
		}
		
		return responseCode;
	}

	/**
	 * Signs up only when no tmsi is stored, then signs in. Returns the last response code, which
	 * is 0 when sign-up fails twice.
	 */
	private int signUpSignIn(boolean remote) {
 		String tmsi;
		int responseCode = 0;
		Boolean signedup = true;
		
		//If device is NOT signed up then sign up then sign in 
 		tmsi = mPref.getString(getString(R.string.pref_tmsi_key), null);
		if (tmsi == null || tmsi.length() == 0) {  //The registration has never been done
			signedup = false;
	 		String imsi = mPref.getString(getString(R.string.pref_imsi_key),null);
	 		
	 		// The generated value is saved at once, so a retried or later sign-up sends the same
	 		// imsi and mac.
	 		if (imsi == null || imsi.length() == 0) {  // Generate a Unique Id to be used for imsi and tmsi
	 			UUID uuid = UUID.randomUUID();
	 			imsi = uuid.toString();
	 			writePreference(R.string.pref_imsi_key, imsi);
	 		}

	 		// The last 12 characters of the stored imsi are sent as mac. For a UUID string of 36
	 		// characters in groups 8-4-4-4-12, that is the final 12-digit hex group. The stored
	 		// imsi must be at least 12 characters long.
	 		String macAddress = imsi.substring(imsi.length() - 12);
	 		String digestid = mPref.getString(getString(R.string.pref_digestuser_key), null);
	 		
	 		responseCode = signUp(remote,macAddress,imsi, digestid);
			if (responseCode == 200) {
				signedup = true;
	            // Payloads are initialised only after a sign-up that returns 200.
	            LinphoneManager.getInstance().initializePayloads(); // Remember the preferred system codecs
			} 
			else {
				try {
			         // This blocks the calling thread for 20 s, so signUpSignIn must not run on a
			         // thread that handles UI. An interrupt only skips the rest of the wait; the
			         // retry still runs.
			         Thread.sleep(20*1000); // sleep for 20 seconds, then retry once
			    } catch(InterruptedException e) {
			         e.printStackTrace();
			    }
				// Only one retry is made. If it fails, signedup stays false and signIn is skipped.
				responseCode = signUp(remote,macAddress,imsi, digestid);
				if (responseCode == 200) {
					signedup = true;
		            LinphoneManager.getInstance().initializePayloads(); // Remember the preferred system codecs
				}
	 		}
		}
		
		// If currently signed up then update parameters from server
		if (signedup) {
			// Set to true before signIn, which only overwrites it on a 200. A response of 0 while
			// registered therefore still leads to reconfiguration in the posted runnable.
			configDigestChanged = true;
			responseCode = signIn(remote);
	        if (responseCode == 200 ||
	        		(responseCode == 0 && LinphoneManager.isRegistered())) { // no response while registered is treated like 200
	        		// mHandler was created with no Looper argument, so it is bound to the thread
	        		// that first built this manager. initFromConf runs there and not on the
	        		// sign-in thread.
	        		mHandler.post(new Runnable() {
	        			public void run() {
	        		        // configDigestChanged is static and is read when the runnable runs,
	        		        // not when it was posted, so a sign-in that finishes in between
	        		        // decides the outcome.
	        		        if (!configDigestChanged && LinphoneManager.isRegistered()){
	        		        	Log.d("skipping reconfiguration because config was not changed");
	        		        } else {
		        				Log.d("reinitialising client because config response changed or client is not registered");
		        	        	initFromConf();
	        		        }
	            		}
	            	});
	        } 
        }

		return responseCode;
	}

    private void writePreference (int key,String value) {
    	// commit() writes synchronously, so each call blocks until the value is stored.
    	mPref.edit().putString(getString(key), value).commit();
    }

    private void writePreference (String key,String value) {
    	mPref.edit().putString(key, value).commit();
    }

    private void writeBooleanPreference (int key, Boolean value) {
    	mPref.edit().putBoolean(getString(key), value).commit();
    }
    
	// Return the FQDN of the the server we are connected to.
	private String getConnectedServer() {
        String ip;
        
        if (isExternalRegistration()) {
        	ip = mPref.getString(getString(R.string.pref_domain_key), "");
        } else {
        	ip = mPref.getString(getString(R.string.pref_server_ip_key), "");
        }
        
		return ip;
	}

	private String getPrimaryServer() {
		return mPref.getString(getString(R.string.pref_server_ip_key), "");
	}

	private void setPrimaryServer(String ip) {
		writePreference(R.string.pref_server_ip_key, ip);
	}
    
	
	// Connect to the server held by pref_server_ip_key
	private int connectToPrimaryServer() {
		String serverIp = "";
		int responseCode = 0;

        serverIp = getPrimaryServer();

        // record that we are trying to find a server
        Log.d("START connectToPrimaryServer");
		if (serverIp != null && serverIp.length() != 0) {
            responseCode = signUpSignIn(false); // signin to local server
		}
		
		return responseCode;
	}
	
	// ping a server to see if its alive false=not alive true=alive
	// timeOut in ms format
	private Boolean doPing(String ip, int timeOut) {
		InetAddress in = null;
		Boolean pingResult = false;

		try {
			in = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			if (in != null && in.isReachable(timeOut)) {
				pingResult = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return pingResult;
	}

	/**
	 * Keeps the newest 50 entries, dropping from index 0. Keys beyond the saved size remain stored
	 * but are ignored, because loading reads only ipHistory_size entries.
	 */
	private void saveServerHistory() {
		// trim the list to maxSize
		 while (ipHistoryArray.size() > 50) {
			 ipHistoryArray.remove(0);
		 }
	    	 
    	writePreference("ipHistory_size", Integer.toString(ipHistoryArray.size()));
    	 
    	for (int i = 0; i < ipHistoryArray.size(); i++) {
	    	    writePreference("ipHistory_" + i, ipHistoryArray.get(i).ip);
	    }
	}

	// A server has been connected with,
	// move its ip to the end of the history array
	private void pushToServerHistory(String theIp) {
		// create a new ServerDetail object so we can add it to the array
		ServerDetail theServer = new ServerDetail();
		theServer.ip = theIp;
		// check if this server is already in the list
		if (ipHistoryArray.contains(theServer)) {
			// ok we know its here already so get the index number
			int theIndex = ipHistoryArray.indexOf(theServer);
			if (theIndex < ipHistoryArray.size() - 1) {              //should be -1 as array starts at 0
				// we found a match and the index is not at the end of the array
				// remove the item at the current index
				ipHistoryArray.remove(theIndex);
				// then add the item back in to the end of the array
				ipHistoryArray.add(theServer);
				saveServerHistory();
			}
		} else {
			// just add the new detail to the end of the array as this is the latest one
			ipHistoryArray.add(theServer);
			saveServerHistory();
		}
	}

	// load the ip history into the array
	private void loadServerHistory() {
		String sizeStr = mPref.getString("ipHistory_size", null);
 		int size = 0;

 		if (sizeStr != null && sizeStr.length()>0) {

			size = Integer.parseInt(sizeStr);
 		}

 		ipHistoryArray.clear();

		for (int i = 0; i < size; i++) {
			ServerDetail theServer = new ServerDetail();
			theServer.ip = mPref.getString("ipHistory_" + i, null);
			ipHistoryArray.add(i, theServer);
		}
	}

	// Connect to previous servers until one connects
	private int connectToPreviousServers() {
		int responseCode = 0;
		boolean foundServer = false;
		String currentPrimaryServer;

		// connectToPrimaryServer reads the primary server from preferences, so each candidate is
		// written there before connecting.
		currentPrimaryServer = getPrimaryServer(); // remember so it can be restored if nothing is found
        
        // record that we are trying to find a server
        Log.d("START connectToPreviousServers");

		//Load the saved history for this app
		loadServerHistory();

		// get the total server history entries
		int historyArraylimit;

		historyArraylimit = ipHistoryArray.size() - 1;   //this should be -1 the size of the array
		if (historyArraylimit >= 0) {

			// try each server, newest first, until one signs in
			for (int i = historyArraylimit; i >= 0; i--) {
				String currentIp = ipHistoryArray.get(i).ip;

				// Once a server returns 200, the remaining entries are skipped. The returned code
				// is from the last attempt made.
				if (!foundServer && currentIp != null && currentIp.length() != 0 && doPing(currentIp, 200)) {
					setPrimaryServer(currentIp);
					responseCode = connectToPrimaryServer();
					if (responseCode == 200) {
						foundServer = true;
					}
				}
			}

			if (!foundServer) {
				setPrimaryServer(currentPrimaryServer); // grab back the original primary server
			}
		}
		
		return responseCode;
	}


	// starts discovering local servers for ones with voice continuity
	private boolean startServerDiscovery() {
		boolean ServerFound = false;
		LinphoneManager lm = LinphoneManager.getInstanceNotDestroyedOrNull();

		if (lm != null) {
			LinphoneManager.Connectivity theConnection = lm.IsConnected();
			if (theConnection.connected && theConnection.connectionType.equalsIgnoreCase("WIFI") && !discoveryInProgress) {

				// Do server discovery to find a new server
				ServerDiscovery discovery = new ServerDiscovery();
				// Set before scanning so that sign-in attempts started meanwhile are skipped.
				discoveryInProgress = true;
				discovery.ScanForServer(LinphoneManager.getInstance().getContext());
		    	
				// wait 50ms at a time for the scanning to finish.
		    	do {
		        	 try {
		                 Thread.sleep(50);
		        	 } 
		        	 catch (InterruptedException e) {
		                 e.printStackTrace();
		        	}
		    	} while (discovery.GetDiscoveryState() != "inactive"); // keep polling until the server discovery finishes
		    	
				if (discovery.GetServerIP().length() > 0) { //leave the primary server unchanged if nothing was found
					setPrimaryServer(discovery.GetServerIP());
					ServerFound = true;
				}

				discoveryInProgress = false;
			}
		}

		return ServerFound;
	}

	/**
	 * Returns true only when the body has exactly one hash element and no exception occurs.
	 * Preferences written before an exception stay written. Most missing elements keep the
	 * previously stored value, but proxy, outbound flag, STUN server, remote flag and secure
	 * transport are reset on every successful parse.
	 */
	private boolean parseXMLstring (String str) {
		boolean retVal = false;
        
        try {
			String vlr = null;
			// a response without HLR-ID keeps the stored home location
			String hlr = mPref.getString(getString(R.string.pref_hlr_key), "");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations so no external entities are resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(str));
	        
	        Document doc = db.parse(is); 
			// getElementsByTagName matches at any depth, so the lookups on the hash element can
			// also find elements nested inside secure; item(0) is always the first match in
			// document order.
			NodeList nodes = doc.getElementsByTagName("hash");
			
			// exactly one hash node is expected
			if (nodes.getLength() == 1) {
				Element element = (Element)nodes.item(0);
				
				NodeList lowerElement = element.getElementsByTagName("PBX-IP");
				Element line = null;
                String sip_proxy = null;
                String stun_server;
                Boolean bOutboundProxy;
                
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String ip = line.getTextContent();
					
					if (ip != null && ip.length() != 0) {
						//Save domain 
					    writePreference(R.string.pref_domain_key, ip );
					} 
				}
				
				lowerElement = element.getElementsByTagName("SIP-port");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String sipPort = line.getTextContent();
					
					// An empty SIP-port falls back to the standard SIP port 5060.
					if (sipPort == null || sipPort.length() == 0) {
						sipPort = "5060";
					}
					
					//Save SIP port 
				    writePreference(R.string.pref_sip_port_key, sipPort );
				} 
                
				// sip-proxy
				lowerElement = element.getElementsByTagName("sip-proxy");
                // The outbound flag stays false unless a non-empty proxy is found, so an empty or
                // absent sip-proxy clears both the proxy and the flag.
                bOutboundProxy = false;
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);

					if (line != null) {
                        sip_proxy = line.getTextContent();
                    }

					if (sip_proxy != null && sip_proxy.length() != 0) {
                        //save SIP proxy
						writePreference(R.string.pref_proxy_key, sip_proxy);
                        bOutboundProxy = true;
                    } else {
                        writePreference(R.string.pref_proxy_key, "");
                    }
                } else {
                    writePreference(R.string.pref_proxy_key, "");
                }
                writeBooleanPreference(R.bool.pref_outbound_sip_proxy_key, bOutboundProxy);

                // STUN server
                lowerElement = element.getElementsByTagName("stun-server");
                if (lowerElement.getLength() > 0) {
                    line = (Element) lowerElement.item(0);
                    stun_server = line.getTextContent();

                    if (stun_server != null && stun_server.length() != 0) {
                        // save STUN server
						writePreference(R.string.pref_stun_server_key, stun_server);
                    } else {
                        writePreference(R.string.pref_stun_server_key, "");
                    }
                } else {
                    writePreference(R.string.pref_stun_server_key, "");
                }

				// the account password, from the app's settings
				writePreference(R.string.pref_passwd_key, getString(R.string.pref_passwd_default));
				
				// user-id
				lowerElement = element.getElementsByTagName("user-id");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String user = line.getTextContent();
					
					if (user != null && user.length() != 0) {
						//Save the username 
					    writePreference(R.string.pref_username_key, user );
					}
				}
				
				// digest-id
				lowerElement = element.getElementsByTagName("digest-id");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String digestid = line.getTextContent();
					
					if (digestid != null && digestid.length() != 0) {
						//Save the digest id 
					    writePreference(R.string.pref_digestuser_key, digestid);
					}
				}

				// HLR-ID
				lowerElement = element.getElementsByTagName("HLR-ID");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					hlr = line.getTextContent();
					
					if (hlr != null && hlr.length() != 0) {
						//Save the HLR ID 
					    writePreference(R.string.pref_hlr_key, hlr );
					}
				}

				// VLR-ID
				lowerElement = element.getElementsByTagName("VLR-ID");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					vlr = line.getTextContent();
					
					if (vlr != null && vlr.length() != 0) {
						//Save the VLR ID 
					    writePreference(R.string.pref_vlr_key, vlr );
					}
				}
				
				// TMSI
				lowerElement = element.getElementsByTagName("TMSI");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String TMSI = line.getTextContent();
					
					if (TMSI != null && TMSI.length() != 0) {
						//Save the TMSI 
					    writePreference(R.string.pref_tmsi_key, TMSI );
					}
				}
				
				// COUNTRY
				lowerElement = element.getElementsByTagName("COUNTRY");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String country = line.getTextContent();
					
					if (country != null && country.length() != 0) {
						//Save the country 
						if (hlr.equals(vlr)) {
							writePreference(R.string.pref_hlr_location_key, country );
						}
						writePreference(R.string.pref_vlr_location_key, country );
						//Update the phone formatter
	                    formatter = phoneUtil.getAsYouTypeFormatter(country);
					}
				}
				
				// extension-length
				lowerElement = element.getElementsByTagName("extension-length");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String extension_length = line.getTextContent();
					
					// Extension length and indial prefix are stored only when this response has
					// equal HLR-ID and VLR-ID.
					if (hlr.equals(vlr)) {
						if (extension_length != null && extension_length.length() != 0) {
							//Save the extension length 
						    writePreference(R.string.pref_extension_length_key, extension_length );
						}
					}
				} 
				
				// indial prefix
				lowerElement = element.getElementsByTagName("indial-prefix");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String indial_prefix = line.getTextContent();
					
					if (hlr.equals(vlr)) {
						if (indial_prefix != null && indial_prefix.length() != 0) {
							//Save indial prefix 
				            writePreference(R.string.pref_indial_prefix_key, indial_prefix );
						}
					}
				} 
				
				// location
				lowerElement = element.getElementsByTagName("location");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String location = line.getTextContent();

					if (location != null && location.length() != 0) {
						//Save location
					    writePreference(R.string.pref_location_key, location );
					}
				} 

				// remote signin enabled
				boolean rsi_enabled_bool = true;
				lowerElement = element.getElementsByTagName("remote");
				if (lowerElement.getLength() > 0) {
					line = (Element) lowerElement.item(0);
					String rsi_enabled = line.getTextContent();

					if (rsi_enabled != null && rsi_enabled.length() != 0) {
						// save remote rsi_enabled
						if (rsi_enabled.equals("false")) { rsi_enabled_bool = false; }
					}
				}

                // save rsi_enabled preference
                writeBooleanPreference(R.bool.pref_rsi_enabled_key, rsi_enabled_bool);

                // look for <secure><transport>settings

                // set to empty string, not sure if default properties exist...
                writePreference(R.string.pref_secure_transport_key, ""); // transport = tls/empty

                NodeList secureElement = element.getElementsByTagName("secure");
                if (secureElement.getLength() > 0) {
                    Element lineParent = (Element) secureElement.item(0);
                    NodeList dupeElement = null;

                    // <transport>
                    dupeElement = lineParent.getElementsByTagName("transport");
                    if (dupeElement.getLength() > 0) {
                        line = (Element) dupeElement.item(0);
                        if (line != null) {
                            String transport = line.getTextContent();

                            if (transport != null && transport.length() > 0) {
                                if (transport.equals("tls")) { // a null or empty transport is non-secure
                                    // The stored value is this key name, not the transport name
                                    // itself.
                                    writePreference(R.string.pref_secure_transport_key, "pref_transport_tls_key");
                                }
                            }
                        }
                    }

                    //dupe effort for <SIP-port>
                    dupeElement = lineParent.getElementsByTagName("SIP-port");
                    if (dupeElement.getLength() > 0) {
                        line = (Element) dupeElement.item(0);
                        if (line != null) {
                            String sipPort = line.getTextContent();

                            if (sipPort != null && sipPort.length()>0) {
                                //Save SIP port
                                writePreference(R.string.pref_sip_port_key, sipPort);
                            }
                        }
                    }

                    //dupe effort for <sip-proxy>
                    dupeElement = lineParent.getElementsByTagName("sip-proxy");
                    if (dupeElement.getLength() > 0) {
                        line = (Element) dupeElement.item(0);
                        if (line != null) {
                            String outboundProxy = line.getTextContent();

                            if (outboundProxy != null && outboundProxy.length() > 0) {
                                //Save SIP proxy
                                writePreference(R.string.pref_proxy_key, outboundProxy);
                                // A proxy inside secure also switches the outbound flag back on
                                // after it was written as false above.
                                writeBooleanPreference(R.bool.pref_outbound_sip_proxy_key, true);
                            }
                        }
                    }

                    //dupe effort for <location>
                    dupeElement = lineParent.getElementsByTagName("location");
                    if (dupeElement.getLength() > 0) {
                        line = (Element) dupeElement.item(0);
                        if (line != null) {
                            String location = line.getTextContent();

                            if (location != null && location.length() != 0) {
                                //Save location
                                writePreference(R.string.pref_location_key, location);
                            }
                        }
                    }

                }


				retVal = true;
			}
		} catch (Exception e){
			e.printStackTrace();
		}

		return retVal;
	}
	
	/**
	 * Does nothing when the manager is destroyed. Config errors are shown in a dialog; other
	 * LinphoneExceptions are only logged.
	 */
	private void initFromConf () {
		try {
			LinphoneManager lm = LinphoneManager.getInstanceNotDestroyedOrNull();
			if (lm != null) {
				lm.initFromConf();
			}
		} catch (LinphoneException e) {
			if (!(e instanceof LinphoneManager.LinphoneConfigException)) {
							Log.e(e , "Cannot update config");
						} else {
							LinphoneActivity.instance().showPreferenceErrorDialog(e.getMessage());
						}
		}							
	}

    /**
     * False when the core is gone or there is no default proxy config.
     */
    public Boolean isRegistered() {
        boolean AccountConnected = false;

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();
            if (lpc != null) {
                AccountConnected = lpc.isRegistered();
            }
        }

        return AccountConnected;
    }

    // launch a thread to try to connect to a server and reconfigure - if already not attempting
	public void connectAndReconfigure(Boolean force){
        doConnectAndReconfigure(force);
    }

    // try to connect to a server and reconfigure - if already not attempting
	public void doConnectAndReconfigure(Boolean force){
        Log.d("START connectAndReconfigure");

        // if 2 sign-in threads are already in progress then drop the request
        if (signInThreadCount.get() < 2) {
            signInThreadCount.incrementAndGet(); // keep track of how many sign-in attempts are in progress

			// A Handler with no Looper argument binds to the calling thread, so
			// doConnectAndReconfigure must be called from a thread that has a Looper. The result
			// message is logged on that thread.
			final Handler myHandler = new Handler (){
				@Override
				public void handleMessage(Message msg) {
					Log.d("connectAndReconfigure - "+msg.obj);
				}
			};

			// Create runnable for posting
			Thread theSignInThread = new Thread(new Runnable() {
				public void run() {
					synchronized (GanymedeManager.this) {
                        // One sign-in at a time: a second thread waits here until the first has ended
                        // and then checks again whether a sign-in is still needed
						Looper.prepare();

						Message msg = myHandler.obtainMessage();
						msg.obj = "bypassed";
                        String extension = mPref.getString(getString(R.string.pref_username_key),null);

                        if (LinphoneManager.getInstanceNotDestroyedOrNull() != null) {
							LinphoneManager.Connectivity theConnection = LinphoneManager.getInstance().IsConnected();

							// are we connected?
							if (!theConnection.connected) {
								msg.obj = "failed - no connection";
							}

							// A sign-in is attempted only when an extension is stored, no other
							// attempt or discovery is running and there is a connection. It also
							// needs to be forced, or the device unregistered, or no refresh timer
							// running. Timer-driven calls pass force = true.
							if (extension != null &&
									!isAttemptingToRegister &&
									!discoveryInProgress &&
									theConnection.connected &&
									(
											force ||
													!isRegistered() || !signinTimerRunning
									)) {

								// disable the sign in timer
								if (signinTimerRunning) {
									if (signinTimer != null) {
										signinTimer.cancel();
										signinTimer = null;
										Log.i("signin timer cancelled");
									}
									signinTimerRunning = false;
								}

								isAttemptingToRegister = true;
								msg.obj = "ok";

								// on WIFI with a reachable primary server try connecting to it first
								if (theConnection.connectionType.equalsIgnoreCase("WIFI") && doPing(getPrimaryServer(), 200)) {

									if (connectToPrimaryServer() != 200) {

										// was not able to signin to primary - try remote sign in
										if (remoteSignIn() != 200) {

											// was not able to signin to primary or remotely - try previous servers
											if (connectToPreviousServers() != 200) {

												// at this point all has failed. Re-run server discovery
												if (startServerDiscovery()) {

													if (connectToPrimaryServer() != 200) {
														msg.obj = "failed to connect to discovered server";
													}
												} else {
													msg.obj = "failed to discover server";
												}
											}
										}
									}
								} else if (!theConnection.connectionType.equalsIgnoreCase("NONE")) {
									// if the primary did not respond on WIFI and there is some
									// connection at all then try remote sign in
									if (remoteSignIn() != 200) {
										msg.obj = "failed to connect to remote server";
									}
								} else {
									msg.obj = "invalid connectionType = " + theConnection.connectionType;
								}

								// finished signing in - clear flag and continue
								isAttemptingToRegister = false;

								// restart the sign in timer
								Log.i("signin timer created");

								// CountDownTimer delivers its callbacks through the looper of the
								// thread that creates it. It is therefore built inside a runnable
								// posted to refreshHandler, not on this short-lived sign-in
								// thread.
								refreshHandler.post(new Runnable() {
									public void run() {
										signinTimerRunning = true;
										// This restarts after every attempt, whatever the outcome.
										// Ten minutes later onFinish forces a new attempt, so a
										// failing server is retried on the same schedule. The
										// 10000 ms tick interval has no effect because onTick is
										// empty.
										signinTimer = new CountDownTimer(MILLISECONDS_BEFORE_SIGNIN_UPDATE, 10000) {

											public void onTick(long millisUntilFinished) {
											}

											public void onFinish() {
												signinTimerRunning = false;
												Log.i("signin timer finished");
												connectAndReconfigure(true);
											}
										}.start();
									}
								});
							}
						}
                        else {
                            msg.obj = "LinphoneManager not instantiated";
                        }

						myHandler.sendMessage(msg);
					} // synchonized

                    // Decremented only after the result message is sent, so the count covers the
                    // whole attempt.
                    signInThreadCount.decrementAndGet();
				}
			});
			
			// Start the thread
			theSignInThread.start();	
		}
        if (signInThreadCount.get() < 0 || signInThreadCount.get() > 2) {
            Log.d("signInThreadCount error");

        } // if
	}
	
	
    /**
     * When remote sign-in is disabled by the server, this returns 0, which callers treat as a
     * failed attempt.
     */
    private int remoteSignIn() {
        int responseCode = 0;
        boolean remoteSignInEnabled;

        remoteSignInEnabled = mPref.getBoolean(mR.getString(R.bool.pref_rsi_enabled_key), true);

        if (remoteSignInEnabled) {
            responseCode = signUpSignIn(true);
        }

        return responseCode;
    } 

	// sign out from the server
	private boolean signOut(String ip, String tmsi) {
		boolean retVal = false;

		final String API_Path = "/api/devices/sign_out";
		final String base = URIbase + ip;
		RestClient restClient = new RestClient(base, API_Path);

        if (ip != null && ip.length() != 0) {
			try {
				//Add token to header
				String headerToken = "Token token=" + tmsi;
				restClient.AddHeader("Authorization", headerToken);
				Log.i("signOut Server REQ:\n" + base + API_Path);

				//Execute a delete request
				restClient.Execute(RequestMethod.DELETE);
				String response = restClient.getResponse();
				Log.i("signOut Server RES:\n" + response);

				// if the timer is running then turn it off
				if (signinTimerRunning) {
					signinTimer.cancel();
					signinTimerRunning = false;
				}

			} catch (Exception e) {
				Log.e(e, "Http", "C: Error");
				e.printStackTrace();
			}
		} else {
			Log.i("Server Ip is not configured");
		}

		return retVal;
	}

	/**
	 * Runs on its own thread because the request blocks. The target is the connected server, which
	 * is the domain for external registrations.
	 */
	public void sendServerSignOut() {
		// Create runnable for posting
		Thread theSendSignOutThread = new Thread(new Runnable() {
			public void run() {
				String tmsi = mPref.getString(getString(R.string.pref_tmsi_key),null);
				String ip = getConnectedServer();

				signOut(ip,tmsi);
			}
		});
		
		// Start the thread
		theSendSignOutThread.start();	
	}

	/**
	 * Each message is posted on a new thread, fire and forget. Nothing is sent when the manager is
	 * gone, there is no connection or no server is stored.
	 */
	public void logMsg(final String msg, final String level) {
		 // Create runnable for posting
	     Thread sendLogMsg = new Thread(new Runnable() {
	           public void run() {
		        	String serverIp = getConnectedServer();
		     		String tmsi = mPref.getString(getString(R.string.pref_tmsi_key),null);
		    		final String API_Path = "/api/log_message";
		    		LinphoneManager lm = LinphoneManager.getInstanceNotDestroyedOrNull();

		    		if (lm != null) {
		    			LinphoneManager.Connectivity theConnection = lm.IsConnected();
				 		
			   			 // we probably have a valid internet connection so lets try and contact the server.
			    		if (theConnection.connected) {
			    	    	final String base = URIbase + serverIp;
			    			
			    			RestClient restClient = new RestClient(base, API_Path);
			    	 		
			    			restClient.AddParam("message", msg);
			    			restClient.AddParam("level", level);
			    			
			                if (serverIp != null && serverIp.length() != 0) {
			                	try {
			                		//Add token and content type to header
			                		restClient.AddHeader("Accept", "application/voice-continuity.ganymede.v1");
									String headerToken = "Token token="+tmsi;
									restClient.AddHeader("Authorization", headerToken);
									
									Log.i("logMsg:",base+API_Path);
									
									//Execute POST
									restClient.Execute(RequestMethod.POST);
									Log.d("Http: logMsg posted");
									int responseCode = restClient.getResponseCode();
									
									if (responseCode == 200) {
										Log.i("logMsg - responseCode == 200");
									} else if (responseCode == 400) {
										Log.d("logMsg - responseCode == 400 - parameters are missing");
									} else if (responseCode == 500){
										Log.d("logMsg - responseCode == 500 - parameters are missing");
									} else {
											Log.d("logMsg - responseCode == " + responseCode);
									}
	 
			                	} catch (Exception e) {
			                		Log.e(e, "Http", "C: Error");
			                		e.printStackTrace();
			                	}
			                } else {
			                	Log.i("Server Ip is not configured");
			                }
			    		} // if conected to the internet
		    		} // if lm != null
	        	}
		});
	    
	    // Start the thread
	    sendLogMsg.start();	
	}
	

	public void logSipState(final boolean state) {
		 // Create runnable for posting
	     Thread sendLogMsg = new Thread(new Runnable() {
	           public void run() {
		        	String serverIp = getConnectedServer();
		     		String tmsi = mPref.getString(getString(R.string.pref_tmsi_key),null);
		    		final String API_Path = "/api/stats_logs/log_sip_state";
		    		LinphoneManager lm = LinphoneManager.getInstanceNotDestroyedOrNull();

		    		if (lm != null) {
		    			LinphoneManager.Connectivity theConnection = lm.IsConnected();
				 		
			   			 // we probably have a valid internet connection so lets try and contact the server.
			    		if (theConnection.connected) {
			    	    	final String base = URIbase + serverIp;
			    			
			    			RestClient restClient = new RestClient(base, API_Path);
			    	 		
			    			restClient.AddParam("state", state?"true":"false");
			    			
			                if (serverIp != null && serverIp.length() != 0) {
			                	try {
			                		//Add token and content type to header
			                		restClient.AddHeader("Accept", "application/voice-continuity.ganymede.v1");
									String headerToken = "Token token="+tmsi;
									restClient.AddHeader("Authorization", headerToken);
									
									Log.i("logSipState:",base+API_Path);
									
									//Execute POST
									restClient.Execute(RequestMethod.POST);
									Log.d("Http: logSipState posted");
									int responseCode = restClient.getResponseCode();
									
									if (responseCode == 200) {
										Log.i("logSipState - responseCode == 200");
									} else if (responseCode == 400) {
										Log.d("logSipState - responseCode == 400 - parameters are missing");
									} else if (responseCode == 500){
										Log.d("logSipState - responseCode == 500 - parameters are missing");
									} else {
											Log.d("logSipState - responseCode == " + responseCode);
									}
	 
			                	} catch (Exception e) {
			                		Log.e(e, "Http", "C: Error");
			                		e.printStackTrace();
			                	}
			                } else {
			                	Log.i("Server Ip is not configured");
			                }
			    		} // if conected to the internet
		    		} // if lm != null
	        	}
		});
	    
	    // Start the thread
	    sendLogMsg.start();	
	}

	public void logCall (LinphoneCall call) {
		String roaming = "local";
		
	   	LinphoneAddress remote = call.getRemoteAddress();
		String remoteUser = remote.getUserName();
		String user = mPref.getString(getString(R.string.pref_username_key),null);
		int duration = call.getDuration();
		String durationMessage;
		
		// Minutes and seconds with the seconds not padded: 125 s gives "2:5", while 45 s gives
		// "45, sec".
		if (duration >= 60) {
			durationMessage = Integer.toString(duration / 60) + ":" +
					Integer.toString(duration - ((duration / 60) * 60));
		}
		else {
			 durationMessage = Integer.toString(duration) + ", sec";
		}
		
		String dir;
    	if (call.getDirection() == CallDirection.Incoming) { dir = "From"; }
    	else { dir = "To"; }
    	
    	String callId = call.getCallLog().getCallId();
    	
		// isHomeRegistration needs a stored HLR, so this method expects the device to have signed
		// in before.
		if (!isHomeRegistration()) {
	    	String homeLocation = mPref.getString(getString(R.string.pref_hlr_key), null);
	    	String roamingLocation = mPref.getString(getString(R.string.pref_vlr_key), null);
	        roaming = homeLocation +" - "+ roamingLocation;
	    }
		
		// Call statistics are sent only for outgoing calls that lasted at least one second.
		if (duration > 0 && call.getDirection() == CallDirection.Outgoing) {
			String durationStr = Integer.toString(duration);
			callStats(durationStr,remoteUser);
		}
		
		String msg = "End Call, call_id," + callId +
				", user," + user +
				"," + dir + "," + remoteUser +
				", duration," + durationMessage +
				", roaming," + roaming;

		Log.i(msg);
		logMsg(msg, "info");
	}
	
	public void logPingTime (LinphoneCall call) {
	   	LinphoneAddress remote = call.getRemoteAddress();
		String remoteUser = remote.getUserName();
		String user = mPref.getString(getString(R.string.pref_username_key),null);
		String dir;
		
    	if (call.getDirection() == CallDirection.Incoming) { dir = "From"; }
    	else { dir = "To"; }
    	
    	String callId = call.getCallLog().getCallId();
    	
		String msg = "Ping Time, call_id," + callId +
				", user," + user +
				", " + dir + "," + remoteUser +
				", ping_time," + Integer.toString(call.getPingTime()) + " ,ms";

		Log.i(msg);
		logMsg(msg, "info");
	}

	public void logAudioStats (LinphoneCall call) {
		// Stays empty when the call has no call log.
		String callId = ""; // if a null call no callid is returned
		LinphoneCallLog log = call.getCallLog();

		if (log != null ) {
			callId = call.getCallLog().getCallId();
		}

		LinphoneCallStats stats = call.getAudioStats();  // could be null
		String user = mPref.getString(getString(R.string.pref_username_key),null);
		String msg;

		if (stats != null ) {
			msg = "Audio Stats,call_id," + callId +
					",user," + user +
					",duration," + call.getDuration() +
					",round_trip_delay," + Float.toString(stats.getRoundTripDelay()) +
					",mean_jitter_buffer," + stats.getJitterBufferSize() +
					", max_jitter," + Long.toString(stats.getMaxJitter()) +
					",sent_packets," + Long.toString(stats.getSentPackets()) +
					",received_packets," + Long.toString(stats.getReceivedPackets()) +
					",lost_packets," + Long.toString(stats.getLostPackets()) +
					",packet_loss_pct," + Float.toString(stats.getLocalLossRate());
		} else {
			msg = "Audio Stats,call_id," + callId +
					", user," + user;
		}

		Log.i(msg);
		logMsg(msg, "info");
	}

	public void logQualityIndicator (LinphoneCall call) {
		String callId = ""; // if a null call no callid is returned
		LinphoneCallLog log = call.getCallLog();

		   if( log != null ) {
		   	callId = call.getCallLog().getCallId();
		}

		String user = mPref.getString(getString(R.string.pref_username_key),null);

		String msg = "Audio Quality Indicator,call_id," + callId +
				", user," + user +
				",average_quality," + Float.toString(call.getAverageQuality());

		Log.i(msg);
		logMsg(msg, "info");
	}

	private void callStats(final String duration, final String calledNumber) {
		 // Create runnable for posting
       Thread sendCallStats = new Thread(new Runnable() {
             public void run() {
		    		// Unlike the log methods, this does not check whether the manager still
		    		// exists.
		    		LinphoneManager.Connectivity theConnection = LinphoneManager.getInstance().IsConnected();
		    		
		   			 // we probably have a valid internet connection so lets try and contact the server.
		    		if (theConnection.connected) {
		    			String imsi = mPref.getString(getString(R.string.pref_imsi_key),null);
		    			String tmsi = mPref.getString(getString(R.string.pref_tmsi_key),null);
		    			String vlr = mPref.getString(getString(R.string.pref_vlr_key),null);
		    			String hlr = mPref.getString(getString(R.string.pref_hlr_key),null); 
		    			String serverIp = getConnectedServer();
		    			
		        		final String API_Path = "/api/devices/call_info";
		    	    	final String base = URIbase + serverIp;
		    			
		    			RestClient restClient = new RestClient(base, API_Path);
		    	 		
		    			restClient.AddParam("hlr", hlr);
		    			restClient.AddParam("vlr", vlr);
		    			restClient.AddParam("duration", duration);
		    			restClient.AddParam("number_dialled", calledNumber);
		    			restClient.AddParam("imsi", imsi);
		    			restClient.AddParam("tmsi", tmsi);
		    			
		                if (serverIp != null && serverIp.length() != 0) {
		                	try   {
		                		//Add token and content type to header
		                		restClient.AddHeader("Accept", "application/voice-continuity.ganymede.v1");
		                		String headerToken = "Token token=" + tmsi;
								restClient.AddHeader("Authorization", headerToken);
								
								Log.i("Call stats msg:",base + API_Path);
								
								//Execute POST
								restClient.Execute(RequestMethod.POST);
								Log.d("Http: callStats posted");
								int responseCode = restClient.getResponseCode();
								
								if (responseCode == 200) {
									Log.i("callStats - responseCode == 200");
								} else if (responseCode == 400) {
									Log.d("callStats - responseCode == 400 - parameters are missing");
								} else if (responseCode == 500){
									Log.d("callStats - responseCode == 500 - parameters are missing");
								} else {
										Log.d("callStats - responseCode == " + responseCode);
								}
		                	} 
		                	catch (Exception e) {
		                		Log.e(e, "Http", "C: Error");
		                		e.printStackTrace();
		                	}
		                }
		                else {
		                	Log.i("Server Ip is not configured");
		                }
		    		}
        	}
	});
    
    // Start the thread
    sendCallStats.start();	
	}

	public void setVersionNumber (String versionNumber) {
		// Encoded once here because signIn appends versionNumber to the query as is.
		this.versionNumber = LinphoneUtils.urlEncode(versionNumber);
	}

	/**
	 * equals and hashCode use only ip, so history lookups match entries by ip. Two null ips are
	 * equal.
	 */
	class ServerDetail {
		public String ip;

		// servers are the same when their ip is the same
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof ServerDetail)) {
				return false;
			}
			String otherIp = ((ServerDetail) other).ip;
			return ip == null ? otherIp == null : ip.equals(otherIp);
		}

		@Override
		public int hashCode() {
			return ip == null ? 0 : ip.hashCode();
		}
	}
}
