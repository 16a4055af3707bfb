/*
 * Wraps one shared GoogleAnalyticsTracker session behind a lazily created singleton. The first
 * getInstance call picks the tracking id, switching to the demo id when Prireto reports demo mode,
 * and starts the session. The three tracking methods each hand their call to a new thread.
 * stopSession dispatches pending hits, ends the session and clears both static fields, so the next
 * getInstance call opens a fresh session.
 */
package prireto.samsung.galaxy.note101;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class SafeGoogleAnalyticsTracker {
	private static SafeGoogleAnalyticsTracker instance = null;
	private static GoogleAnalyticsTracker tracker = null;
	public static String google_analytics_id = "UA-00000000-1";//production
	protected SafeGoogleAnalyticsTracker(Context ctx) {
		if (Prireto.isDemo() == true) {
			google_analytics_id = "UA-00000000-2";
		}
		tracker = GoogleAnalyticsTracker.getInstance();
		// The 10 is the dispatch period, in seconds, for sending queued hits.
		tracker.startNewSession(google_analytics_id, 10, ctx);
	}
	public static SafeGoogleAnalyticsTracker getInstance(Context ctx) {
		if (instance == null) {
			if (Prireto.isDemo() == true) {
				google_analytics_id = "UA-00000000-2";
			}
			instance = new SafeGoogleAnalyticsTracker(ctx);
		}
		return instance;
	}
	/**
	 * Without a context, the application context from Prireto is used.
	 */
	public static SafeGoogleAnalyticsTracker getInstance() {
		// This overload does not set the demo id before construction; the constructor does that
		// itself.
		if (instance == null) {
			instance = new SafeGoogleAnalyticsTracker(Prireto.getContext());
		}
		return instance;
	}
	public void setCustomVar(final int index, final String name, final String value, final int opt_scope) {
		// One thread per call, so the order in which calls reach the tracker is not guaranteed. Each
		// call keeps the tracker it was made with, as stopSession may clear the field first.
		final GoogleAnalyticsTracker tracker = SafeGoogleAnalyticsTracker.tracker;
		new Thread(new Runnable() {
            public void run() {				
        		tracker.setCustomVar(index, name, value, opt_scope);
            }
        }).start(); 
	}
	public void trackEvent(final String category, final String action, final String opt_label, final int opt_value) {
		final GoogleAnalyticsTracker tracker = SafeGoogleAnalyticsTracker.tracker;
		new Thread(new Runnable() {
            public void run() {				
        		tracker.trackEvent(category, action, opt_label, opt_value);
            }
        }).start(); 
	}
	public void trackPageView(final String url) {
		final GoogleAnalyticsTracker tracker = SafeGoogleAnalyticsTracker.tracker;
		new Thread(new Runnable() {
            public void run() {				
        		tracker.trackPageView(url);
            }
        }).start(); 
	}
	public static void stopSession() {
		// Does nothing when no session is open, so repeated calls have no further effect.
		if (tracker != null) {
			tracker.dispatch();
			tracker.stopSession();
			tracker = null;
			instance = null;
		}
	}
	
	public String getVisitorCustomVar(int arg) {
		return tracker.getVisitorCustomVar(arg);
	}
}
