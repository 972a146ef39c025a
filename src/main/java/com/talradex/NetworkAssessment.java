/*
 * Measures network quality by pinging a fixed set of hostnames, then their resolved addresses,
 * then the fastest of them. From the packet loss it finds, it signs the client out or reconnects
 * it. A full run starts from assessNetworkCondition and a short run from quickAssessment. Each run
 * starts a looper thread whose handler owns the timers that launch pings. Every ping result
 * returns through storePingResult, which advances pingStage once numberOfPings results have
 * arrived. A run ends in badStateAction, goodStateAction or an early exit, which clear the run
 * guard, schedule the next run with postponePing and quit the looper.
 */
package com.talradex;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class NetworkAssessment  {
	
	/**
	 * Seconds between runs; postponePing and isTooFrequent both multiply these by 1000.
	 */
	public static final int pingIntervalSuccess = 30;  //30sec
	public static final int pingIntervalFailure = 5;   //5sec
	/**
	 * Timer on the main looper that starts the next run; stopScheduledTasks cancels it.
	 */
	CountDownTimer pingTimer = null;
	/**
	 * Rounds over every address in pingAllIpAddresses, so 11 hostnames give 33 expected results.
	 */
	public static final int maxNumOfPings = 3;
	/**
	 * Pings per gateway check; with 50 pings one failure is 2.0% loss, which still passes the >
	 * 2.0 test in storePingResult, while two failures (4.0%) do not.
	 */
	public static final int maxnumOfPingsToGateway = 50;
	/**
	 * Decides how storePingResult treats each result; PingAfter30Sec has no case there, so results
	 * arriving in that stage are counted and nothing else happens.
	 */
	PingStage pingStage;
	NetworkState netState;
	public enum NetworkState {
		Good,
		Bad
	}
	public enum PingStage {
		PingHostname,
		PingAddress,
		PingFastestAddress,
		PingAfter5Sec,
		PingAfter30Sec
	}
	
	Calendar lastPingTime;
	/**
	 * Results expected in the current stage, compared against pingCounts.
	 */
	int numberOfPings;
	int pingCounts;
	/**
	 * Result lists keyed by the string that was pinged, each entry in milliseconds or -1;
	 * getFastestGateway and getGatewayPacketLossRate empty it after reading.
	 */
	Dictionary<String, ArrayList<Long> > gateways;
	/**
	 * Hostname to resolved address, "" until storeIpAddress fills it in.
	 */
	Dictionary<String, String> hostnames;
	/**
	 * Distinct resolved addresses; once its size reaches the hostname count, pingAllHostnames
	 * skips resolution.
	 */
	ArrayList<String> ipAddresses;
	/**
	 * Key with the best average from the last PingAddress stage: an address, or a hostname that
	 * never resolved.
	 */
	String fastestGateway;
	/**
	 * Run guard that holds 0 or 1; both entry points start a run only at 0, and stopScheduledTasks
	 * resets it.
	 */
	int numberOfScheduledTasks;
	/**
	 * Sum of successful ping times during a stage, replaced by a loss percentage in
	 * getGatewayPacketLossRate.
	 */
	double assessmentResult;
	
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	static private volatile NetworkAssessment instance = null;
	/**
	 * Handler of the current run's looper thread; schedulePing and sendThreadMsg post to it, so a
	 * run must create it first.
	 */
	static private Handler mHandler = null;

	protected NetworkAssessment() {
		init();
	}
	
	public static NetworkAssessment getInstance() {
		if (instance == null) {
				synchronized (NetworkAssessment.class) {
				if (instance == null) {
					instance = new NetworkAssessment();
				}
			}
		}
		return instance;
	}
	
	private NetworkAssessment init(){
		pingStage = PingStage.PingHostname;
		netState = NetworkState.Good;
		lastPingTime   = Calendar.getInstance();
		lastPingTime.setTime(new Date());
	    // Backdating by the success interval makes isTooFrequent false on the first check, because
	    // diff is 30000 ms, which is not below 30000.
	    lastPingTime.add(Calendar.SECOND, -pingIntervalSuccess);
		numberOfScheduledTasks = 0;
    	pingCounts = 0;
    	gateways = new Hashtable<String, ArrayList<Long> >();

	    hostnames = new Hashtable<String, String>();
	    hostnames.put("sip.au.didlogic.net", "");
	    hostnames.put("sip.ca.didlogic.net", "");
	    hostnames.put("sip.nl.didlogic.net", "");
	    hostnames.put("sip.de.didlogic.net", "");
	    hostnames.put("sip.uk.didlogic.net", "");
	    hostnames.put("sip.nyc.didlogic.net", "");
	    hostnames.put("sip.lax.didlogic.net", "");
	    hostnames.put("sip.se.didlogic.net", "");
	    hostnames.put("sip.hk.didlogic.net", "");
	    hostnames.put("sip.za.didlogic.net", "");
	    hostnames.put("sip.sg.didlogic.net", "");
	    
	    ipAddresses = new ArrayList<String>();
		return this;
	}
	
	/**
	 * Resolves the name, then times isReachable with ttl as its timeout in milliseconds. It
	 * returns the elapsed milliseconds, or -1 if the name did not resolve or the host was not
	 * reached; a reached host also gets its address recorded.
	 */
	private long doPing(String ip, int ttl) {
		long roundTrip = -1;
		InetAddress in = null;
		try {
			in = InetAddress.getByName(ip);
		    } catch (UnknownHostException e) {
				e.printStackTrace();
			}
		if (in != null) {
			try {
				long startPing = System.currentTimeMillis();
				if (in.isReachable(ttl)) {
					roundTrip = System.currentTimeMillis()- startPing;
					storeIpAddress(in.getHostName(), in.getHostAddress());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return roundTrip;
	}
	
	public Boolean isBadState() {
		return netState == NetworkState.Bad;
	}

	/**
	 * interval is in milliseconds for CountDownTimer. The timer is built on the run's looper
	 * thread through mHandler because a CountDownTimer needs a looper; the ping runs on a fresh
	 * thread because doPing can block for up to 2 s.
	 */
	private void schedulePing(final String ip, final long interval) {
		final NetworkAssessment self = this;
		mHandler.post(new Runnable() {  
			@Override
			public void run() {
				new CountDownTimer(interval, 1000) {
					public void onTick(long millisUntilFinished) {
					}
					public void onFinish() {
						new Thread(new Runnable() {
							public void run() {
								long time = self.sendPing(ip);
								NetworkAssessment.getInstance().storePingResult(ip, time);
							}
						}).start();
					}
				}.start();
			}
		});
	}
	
	private void postponePing() {
		final NetworkAssessment self = this;
		// Good schedules a quick run after 30 s and Bad a full run after 5 s; the inner branch
		// tells them apart by comparing time with the success interval.
		final long time = (netState == NetworkState.Good)? NetworkAssessment.pingIntervalSuccess : NetworkAssessment.pingIntervalFailure;
		Log.d("postponePing  - delay: " + Long.toString(time) + " sec");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				pingTimer = new CountDownTimer(time * 1000, 1000) {
					public void onTick(long millisUntilFinished) {}
					public void onFinish() {
						new Thread(new Runnable() {
							public void run() {
								Log.d("postponePing ThreadId: " ,Thread.currentThread().getId());
								if (time == NetworkAssessment.pingIntervalSuccess) {
									self.quickAssessment();
								} else {
									self.assessNetworkCondition(null);
								}
							}}).start();
					}
				}.start();
			}
		});
	}
	
	/**
	 * Clears the run guard and cancels a pending postponed run; pings already scheduled still
	 * complete.
	 */
	public synchronized void stopScheduledTasks() {
		numberOfScheduledTasks = 0;
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
			Log.d("pingTimer cancelled");
		}
	}
	
	/**
	 * The looper thread must create mHandler before pinging because schedulePing posts to it;
	 * Looper.loop then keeps the thread alive for the timers until processThreadMsg quits it.
	 */
	public synchronized void assessNetworkCondition(LinphoneManager lm) {
		if (numberOfScheduledTasks == 0) {
			numberOfScheduledTasks ++;
			pingCounts = 0;
			
			Log.d("assessNetworkCondition - lm");
			
			final NetworkAssessment self = this;
			new Thread(new Runnable() {
				@SuppressLint("HandlerLeak")
				public void run() {
					Looper.prepare();		
					mHandler = new Handler() {  
					    @Override  
					    public void handleMessage(Message msg) {  
					    	self.processThreadMsg(msg);
					    }  
					};  
	
	    			Log.d("assessNetworkCondition ThreadId: " ,Thread.currentThread().getId());
	    			self.assessNetworkCondition();
					Looper.loop();
				}}).start();
		} else {
			Log.d("NetworkAssessment already started");
		}
	}
	

	private void assessNetworkCondition() {
		assessmentResult = 0;
	    String threadType = (Thread.currentThread() == Looper.getMainLooper().getThread()) ? "MAIN thread" : "background thread";
	    Log.d("Foreground - do network assessment: " + threadType);
	    
	    pingAllHostnames();
	}
	
	/**
	 * Short run, skipped until a fastest gateway is known or while still inside the current
	 * interval; stamping lastPingTime makes repeated calls within the interval return early.
	 */
	public synchronized void quickAssessment() {
		if (fastestGateway == null || fastestGateway.length() <= 0) {
			return;
		}
		
		if (isTooFrequent()) {
			Log.d("quickAssessment  - too frequent");
			return;
		}
		
		if (numberOfScheduledTasks == 0) {
			numberOfScheduledTasks ++;
			lastPingTime.setTime(new Date());

			final NetworkAssessment self = this;
			new Thread(new Runnable() {
				@SuppressLint("HandlerLeak")
				public void run() {
					Looper.prepare();		
					mHandler = new Handler() {  
					    @Override  
					    public void handleMessage(Message msg) {  
					    	self.processThreadMsg(msg);
					    }  
					};  

					Log.d("quickAssessment ThreadId: " ,Thread.currentThread().getId());
					self.quickAssessmentOnThread();
					Looper.loop();
				}}).start();
		} else {
			Log.d("quickAssessment  - already started");
		}
	}
	
	private void quickAssessmentOnThread() {
		// Requires both registration checks in isRegistered.
		if (isRegistered()) {
			pingStage = PingStage.PingFastestAddress;
		    pingFastestGateway(fastestGateway, 0);
		} else {
			// nothing to ping: end this run and check again later
			stopScheduledTasks();
			postponePing();
			sendThreadMsg();
		}
	}
	
	public void pingAllHostnames() {
		// Resolution is still needed while fewer distinct addresses than hostnames are known; 11
		// hostnames with 11 addresses go straight to the address stage.
		if (hostnames.size() > ipAddresses.size()) {
			pingStage = PingStage.PingHostname;
		    numberOfPings = hostnames.size();
		    Log.d("PING hostnames- numberOfPings:" + numberOfPings);
		    
			int i = 0;
			Enumeration<String> key = hostnames.keys();
		    while(key.hasMoreElements()) {
		        String name = key.nextElement();
		        
		        // Delays are in milliseconds, so 11 hostnames start at 0, 2, ... 20 ms.
		        schedulePing(name, i * 2);
		        i++;
		    }  
		} else {
			Log.d("DNS already DONE");
		    pingAllIpAddresses();
		}
	    Log.d("PING hostnames- END");
	}
	
	private void pingAllIpAddresses() {
		pingStage = PingStage.PingAddress;
		// lastPingTime is stamped only when this stage runs, so a second call within 30 s (Good)
		// or 5 s (Bad) ends the run instead.
		if (!isTooFrequent()) {
			lastPingTime.setTime(new Date());
			int hostnamesSize = hostnames.size();
		    numberOfPings = hostnamesSize * maxNumOfPings;
		    Log.d("Now PING IP addresses: " + hostnamesSize + " numberOfPings: " + numberOfPings);
		    
			for (int j = 0; j < maxNumOfPings; j++) {
				int i = 1;
				Enumeration<String> key = hostnames.keys();
			    while(key.hasMoreElements()) {
			        String name = key.nextElement();
			        String ip = hostnames.get(name);
		        	if (ip.length() > 0) {
		        		// Delay is (j*n+i)*2 ms with i from 1; for 11 hostnames round 0 uses 2..22
		        		// ms, round 1 24..44 and round 2 46..66. An unresolved hostname is pinged
		        		// by name.
		        		schedulePing(ip, (j*hostnamesSize+i) * 2);
		        	} else {
		        		schedulePing(name, (j*hostnamesSize+i) * 2);
		        	}
		        	i++;
			    }
			}
		} else {
			Log.d("pingAll is too frequent");
			// this run ends here: clear the guard and end its looper so that the postponed run can start
			stopScheduledTasks();
			postponePing();
			sendThreadMsg();
		}
	}
	
	private void pingFastestGateway(String addr, long startDelay) {
		numberOfPings = NetworkAssessment.maxnumOfPingsToGateway;
		Log.d("Now PING gateway: " + addr + " numberOfPings: " + numberOfPings);
		int i = 0;
	    while(i < numberOfPings) {
	        // startDelay is in seconds: 5 gives 5002, 5004, ... 5100 ms, and 0 gives 2..100 ms.
	        schedulePing(addr, 1000 * startDelay + (i+1) * 2);
	        i++;
	    }
	}

	private long sendPing(String ip) {
		return doPing(ip, 2000);
	}
	
	/**
	 * Called from each ping thread; synchronized so pingCounts and gateways change one result at a
	 * time, and the stage moves only when the count reaches numberOfPings.
	 */
	public synchronized void storePingResult(String host, long time) {
		pingCounts++;
		
		switch (pingStage) {
		    case PingHostname:
		    	if (time != -1) {
		    		assessmentResult += time;
		    	} 
		        storePing(host, time);
		        if (pingCounts >= numberOfPings) {
		    		pingCounts = 0;
		    		// The return value is dropped; the call empties gateways so hostname timings
		    		// do not mix into the address stage.
		    		getFastestGateway();
		    		pingAllIpAddresses();
		    	}
		        break;
		    case PingAddress:
		    	if (time != -1) {
		    		assessmentResult += time;
		    	} 
		        storePing(host, time);
		        if (pingCounts >= numberOfPings) {
		    		pingCounts = 0;
		    		// An empty result means every address ping failed, which counts as bad.
		    		fastestGateway = getFastestGateway();
		    		if (fastestGateway.length() > 0) {
		    			pingStage = PingStage.PingFastestAddress;
		    			pingFastestGateway(fastestGateway, 0);
		    		} else {
		    			Log.d("PingAddress - badStateAction");
		    			badStateAction();
		    		}
		    	}
		        break;
		    case PingFastestAddress:
		    	if (time != -1) {
		    		assessmentResult += time;
		    	} 
		        storePing(host, time);
		        if (pingCounts >= numberOfPings) {
		    		pingCounts = 0;
		    		
		    		double packetLossRate = getGatewayPacketLossRate();
		    		// Loss is a percentage: 2 failures out of 50 give 4.0 and trigger a retry 5 s
		    		// later, while 1 failure gives 2.0 and passes.
		    		if (packetLossRate > 2.0) {
		    			pingStage = PingStage.PingAfter5Sec;
		    			pingFastestGateway(fastestGateway, 5);
		    		} else {
		    			Log.d("PingFastestAddress - goodStateAction");
		    			goodStateAction();
		    		}
		    		assessmentResult = 0;
		    	}
		        break;
		    case PingAfter5Sec:
		    	if (time != -1) {
		    		assessmentResult += time;
		    	} 
		        storePing(host, time);
		        if (pingCounts >= numberOfPings) {
		    		pingCounts = 0;
		    		double packetLossRate = getGatewayPacketLossRate();
		    		// A second failing check ends in the bad state.
		    		if (packetLossRate > 2.0) {
			    			Log.d("PingAfter5Sec - badStateAction");
		    				badStateAction();
		    		} else {
		    			Log.d("PingAfter5Sec - goodStateAction");
		    			goodStateAction();
		    		}
		    		assessmentResult = 0;
		    	}
		        break;
		    default:
		        break;
		}
	}
	
	/**
	 * A new key yields null, so a list is created and put back.
	 */
	private void storePing(String gateway, long time) {
 		ArrayList<Long> times = gateways.get(gateway);
 		if (times == null) {
 			times = new ArrayList<Long>();
 		}
 		times.add(Long.valueOf(time));
 		gateways.put(gateway, times);
 	}
	
	/**
	 * An address is stored in hostnames only when the name is already a key there; each address
	 * enters ipAddresses once.
	 */
	private synchronized void storeIpAddress(String host, String ipAddr) {
 		String ip = hostnames.get(host);
 		if (ip != null) {
 			hostnames.put(host, ipAddr);
 		}
 		
 		if (ipAddresses.indexOf(ipAddr) == -1) {
 			ipAddresses.add(ipAddr);
 		}
 	}

	/**
	 * Averages each key's successful times and keeps the key whose average beats the best so far,
	 * returning "" if no ping succeeded.
	 */
	private String getFastestGateway() {
		Dictionary<String, Double> gw = new Hashtable<String, Double>();
		
		Enumeration<String> key = gateways.keys();
	    while(key.hasMoreElements()) {
	        String name = key.nextElement();
	        int connectionNum = 0;
	        long totalTimes = 0;
	    	ArrayList<Long> times = gateways.get(name);
	    	for (Long time : times) {
	    		// -1 marks a failed ping
	    		if (time != -1L) {
	    			connectionNum ++;
	    			totalTimes += time;
	    		}
	    	}
	    	
	    	if (connectionNum > 0) {
	    		// Long division truncates before widening: [40, -1, 51] gives 91 / 2 = 45.
	    		double ave = totalTimes / connectionNum;
		    	gw.put(name, ave);
	    	}
	    }  
	    
	    double fastest = 0;
	    String fastestGW = "";
	    
	    key = gw.keys();
	    while(key.hasMoreElements()) {
	        String name = key.nextElement();
        	double ave = gw.get(name);
        	if (fastest == 0 || ave < fastest) {
        		fastest = ave;
        		fastestGW = name;
        	}
	    }

	    // Clearing here leaves gateways empty for the next stage.
	    if (!gateways.isEmpty()) {
	    	key = gateways.keys();
		    while(key.hasMoreElements()) {
		        String name = key.nextElement();
		    	gateways.remove(name);
		    }
	    }
	    
	    return fastestGW;
	}
	
	/**
	 * Counts every entry across all keys: 50 results with 3 at -1 give 3 / 50 * 100 = 6.0. With no
	 * results it reports 100.
	 */
	private double getGatewayPacketLossRate() {
		int successNum = 0;
	    int connectionNum = 0;
	    double totalTimes = 0;
		
		Enumeration<String> key = gateways.keys();
	    while(key.hasMoreElements()) {
	        String name = key.nextElement();
	        
	        int num = 0;
	    	ArrayList<Long> times = gateways.get(name);
	    	for (Long time : times) {
	    		num++;
	    		// -1 marks a failed ping
	    		if (time != -1L) {
	    			successNum++;
	    			totalTimes += time;
	    		}
	    	}
	    	
	    	connectionNum += num;
	    }  
	    
	    if (connectionNum > 0) {
	    	assessmentResult = ((double)(connectionNum - successNum) / connectionNum) * 100;
	    } else {
	    	assessmentResult = 100;
	    }
	    
	    Log.d("Gateway ping - success: " + successNum + ", packet loss rate: " + assessmentResult
	    		+ " %, average ping: " + totalTimes / successNum);
	    
	    key = gateways.keys();
	    while(key.hasMoreElements()) {
	        String name = key.nextElement();
	    	gateways.remove(name);
	    }

	    return assessmentResult;
	}
	
	/**
	 * Sign-out is posted to the main thread; postponePing then schedules a full run in 5 s, and
	 * sendThreadMsg ends this run's looper, so mHandler must exist.
	 */
	public void badStateAction() {
		pingStage = PingStage.PingAddress;
		netState = NetworkState.Bad;
		stopScheduledTasks();
		if (LinphoneManager.isRegistered()) {
			Log.d("Network badStateAction - signOut");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
						GanymedeManager.getInstance().sendServerSignOut();
						LinphoneManager.getInstance().unRegister();
				}
			});
		}
		postponePing();
		sendThreadMsg();
	}
	
	/**
	 * Reconnects only when not registered; postponePing then schedules a quick run in 30 s.
	 */
	private void goodStateAction() {
		pingStage = PingStage.PingAddress;
		netState = NetworkState.Good;
		stopScheduledTasks();
		if (!LinphoneManager.isRegistered()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					GanymedeManager.getInstance().connectAndReconfigure(true);
				}
			});
		}
		postponePing();	
		sendThreadMsg();
	}
	
	private Boolean isTooFrequent() {
		Boolean retVal = false;
		// A last ping 12 s ago is too frequent when Good (12000 < 30000) but not when Bad (12000
		// is not below 5000).
		long diff = new Date().getTime() - lastPingTime.getTimeInMillis();
    	if (netState == NetworkState.Good && diff < NetworkAssessment.pingIntervalSuccess * 1000
    			|| netState == NetworkState.Bad && diff < NetworkAssessment.pingIntervalFailure * 1000) {
    		retVal = true;
    	}
    	
    	return retVal;
	}
	
	private Boolean isRegistered() {
		Boolean retVal = false;
    		
        if (LinphoneManager.isRegistered() && GanymedeManager.getInstance().isExternalRegistration()) {
        	retVal = true;
        }
        
        return retVal;
	}
	
	/**
	 * Ends the looper of the most recently created handler, letting its thread exit.
	 */
	private void sendThreadMsg() {
		Message msg = mHandler.obtainMessage();  
		msg.obj = "FINISHED";
		mHandler.sendMessage(msg);
	}
	
    private synchronized void processThreadMsg(Message msg) {
    	Log.d("threadId: " + Thread.currentThread().getId() + " msg:" + msg.obj);
    	// Reference comparison works because both sides are the same interned string literal.
    	if (msg.obj == "FINISHED") {
    		Looper.myLooper().quit();
    	}
    }
}
