/*
 * Shows a web page inside the app: the page is whatever URL the starting intent carries in its
 * "site_name" extra.
 */
package prireto.samsung.galaxy.note101;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "site_name" extra.
 */
public class About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		WebView webView = (WebView) findViewById(R.id.aboutWebView);
		// A plain WebViewClient keeps the links the user follows loading inside this view instead
		// of handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("site_name"));
	}
}
