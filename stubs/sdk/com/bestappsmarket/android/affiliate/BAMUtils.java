// Stand-in for the affiliate-links SDK: opens the affiliate link in the browser.
package com.bestappsmarket.android.affiliate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BAMUtils {
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
