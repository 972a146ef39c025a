/*
 * Wraps android.util.Log under one fixed tag and joins each call's arguments into a single
 * message. Every method first asks isLoggable for that tag at its level and writes nothing
 * otherwise. The f variants log at error level and then throw.
 */
package com.talradex;

public final class Log {

	public static final String TAG = "Work Phone";
	
    public static void i(Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.INFO)) android.util.Log.i(TAG, toString(msg));
    }
    
    /**
     * The throwable is handed to Android as its own argument, so its stack trace is printed after
     * the message.
     */
    public static void i(Throwable t, Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.INFO)) android.util.Log.i(TAG, toString(msg), t);
    }
    
    public static void d(Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) android.util.Log.d(TAG, toString(msg));
    }
    
    public static void d(Throwable t, Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) android.util.Log.d(TAG, toString(msg), t);
    }
    
    public static void w(Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.WARN)) android.util.Log.w(TAG, toString(msg));
    }
    
    public static void w(Throwable t, Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.WARN)) android.util.Log.w(TAG, toString(msg), t);
    }
    
    public static void e(Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) android.util.Log.e(TAG, toString(msg));
    }
    
    public static void e(Throwable t, Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) android.util.Log.e(TAG, toString(msg), t);
    }
    
    /**
     * Throws a RuntimeException carrying the message only when error logging is enabled for the
     * tag; otherwise it returns without logging or throwing.
     */
    public static void f(Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) {
        	android.util.Log.e(TAG, toString(msg));
        	throw new RuntimeException("Fatal error : " + toString(msg));
        }
    }
    
    public static void f(Throwable t, Object... msg){
        if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) {
        	android.util.Log.e(TAG, toString(msg), t);
        	throw new RuntimeException("Fatal error : " + toString(msg), t);
        }
    }
    
    /**
     * Appends each argument with no separator, so ("id ", 7, null) yields "id 7null".
     */
    private static String toString(Object... msg){
        StringBuilder b = new StringBuilder();
        for (Object m : msg) {
            b.append(m);
        }
        return b.toString();
    }
}
