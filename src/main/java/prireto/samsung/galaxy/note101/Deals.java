/*
 * Shows one feed item at a time as styled HTML in a WebView, using a feed text cached in
 * SharedPreferences for up to one day. The feed is fetched with scom.getAns and split on "<item>".
 * The description of the item at a persisted index is shown, and the index is then advanced so the
 * next launch shows the following item. The back key asks for confirmation, then cancels the
 * download tasks in Lead and Categories before leaving. Resume and pause hide and then restore
 * Drip's shared banner and this activity's top bar.
 */
package prireto.samsung.galaxy.note101;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;

public class Deals extends Activity {
	/**
	 * Three preference files are used: the feed text under cache_key, its fetch time in a file
	 * named cache_key + "T", and the rotating item index in "WHICH_DEAL".
	 */
	public SharedPreferences Deals_cache, Deals_time_cache, DealsWhichcache;
	public SharedPreferences.Editor Deals_cache_ed, Deals_time_cache_ed, DealsWhichcache_ed;
	public serverCom scom = new serverCom(); 
    public RelativeLayout topBar;
    /**
     * 1000*60*60*24 = 86,400,000, which is still within int range before it is widened to long.
     */
    private final long CACHE_EXPIRATION = 1000*60*60*24;//1 day in milli secs

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no online config, the launch activity is started with CLEAR_TOP and this one
		// finishes, so none of the setup below runs.
		if(splash.online_config == null){
			final Context context = getBaseContext();
    		PackageManager pm = context.getPackageManager();
    		Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
    		intent.addFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();
    	}else{
		
		Drip.banner_place.setVisibility(View.GONE);
		// requestWindowFeature has to run before setContentView at 60, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String webApi = "";
		String total = "";
				
		Intent myIntent = getIntent();
	    Bundle ReceivedData = myIntent.getExtras();
	    String site_name = ReceivedData.getString("site_name");
		// Slashes become underscores because SharedPreferences file names may not contain a path
		// separator, e.g. "a/b" becomes "a_b".
		String cache_key = site_name.replaceAll("/", "_");
		
		Deals_cache = getSharedPreferences(cache_key, Context.MODE_PRIVATE);
    	Deals_cache_ed = Deals_cache.edit();
    	Deals_time_cache = getSharedPreferences(cache_key + "T", Context.MODE_PRIVATE);
    	Deals_time_cache_ed = Deals_time_cache.edit();
    	DealsWhichcache = getSharedPreferences("WHICH_DEAL", Context.MODE_PRIVATE);
		DealsWhichcache_ed = DealsWhichcache.edit();
		
		
        
	    setContentView(R.layout.about);
	    topBar = (RelativeLayout)findViewById(R.id.SourceTopBar);
	    topBar.setVisibility(View.GONE);

		try {//Getting webApi from server. If fail getting message from cache
			// The default of 0 makes the first run always count as expired and fetch.
			long last_refresh = Deals_time_cache.getLong(cache_key + "T", 0);
			// Example: a stored time of 1,000 and Drip.t at 86,401,001 give 86,400,001, which is
			// over the limit, so the feed is refetched.
			if((Drip.t.getTime() - last_refresh) > CACHE_EXPIRATION){
				webApi = scom.getAns(site_name, "", "");
				if(!webApi.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.")){
					Deals_cache_ed.putString(cache_key, webApi);
					Deals_cache_ed.commit();
					Deals_time_cache_ed.putLong(cache_key + "T", Drip.t.getTime());
					Deals_time_cache_ed.commit();
				}else{
					// The default here is the failure message itself, so with no cached copy that
					// message goes on to the parser.
					webApi = Deals_cache.getString(cache_key, webApi);
				}
			}else if(Deals_cache.contains(cache_key)){
				webApi = Deals_cache.getString(cache_key, webApi);
			}
		} catch (IOException e1) {
			// On I/O failure the cached feed is used, or "" when none was saved.
			webApi = Deals_cache.getString(cache_key, webApi);
		}
		webApi = Lead.validator(webApi);
		// Element 0 is the text before the first "<item>", so item indices start at 1.
		String[] item_parse = Lead.splitter(webApi, "<item>");
		
		int which_deal = DealsWhichcache.getInt("WHICH_DEAL", 1);
		
		if(which_deal <= (item_parse.length-1) && item_parse[which_deal].indexOf("</description>") != -1){
			// 13 is the length of "<description>", so the substring starts just after the opening
			// tag.
			total = item_parse[which_deal].substring(item_parse[which_deal].indexOf("<description>") + 13, item_parse[which_deal].indexOf("</description>"));
        	//Scale the width value in the description to the screen width
        	int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        	// Only the first width value is scaled, and its optional quote is kept; a screen 800
        	// wide gives 800*300/480 = 500, so width="600" becomes width="500".
        	total = total.replaceFirst("width=([\"']?)\\d+", "width=$1" + screenWidth*300/480);
        	String temp_link = item_parse[which_deal].substring(item_parse[which_deal].indexOf("<link>") + 13, item_parse[which_deal].indexOf("</link>"));
	
	}else{
		total = "<h1>Error getting Offers</h1><p>Please try again later</p>";
	}
		
	// Example with 4 parts (a header and 3 items): indices run 1, 2, 3 and then reset to 1. With
	// no items the index resets to 1 as well.
	if((which_deal + 1) > (item_parse.length-1)){
		which_deal = 1;
		DealsWhichcache_ed.putInt("WHICH_DEAL", which_deal);
	}else{
		which_deal++;
		DealsWhichcache_ed.putInt("WHICH_DEAL", which_deal);
	}
	DealsWhichcache_ed.commit();
	
    // The fonts and relative URLs resolve against the base URL given at 128, which is the app's
    // asset folder.
    webApi = "<html html dir=\"ltr\" xmlns=\"http://www.w3.org/1999/xhtml\"" +
    		"xml:lang=\"en\"><head>" +
    		"<style type='text/css'>" +
    		"img {max-width: 100%;height:initial;} div,p,span,a {max-width: 100%;}" +
    		"@font-face {font-family: Arial Rounded MT Bold; src: url('arlrdbd.ttf')}" +
    		"@font-face {font-family: Arial Bold; src: url('arialbd.ttf')}" +
    		"@font-face {font-family: Arial; src: url('arial.ttf')}" +
    		"h1 {margin:0 0 0.5em 0;padding:0.25em 0 0 0;font-family: Arial Rounded MT Bold, Arial; font-" +
    		"size:1.6em; color:#454545;}" +
    		"div {text-align: center; font-family: Arial; color: #505050; font-size: 0.8em; margin:10px " +
    		"10px; text-shadow: 0 1px 1px rgba(255, 255, 255, 0.4)}" +
    		"</style></head></head><body style='background-color:#F9FAFC;margin:0;padding:0;'><center>" + total + "</center>" +
    		"</body></html>";
    
    WebView webView = (WebView)findViewById(R.id.aboutWebView);
    WebSettings webSettings = webView.getSettings();
    webSettings.setSavePassword(true);
    webSettings.setSaveFormData(true);
    webSettings.setJavaScriptEnabled(false);
    webSettings.setSupportZoom(true);
    webView.setWebChromeClient(new WebChromeClient());
    webView.loadDataWithBaseURL("file:///android_asset/", webApi, "text/html", "utf8", "");

	}
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  {  
        if (keyCode == KeyEvent.KEYCODE_BACK)  {
        	// The event is consumed, so Back alone never closes the activity; only the dialog's OK
        	// does.
        	new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Exit")
            .setMessage("Are you sure you want to leave?")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Pending downloads in both static lists are cancelled before finishing.
                	for( Lead.ThumsDownTask dt : Lead.downloadTasks ){
        				dt.cancel(true);
        			} 
        			for( Categories.FollowThumsDownTask dt :  Categories.downloadTasks){
        				dt.cancel(true);
        			} 
        			finish();
        			moveTaskToBack(true);
                }}).show();
            return true;
        }else
        	return super.onKeyDown(keyCode, event);
    }
	
    @Override
	public void onStop()
	{
    	super.onStop();
    	
	}

    @Override
	public void onDestroy()
	{           
        super.onDestroy();
        // Only a positive count is persisted, stored as a string under "ArticlesViewsCounter".
        if(splash.articlesViewed != null && splash.articlesViewed > 0){
			Settings articleViewsSettings = new Settings("ArticlesViewsCounter");
			articleViewsSettings.WriteSettings(this, splash.articlesViewed.toString());
		}
    }
    
    @Override
	public void onStart()
	{
    	super.onStart();
    }
    
    @Override
    public void onRestart()
    {
    	super.onRestart();
    }

    @Override
    public void onResume()
    {    	
    	super.onResume();
    	// onPause at 199 reverses these changes; it shows the banner again only when
    	// splash.no_banner_atall is false.
    	Drip.pop_bar.setVisibility(View.GONE);    	
    	//Google Analytics
        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView("/Samsung Galaxy Note 10.1/Deals/");
		if(Drip.dialog != null)Drip.dialog.hide();
		Drip.banner_place.setVisibility(View.GONE);
		topBar.setVisibility(View.GONE);
		
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	if(!splash.no_banner_atall){//If there are banners at all
    		Drip.banner_place.setVisibility(View.VISIBLE);
    	}
    	topBar.setVisibility(View.VISIBLE);
    }
	
		
	}
