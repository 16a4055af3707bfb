/*
 * Runs the launch screen: it prepares analytics, default settings and the saved rating choice,
 * then loads a remote configuration in a background task while a delayed progress dialog covers
 * slow loads. setOnline checks that configuration text, caches it in shared preferences and copies
 * its tagged values into public static fields that other classes read, such as feed URLs, item
 * counts, images, cache lifetime and popup texts. When the task ends, the screen either reports a
 * connection or server problem and closes, or shows an optional second splash and then opens Drip.
 * Static helpers for the rating dialog, notification levels and connectivity are shared with other
 * screens.
 */
package prireto.samsung.galaxy.note101;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.io.IOException;
import java.sql.Time;

public class splash extends Activity
{
	/**
	 * Cache lifetime in milliseconds; this starting value of 10,000,000 ms holds only until
	 * setOnline replaces it from the configuration.
	 */
	public static long EXPIRATION_TIME = 10*1000*1000;
	public static final String PACKAGE_NAME = "prireto.samsung.galaxy.note101";
	public static final String FULL_PRODUCT_NAME = "Samsung Galaxy Note 10.1";
	
	public static final String LOGO_NAME = "Galaxy Note 10.1";

	public static final int KeepLastThumbnailsInCache = 200;
	
	public static String BASE_FEED_URL = "http://feeds.example/samsung/galaxy_note_10_1/rss.xml";
		
	public static String lead_feed;
	/**
	 * Latest-feed URL; setOnline rebuilds it with the item count from the configuration, and this
	 * default asks for 20 posts, matching late_feed_item.
	 */
	public static String late_site_name = BASE_FEED_URL+"?linkto=source&content=full&posts=20&atts=true";
	public static String late_feed_item="20";
	public static String pop_feed_item;
	/**
	 * Seconds the second splash image stays up before Drip opens; onPostExecute multiplies it by
	 * 1000.
	 */
	public static final int SPLASH_DELAY = 6;
	
	public static String online_config;
	/**
	 * Second splash image built by setOnline, or null when the configuration gives no URL;
	 * onPostExecute uses null to skip the extra wait.
	 */
	public static BitmapDrawable sMap;
	public static final String DEVICE_CAHNGE_FLAG = "DeviceChange";
	/**
	 * Shared progress dialog; the delayed runnable replaces it, and onPause, onDestroy and
	 * onPostExecute close or hide it.
	 */
	public static ProgressDialog dialog;
	public static final int ALLRIGHT = 2;
	/**
	 * Return codes of setOnline; DownloadTask compares its result against the problem code.
	 */
	public static final int INTERNET_CONNECTIVITY_PROBLEM = 1;
	/**
	 * Banner bitmap decoded from the downloaded banner file, or set to null when the
	 * configuration's ad flag is 1 or 0.
	 */
	public static Bitmap bMap;
	public static boolean is_admob = false;
	public static boolean from_sync = false;
	public static final boolean noAnimation = false;
	public static String popupText, wallPostTitle, wallPostDescription;
	public static final boolean retrievedDeviceConfig = false;
	public static final boolean sourceOfDeviceConfig = false;
	
	/**
	 * Set only when the configuration gives no banner URL and its ad flag is 0.
	 */
	public static boolean no_banner_atall = false;
	public static boolean firstRun = false;
	public static boolean isUpgrade = false;
	
	/**
	 * Display rotation read in onCreate, later replaced by the configuration's orientation
	 * constant in onConfigurationChanged.
	 */
	public static int orientation;
	/**
	 * Screen size in pixels, with width and height swapped for rotation value 2 (see onCreate).
	 */
	public static int scrH,scrW;
	
	//1 means rated, 2 means sent feedback
	public static Integer rateAction;
		
	public static Resources resources;

	public static final int rateAppDialog = 0;

	public static boolean use_caching_proxy = false;
	public static Integer articlesViewed=0;
	/**
	 * Number of read articles the rate popup label reports; setOnline reads it from the
	 * configuration and falls back to 3.
	 */
	public static int rateAppThreshold = 3;
	public static Integer rateFilesLoaded=0;
	public static boolean doneAndroidShare = false;
	
	/**
	 * Server client created by the background task; both failure messages read its last responding
	 * host.
	 */
	public serverCom scom;

