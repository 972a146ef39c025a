/*
 * Finds a server on the local Wi-Fi network over multicast DNS. ScanForServer holds a multicast
 * lock, binds a JmDNS instance to the device's Wi-Fi address and listens for the service type in
 * type. Each added service is resolved through requestServiceInfo, and serviceResolved records its
 * port and first usable host address. Finish ends every scan, whether a service resolved, the
 * three-second timer fired or JmDNS could not start. It releases the lock, closes JmDNS and sets
 * discoveryState back to "inactive". Callers poll GetDiscoveryState and then read GetServerIP and
 * GetServerPort, which stay empty until a service resolves.
 */
package com.talradex;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class ServerDiscovery
{
	WifiManager.MulticastLock lock = null;
	ServiceListener listener = null;
	Timer mTimer = new Timer();
	final Handler mHandler = new Handler();
	TimerTask mTimerTask;
	private String type = "_GANYMEDE._tcp.local.";
	private String mServerIp = "";
	private String mServerPort = "";
	private JmDNS jmdns = null;
	/**
	 * Goes to "started" when a scan begins and to "serviceResolved" once an address is picked;
	 * Finish always sets it back to "inactive".
	 */
	private String discoveryState = "inactive";
	
	public void ScanForServer(Context context)
	{
		
		WifiManager wifi = (WifiManager) context
				.getSystemService(android.content.Context.WIFI_SERVICE);
		
		lock = wifi.createMulticastLock("mylockthereturn");
		lock.setReferenceCounted(true);
		lock.acquire();
		
		discoveryState = "started";
	
	    WifiInfo wifiInfo = wifi.getConnectionInfo();
	    int ip = wifiInfo.getIpAddress();
	    String ipString = String.format("%d.%d.%d.%d",
	        (ip & 0xff),
	        (ip >> 8 & 0xff),
	        (ip >> 16 & 0xff),
	        (ip >> 24 & 0xff));
	    
	    try
	    {
	    	InetAddress ipAddress = InetAddress.getByName(ipString);
	    	
			jmdns = JmDNS.create(ipAddress);
			
			listener = new ServiceListener()
			{
	
				@Override
				public void serviceResolved(ServiceEvent ev)
				{	
					// The port is stored even when no host address qualifies; in that case
					// mServerIp keeps its earlier value.
					mServerPort = Integer.toString(ev.getInfo().getPort());
					String[] serverIps = ev.getInfo().getHostAddresses();
					Boolean found = false;
					for(int i=0;i<serverIps.length;i++) {
						// Takes the first non-empty address that does not begin with "["; once
						// found is set, later entries are passed over.
						if (found==false && serverIps[i].length() > 0 && !serverIps[i].startsWith("["))
						{
							mServerIp = serverIps[i];
							found = true;
							discoveryState = "serviceResolved";
						}
						
					}
					Finish();
				}
	
				@Override
				public void serviceRemoved(ServiceEvent ev)
				{
					Log.i("serviceRemoved");
				}
				
				@Override
				public void serviceAdded(ServiceEvent event)
				{
					// Asks JmDNS to resolve the new service, waiting at most 1 ms; the resolved
					// details arrive later through serviceResolved.
					jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
				}
			};
			
			jmdns.addServiceListener(type, listener);
			
			startTimer();
	    }
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    	// nothing to wait for: end the scan so that its caller stops polling
	    	Finish();
	    }
    
	}
	
	public String GetDiscoveryState()
	{
		return discoveryState;
	}
	
	public String GetServerPort()
	{
		return mServerPort;
	}
	
	public String GetServerIP()
	{
		return mServerIp;
	}
	
	// the timer and a resolved service can finish at the same time: one after the other
	private synchronized void Finish()
	{
		stopTimer();
		// the scan is over: end the timer's thread as well
		mTimer.cancel();
		
		// a late serviceResolved finishes again: release the lock only while it is held
		if (lock != null && lock.isHeld())
		{
			lock.release();
		}
		
		if (jmdns != null)
		{
			jmdns.removeServiceListener(type, listener);
			
			try
			{
				jmdns.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		discoveryState = "inactive";
	}
	
	private void startTimer()
	{
		mTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// scan timed out: terminate and reset discovery
				Finish();
			}
		};
	 
		// Gives the scan 3000 ms; if no service has resolved by then, the task calls Finish.
		mTimer.schedule(mTimerTask, 3000);
	}
	
	private void stopTimer()
	{
		if(mTimerTask != null)
		{
			// Nulling the field lets a repeated Finish skip a task that was already cancelled.
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
}
