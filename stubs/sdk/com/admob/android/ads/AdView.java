// Stand-in for the AdMob SDK's banner view: with no ad network here it never receives an ad, and
// tells its listener so as soon as one is set.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(final SimpleAdListener listener) {
		if (listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onFailedToReceiveAd(AdView.this);
				}
			});
		}
	}
}
