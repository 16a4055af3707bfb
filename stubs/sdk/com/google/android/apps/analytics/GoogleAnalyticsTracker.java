// Stand-in for the Google Analytics SDK (no analytics service here): keeps the session's custom
// variables, so getVisitorCustomVar returns what setCustomVar set, and logs the hits it is given.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private final Map<Integer, String> customVars = new HashMap<Integer, String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
	}

	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		customVars.put(index, value);
		return true;
	}

	public synchronized String getVisitorCustomVar(int index) {
		return customVars.get(index);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("Analytics", accountId + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackPageView(String page) {
		Log.d("Analytics", accountId + " page " + page);
	}

	public boolean dispatch() {
		return true;
	}

	public void stopSession() {
		accountId = null;
	}
}
