/*
 * Opens a campaign link. On a background thread it builds the campaign's API URL, fetches the JSON
 * ad response, requests its impression URL, follows the click URL's redirects to a final location
 * and opens that in a viewing activity. launch shows a progress dialog and dismisses it through a
 * Handler created in launch; if any step throws, it opens the original url instead.
 * apiResponeParser stores impressionURL and clickURL in fields that process reads right after it,
 * so those steps must run in this order.
 */
package prireto.samsung.galaxy.note101;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BluTrumpetHandler {
	private ProgressDialog loading;
	private Handler handler;
	private boolean done;
	private serverCom sc;
	private String url;
	private String apiURL;
	private String clickURL;
	private String impressionURL;
	private boolean error; 

	/**
	 * With isAPIonly the url is already the API endpoint, and generateApiLink is skipped;
	 * otherwise apiURL stays null until process builds it.
	 */
	public BluTrumpetHandler(String url, boolean isAPIonly) {
		if(isAPIonly) this.apiURL = url;
		this.url = url;
		
		sc = new serverCom();
	}

	public boolean isCampaign() {
		return url.contains("apps.blutrumpet.com");
	}

	private void generateApiLink(Context ctx) throws Exception {

		// Group 1 is everything after the "#", starting at the http part; with no such fragment
		// the method throws, and launch falls back to the original url.
		Pattern pattern = Pattern.compile("#(http://apps\\.blutrumpet.com/.*)");
		Matcher matcher = pattern.matcher(url);

		if(!matcher.find()){
			throw new Exception("bluetrumpt link was not found");
		}
		else {
			// add user details and random number to the url
			String emptyAPI = matcher.group(1);
			
			String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
			String platfrom = "android";
			String RandomNumber = String.valueOf(new Random().nextInt());
			
			// Each placeholder is substituted when present and otherwise appended as a query
			// parameter; for example, a URL without {PLATFORM} gets "&c.userplatform=android"
			// added.
			if (emptyAPI.contains("{UDID_OR_ANDROID_ID}")) emptyAPI = emptyAPI.replace("{UDID_OR_ANDROID_ID}", androidID);
			else emptyAPI+="&xid="+androidID;
			
			if (emptyAPI.contains("{PLATFORM}")) emptyAPI = emptyAPI.replace("{PLATFORM}", platfrom);
			else emptyAPI+="&c.userplatform="+platfrom;
			
			if (emptyAPI.contains("{RANDOM_NUMBER}")) emptyAPI = emptyAPI.replace("{RANDOM_NUMBER}", RandomNumber);
			else emptyAPI+="&cb="+RandomNumber;
			
			apiURL = emptyAPI;
		}
	}

	public void launch(final Context ctx) {
		loading = ProgressDialog.show(ctx, "", 
				"Loading. Please wait...", true);
		
		// Handler() binds to the looper of the thread that calls launch, so the dismiss posted
		// below runs there and not on the worker thread.
		handler = new Handler();
		
		new Thread() {
			public void run() {
				try {
					process(ctx);
				} catch (Exception e) {
					
					SafeGoogleAnalyticsTracker.getInstance().trackEvent("Outbound Traffic", "BluTrumpet Error", url, 1);
					
					// open the original link if the BluTrumpet process fails
					Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					ctx.startActivity(browserIntent);					
				} finally {
					// Runs after both success and failure, so the dialog is dismissed either way.
					handler.post(new Runnable()  {
						public void run() {
							loading.dismiss();							
						}                
					});   
				}	
			}
		}.start();  



	}

	private void process(Context ctx) throws Exception {

		if(apiURL == null) generateApiLink(ctx);
		
		String apiResult = sc.getAns(apiURL,"","");
		
		// parse the response
		apiResponeParser(apiResult);

		// add impression
		sc.getAns(Uri.parse(impressionURL).toString(),"","");

		// redirect to google play
		String googlePlayURL = redirectToGooglePlay(clickURL);

		// go directly to google
		Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(googlePlayURL));
		ctx.startActivity(browserIntent);
	}
	
	private void apiResponeParser(String apiResult) throws JSONException {
		
		JSONObject json = new JSONObject(apiResult);				
		// Only the first ad and its first creative are read; a missing key or an empty array
		// throws JSONException, which launch handles by opening the original url.
		JSONObject tracking = json.getJSONObject("ads").getJSONArray("ad").getJSONObject(0).getJSONArray("creative").getJSONObject(0).getJSONObject("tracking");
		impressionURL = tracking.getString("impression"); 
		clickURL = tracking.getString("click");
	}

	public static String playToMarketProtocol(String url) {
		
		if(url.contains("https://play.google.com/store/apps/"))
			url = url.replace("https://play.google.com/store/apps/","market://");
		
		if(url.contains("http://play.google.com/store/apps/"))
			url = url.replace("http://play.google.com/store/apps/","market://");
		
		return url;
	}	


	public static String redirectToGooglePlay(String url) {
		
		HttpGet request = new HttpGet(url);
		DefaultHttpClient http_client = new DefaultHttpClient();
		// Redirects are turned off so that each hop's Location header can be read and followed by
		// recursion.
		HttpClientParams.setRedirecting(http_client.getParams(), false);
		try {
			HttpResponse response = http_client.execute(request);
			Header[] locationHeaders = response.getHeaders("Location");
			http_client.getConnectionManager().shutdown();

			if(locationHeaders == null || locationHeaders.length == 0)
				throw new Exception("Location header was not found");

			// Recurses on the last Location value. The chain ends when a response has no Location
			// header or the request throws, and the URL reached at that point is returned.
			String scheme = locationHeaders[locationHeaders.length-1].getValue();
			url = BluTrumpetHandler.redirectToGooglePlay(scheme);

		} catch (Exception e) {
		}

		return url;
	}
	
	public boolean isReady(){
		return done;
	}
	
	public boolean isError(){
		return error;
	}

}