	public ImageView splash_2;
	
	private Handler handler = new Handler();
	/**
	 * Delayed runnable that opens the progress dialog; kept so onPostExecute can cancel it.
	 */
	private Runnable dialogRunner = null;
	
	/**
	 * Created with the activity on the main thread, so its messages run there; DownloadTask sends
	 * one when setOnline reports a problem, and it shows a toast and closes the screen.
	 */
	Handler configHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				String message = "Can't connect to our servers. Please make sure you have Internet connection and try again.";
				// A host name containing "prireto" means a server answered, so the message points
				// at server issues instead of the user's connection.
				if (scom != null && scom.getLastRespondingHostName().contains("prireto"))
					message = "We seem to be experiencing server issues, but we're on it! Please try again later, sorry for the inconvenience";
				
					Toast.makeText(splash.this, message, Toast.LENGTH_LONG).show();
				
				finish();
			}
		};
	
	/**
	 * Static so other screens can call it too; the activity context loads default preference
	 * values, the application context sets up analytics, and setTimestamp decides whether Drip.t
	 * gets the current time.
	 */
	public static void setEnvironment(Context activityContext, boolean setTimestamp, Context appContext)
	    {
	    	SafeGoogleAnalyticsTracker.getInstance(appContext);
	        PreferenceManager.setDefaultValues(activityContext, R.xml.settings_menu, false);
	        // nothing saved yet: above 3, so that the rate popup may show
	        String rated = new Settings("AppRated").ReadSettings(activityContext);
	        // A saved value is parsed as a number, so "1" after rating and "2" after feedback come
	        // back as those actions.
	        rateAction = rated.length() > 0 ? Integer.valueOf(rated) : 4;
	        if (setTimestamp)
	    	{
	    		Drip.t = new Time(System.currentTimeMillis());
	    	}
	    }
	
		@Override 
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// Sensor portrait exists from API level 9; older devices keep the default orientation.
			if (android.os.Build.VERSION.SDK_INT >=9 )
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			
			setEnvironment(this, true, getApplicationContext());
		   
			// The load starts before the layout is set; its result arrives on the main thread only
			// after onCreate returns, so splash_2 and dialogRunner are set by then.
			startDownloadTask();
			
			resources = getResources();
			
		    // Must come before setContentView, as requestWindowFeature requires.
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    
		    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		    
	        orientation = display.getOrientation();
	        
	        // Rotation 1 and any other value keep the reported width and height; rotation 2 swaps
	        // them, so a display reporting 800 by 1280 there gives scrW 1280 and scrH 800.
	        switch (orientation)
		    {
		    case 1:
		    	scrW = display.getWidth();
		    	scrH = display.getHeight();
		    	break;
		    case 2:
		    	scrH = display.getWidth();
		    	scrW = display.getHeight();
		    	break;
		    default:
		    	scrW = display.getWidth();
		    	scrH = display.getHeight();
		    }
		    
		    
	        handler = new Handler();
	        setContentView(R.layout.splash);	
	        splash_2 = (ImageView) findViewById(R.id.SplashImg);
	        startLoadingDialog();
		}
		 
		/**
		 * The dialog appears only if loading still runs after 6,000 ms; onPostExecute removes the
		 * runnable, so fast loads never show it.
		 */
		protected void startLoadingDialog()
		{
			dialogRunner = new Runnable() {
                public void run() {
                    try {
						// Dismisses any dialog left from an earlier run before showing a new one;
						// exceptions while showing are ignored.
						if (dialog != null)
							dialog.dismiss();
						dialog = ProgressDialog.show(splash.this,"", "Loading. Please wait...", true);
					} catch (Exception e) {
					}
                }};
		   // A fresh handler replaces the field, and onPostExecute removes the runnable from this
		   // same handler.
		   handler = new Handler();
	       handler.postDelayed(dialogRunner,6_000);
		}
		
		//returns 1 on problem, 2 on success
		public static int setOnline(Context context, serverCom sCom, boolean getLateMorePop, boolean invalidateFiles)
		{
			// Starts from the config URL stored as a string resource; the same variable then holds
			// the downloaded text.
			online_config = context.getResources().getString(R.string.config_url);
			
			downloadMan dm = new downloadMan();
			try {
				online_config = sCom.getAns(online_config, "", "");
				SharedPreferences configCache = context.getSharedPreferences("Prireto", Context.MODE_PRIVATE);
				SharedPreferences.Editor configCacheEd = configCache.edit();	
				// Text without a closing </SETTINGS> tag counts as a failed download, and nothing
				// is cached.
				if (online_config.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") || !online_config.contains("</SETTINGS>"))
				{
					return(INTERNET_CONNECTIVITY_PROBLEM);

				}
				else
				{
					// Only full configurations reach the cache, stored under the "Prireto" key in
					// the "Prireto" preferences file.
					configCacheEd.putString("Prireto",online_config);
					configCacheEd.commit();
				}
			}
			catch (IOException e1) {
				e1.printStackTrace();
				return(INTERNET_CONNECTIVITY_PROBLEM);
			}
			
			
			// The error text is stored in online_config so that onPostExecute, which compares
			// against the same text, treats the load as failed.
			if (online_config.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") || !online_config.contains("<LATEST_FEED_ITEMS>"))
			{		
				online_config = "No RSS feed seems to be available in the URL which was entered, please try again.";
				
				return(INTERNET_CONNECTIVITY_PROBLEM);
			}
			else
			{					
				//see that the Config page has second spash url, then reload second spash image
				String splash_url = online_config.substring(online_config.indexOf("<SECOND_SPLASH>")+"<SECOND_SPLASH>".length(), online_config.indexOf("</SECOND_SPLASH>"));

				// Each tagged value below is cut out by substring between its opening and closing
				// tag, so every tag pair must be present; an empty value selects the fallback.
				if (splash_url.length() > 0)
				{
					String file_name;
					
					// Any URL not ending in ".png" is saved under a jpg name; the image is read
					// back from cacheDir/thumbnails under the same file name passed to
					// DownloadFromUrl.
					if (splash_url.endsWith(".png"))
						file_name =  "splash2.png";
					else
						file_name =  "splash2.jpg";
						
					dm.DownloadFromUrl(splash_url, file_name,context);
					String where = context.getCacheDir() + "/thumbnails/" + file_name;
						
					
					sMap = new BitmapDrawable(resources, where);
				}
				else
					sMap = null;
						
						
				//cache lifetime is given in minutes
				String cache_experation = online_config.substring(online_config.indexOf("<CACHE_TTL>")+"<CACHE_TTL>".length(), online_config.indexOf("</CACHE_TTL>"));
				// CACHE_TTL is in minutes; for example 15 gives 15 * 60 * 1000 = 900,000 ms, and
				// an empty value gives 750,000 ms, which is 12.5 minutes.
				if (cache_experation.length() > 0)
					EXPIRATION_TIME = Integer.valueOf(cache_experation) * 60 * 1000;
				else
					EXPIRATION_TIME = 750_000;
				
				//see if the Config page has banner url, then switch banner image
				String banner_url = online_config.substring(online_config.indexOf("<BANNER_URL>")+"<BANNER_URL>".length(), online_config.indexOf("</BANNER_URL>"));
				// A banner URL takes priority; the ad settings are read only when it is empty.
				if (banner_url.length() > 0)
				{
					String file_name;
					
					if (banner_url.endsWith(".png"))
						file_name =  "banner.png";
					else
						file_name =  "banner.jpg";
					
					dm.DownloadFromUrl(banner_url, file_name,context);
					String where = context.getCacheDir() + "/thumbnails/" + file_name;
					bMap =  BitmapFactory.decodeFile(where);
				}
				else
				{
					// Ad flag "1" clears the banner and sets the publisher id from ADMOB_ACCOUNT;
					// "0" clears it and turns banners off entirely; any other value leaves bMap
					// and no_banner_atall unchanged.
					if (online_config.substring(online_config.indexOf("<ADMOB_ENABLED>")+"<ADMOB_ENABLED>".length(), online_config.indexOf("</ADMOB_ENABLED>")).equalsIgnoreCase("1"))
					{
						bMap =  null;
						String admob_key = online_config.substring(online_config.indexOf("<ADMOB_ACCOUNT>")+"<ADMOB_ACCOUNT>".length(), online_config.indexOf("</ADMOB_ACCOUNT>"));
						AdManager.setPublisherId(admob_key);
						
					}
					else if (online_config.substring(online_config.indexOf("<ADMOB_ENABLED>")+"<ADMOB_ENABLED>".length(), online_config.indexOf("</ADMOB_ENABLED>")).equalsIgnoreCase("0"))
					{
						bMap =  null;
						no_banner_atall = true;
					}
				}	
				late_feed_item = online_config.substring(online_config.indexOf("<LATEST_FEED_ITEMS>")+"<LATEST_FEED_ITEMS>".length(), online_config.indexOf("</LATEST_FEED_ITEMS>"));
	    		// For example a value of 30 gives a URL ending in "posts=30&atts=true"; an empty
	    		// value restores 20 posts.
	    		if (late_feed_item.length() >0)
	    			late_site_name = BASE_FEED_URL+"?linkto=source&content=full&posts="+late_feed_item+"&atts=true";
	    		else
	    		{
	    			late_site_name = BASE_FEED_URL+"?linkto=source&content=full&posts=20&atts=true";
	    			late_feed_item = "20";
	    		}
						
		    	pop_feed_item = online_config.substring(online_config.indexOf("<POPULAR_FEED_ITEMS>")+"<POPULAR_FEED_ITEMS>".length(), online_config.indexOf("</POPULAR_FEED_ITEMS>"));
		    	
		    	// An empty popular count defaults to "10"; the count stays a string.
		    	if (pop_feed_item.length() <1)
	    			pop_feed_item = "10";		    	
		    	
		    	popupText = online_config.substring(online_config.indexOf("<INSTALL_POPUP>")+"<INSTALL_POPUP>".length(), online_config.indexOf("</INSTALL_POPUP>"));
		    	// The %fullname% placeholder in each of the three texts becomes "Samsung Galaxy
		    	// Note 10.1".
		    	popupText = popupText.replace("%fullname%", FULL_PRODUCT_NAME);
		    	
		    	wallPostTitle = online_config.substring(online_config.indexOf("<WALL_POST_TITLE>")+"<WALL_POST_TITLE>".length(), online_config.indexOf("</WALL_POST_TITLE>"));
		    	wallPostTitle = wallPostTitle.replace("%fullname%", FULL_PRODUCT_NAME);
		    	
		    	wallPostDescription = online_config.substring(online_config.indexOf("<WALL_POST_DESC>")+"<WALL_POST_DESC>".length(), online_config.indexOf("</WALL_POST_DESC>"));
		    	wallPostDescription = wallPostDescription.replace("%fullname%", FULL_PRODUCT_NAME);
		    	
		    	String proxySource = online_config.substring(online_config.indexOf("<IMAGE_PROXY>")+"<IMAGE_PROXY>".length(), online_config.indexOf("</IMAGE_PROXY>"));
		    	
		    	// Matched case-insensitively; any other value, empty included, turns the caching
		    	// proxy off.
		    	if (proxySource.equalsIgnoreCase("prireto-resizer"))
		    		use_caching_proxy = true;
		    	else
		    		use_caching_proxy = false;
		    	
		    	String rate_articles = online_config.substring(online_config.indexOf("<RATE_POPUP_ARTICLES>")+"<RATE_POPUP_ARTICLES>".length(), online_config.indexOf("</RATE_POPUP_ARTICLES>"));
		    	// An empty value keeps the default of 3; a non-numeric one makes parseInt throw
		    	// NumberFormatException.
		    	rateAppThreshold = rate_articles.length() > 0 ? Integer.parseInt(rate_articles) : 3;

		    	//load items only if requested and no other load is running
				if (getLateMorePop && Lead.loadingMoreItems.compareAndSet(false, true))
				{
					// Cleared before loading so the list may fetch further items again.
					Lead.no_more_items = false;			    											
					Lead.loadItems(context, dm, sCom, invalidateFiles);
					// Releases the flag so a later call can load.
					Lead.loadingMoreItems.set(false);				
				}
		    	return(ALLRIGHT);
			}
		}
		
	    @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);
	        // Stores the configuration's orientation constant rather than the display rotation
	        // that onCreate stored.
	        orientation = newConfig.orientation;
	    }
	    @Override
	    public void onStop()
	    {
	    	super.onStop();
	    }
		
		@Override
		public void onDestroy()
		{

			// The dialog is static, so it may come from this or an earlier splash; errors while
			// closing it are ignored.
			if (dialog!=null)
			{
				try {
					dialog.hide();
					dialog.dismiss();
				}
				catch (Exception ex)
				{
					
				}
				
			}
			super.onDestroy();
		}
		  @Override
		  public void onStart()
		  {
		    //detect if version has changed
			PackageManager pm = this.getPackageManager();
			
			// Stays null if the package lookup fails, and isUpgrade then keeps its previous value.
			String currentVersionName=null;
			
			try {
				PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
				currentVersionName = pi.versionName;
			}
			catch (Exception ex)
			{
			
			}
			
			String savedVersion = new Settings("PriretoVersion").ReadSettings(this);
			
			// An empty saved version differs from any non-empty version name, so a first run also
			// sets isUpgrade and is tracked as an upgrade.
			if (currentVersionName != null)
				isUpgrade = !savedVersion.equalsIgnoreCase(currentVersionName);
			
			if ("".equals(savedVersion))
				firstRun = true;
			
			if (isUpgrade)
				SafeGoogleAnalyticsTracker.getInstance(this.getApplicationContext()).trackEvent("Upgrades", currentVersionName, FULL_PRODUCT_NAME, 1);
		    super.onStart();
		  }
		  
		  @Override
		  public void onRestart()
		  {
		    super.onRestart();
		    // Coming back to a stopped splash closes it instead of repeating the launch.
		    this.finish();
		  }
		  
		  @Override
		  public void onResume()
		  {
		    super.onResume();
		  }
		  @Override
		  public void onPause()
		  {
		    super.onPause();
		   
			// Closes the dialog when the screen pauses; errors while closing are ignored.
			if (dialog!=null)
			{
				try {
					dialog.hide();
					dialog.dismiss();
				}
				catch (Exception ex)
				{
					
				}
				
			}
		  }
		  
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{
					boolean RetVal;
					
					// Back sends the task to the background and consumes the key, so the splash is
					// not finished; other keys get default handling.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{					
						moveTaskToBack(true);
						RetVal = true;				
					}
					else
					{				
						RetVal = super.onKeyDown(keyCode, event);				
					}		
					return(RetVal);
			}
			
					
			/**
			 * Builds a rate dialog labelled by what led to it, e.g. "Read 3 articles" with the
			 * default threshold or "Shared an article" after a share. Each button logs its choice
			 * with that label, dismisses the dialog and saves the action in rateAction and the
			 * "AppRated" setting, 1 for rating and 2 for feedback. Cancelling saves nothing.
			 */
			public static Dialog createRateDialog(int id, final Context runContext, final String ver, final Context appContext)
			{
	        	        	
	            Dialog dialog = null;
	            String s;
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(runContext);
	            
	            if (doneAndroidShare)
	            	s = "Shared an article";
	            else
	            	s = "Read "+rateAppThreshold+" articles";
	            
	            SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Rate Popup", s, "Popup", 1);
	            
	            builder.setMessage("Show your support by rating it 5 stars!\nDon't think it deserves 5 stars? Tell us why.\nThanks!");
           		builder.setTitle("Like our app?");        
           		builder.setCancelable(true);
           		// Final copy of the label so both click listeners can capture it.
           		final String statsTag = s;            		
           		builder.setPositiveButton("Rate 5 Stars", new DialogInterface.OnClickListener() {                    
	           		public void onClick(DialogInterface dialog, int id)
	           		{
            			Intent result=new Intent(Intent.ACTION_VIEW);
                		// NEW_TASK lets the store page open even when runContext is not an
                		// activity.
                		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		result.setData(Uri.parse("market://details?id="+PACKAGE_NAME));
                		
                		runContext.startActivity(result);
	            		
	            		SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Rate Popup", statsTag, "Rate", 1);
	            		dialog.dismiss();
	            		Settings rateSettings = new Settings("AppRated");
	            		rateAction = 1;
	            		rateSettings.WriteSettings(runContext, "1");
	                
	           		}          
	               
           		});
           		
	            builder.setNeutralButton("Feedback", new DialogInterface.OnClickListener() 
	           	{
	            	public void onClick(DialogInterface dialog, int which)
	            	{
	            		Prireto.StartContactUsActivity(runContext);
	            		SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Rate Popup", statsTag, "Feedback", 1);
	            		dialog.dismiss();
	            		Settings rateSettings = new Settings("AppRated");
	            		rateAction = 2;
	            		rateSettings.WriteSettings(runContext, "2");
	            	}
	            	
                });
	            
            	
            	dialog = builder.create();
          
            
			return dialog;
			}
	
		/**
		 * Maps the notification preference index to a level string: 0 gives "Off", 1 gives "5", 2
		 * gives "3", 3 gives "2", 4 gives "0", and any other value falls back to "2", the same as
		 * 3.
		 */
		public static String getNotificationLevel(int c2dmLevelPref)
		{
			String s;
			
			switch (c2dmLevelPref)
			{
				case 0:
					s = "Off";
					break;
				case 1:
					s = "5";
					break;
				case 2:
					s = "3";
					break;
				case 3:
					s = "2";
					break;
				case 4:
					s = "0";
					break;
				default:
					s = "2";
					break;
			}
		
			return s;
		}
	
		// Function to test if there is an Active Connection
		public static boolean testConnectivity(Context context)
		{	
			ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = conMgr.getActiveNetworkInfo();
			// False when no network is active or the active one is not connected.
			boolean hasConnectivity = (ni != null && ni.isConnected());		
			return hasConnectivity;
		}
	
		class DownloadTask extends AsyncTask<String, Void, Object> 
		{
	
			/**
			 * Runs off the main thread: it loads user data, records the action time, creates scom
			 * and loads the configuration and items with invalidateFiles false.
			 */
			protected Void doInBackground(String... args)
			{
				UserData.getInstance().getUserData(UserData.C2DMInfo);
				UserData.getInstance().getUserData(UserData.LocaleInfo);
				((UserStatsInfo)UserData.getInstance().getUserData(UserData.StatsInfo)).updateLastActionTime();			
				scom = new serverCom();
				int flag = setOnline(splash.this, scom, true, false);
				
				// The message is handled on the main thread, where showing the toast and finishing
				// are done.
				if (flag == splash.INTERNET_CONNECTIVITY_PROBLEM)
					configHandler.sendMessage(handler.obtainMessage());
			
				return(null);
			}

			/**
			 * Runs on the main thread after the load; hiding the dialog and removing the pending
			 * runnable keep a late progress dialog from appearing.
			 */
			protected void onPostExecute(Object result) {	
				
		    	if (dialog != null)
		    		dialog.hide();
		    	
		    	if (handler != null && dialogRunner!=null)
		    		handler.removeCallbacks(dialogRunner);
		    	
				// Failure when either value is missing or holds the error text that setOnline
				// stores.
				if (online_config==null || lead_feed==null || online_config.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") || lead_feed.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again."))
				{
					String message = "Can't connect to our servers. Please make sure you have Internet connection and try again.";
					if (scom != null && scom.getLastRespondingHostName().contains("prireto"))
						message = "We seem to be experiencing server issues, but we're on it! Please try again later, sorry for the inconvenience";
					
						Toast.makeText(splash.this, message, Toast.LENGTH_LONG).show();
					
					finish();
				}										
				else if (sMap != null)
				{
					// the second splash from the config shows before the main screen opens
					splash_2.setImageDrawable(sMap);
					// Keeps the second splash on screen for SPLASH_DELAY * 1000 = 6,000 ms before
					// opening Drip.
					handler.postDelayed(new Runnable() {
						public void run() {
							moveToDripClass();
						}
					}, SPLASH_DELAY * 1000);
				}
				else				
					 moveToDripClass();
			}

		}
		
		protected void startDownloadTask()
		{
			new DownloadTask().execute("");
		}

		/**
		 * Opens Drip as single-top and forwards the DeviceChange flag from the launching intent;
		 * getBoolean gives false when extras exist without that key. Finishing keeps the splash
		 * out of the back stack.
		 */
		protected void moveToDripClass()
		{
			Intent intent = new Intent(this.getApplicationContext(), Drip.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (this.getIntent().getExtras() != null)
				intent.putExtra(DEVICE_CAHNGE_FLAG, this.getIntent().getExtras().getBoolean(DEVICE_CAHNGE_FLAG));
			startActivity(intent);	
			this.finish();
		}
}
