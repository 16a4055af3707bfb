// Stand-in for the AdMob SDK (no ad network can be reached here): only the members the app calls.
package com.admob.android.ads;

public class AdManager {
	private static String publisherId;

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static String getPublisherId() {
		return publisherId;
	}
}
