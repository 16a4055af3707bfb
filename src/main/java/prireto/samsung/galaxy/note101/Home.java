/*
 * Shows articles one per page in a horizontally swiping pager of WebViews. The rows come from a
 * content-provider cursor chosen by the launching intent's data URI and extras. createSingleView
 * opens that cursor, counts its rows and fills the current-article fields through
 * fetchContentValues. The pager adapter draws each page from those fields, and the share, source
 * and download buttons act on them, so the cursor position and the fields must always follow the
 * visible page. When the user nears the end, a worker thread loads more items and re-queries, then
 * hands the new cursor back to the UI thread, where a trailing "Loading..." page is filled in
 * place. Zoom, back navigation, notification removal, the ad banner and analytics all hang off
 * this same state.
 */
package prireto.samsung.galaxy.note101;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.bestappsmarket.android.affiliate.BAMUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.ErrorReporter;

public  class Home extends Activity {
	public SafeWebView webView;

	public Button android_share_btn;

	/**
	 * Static, so the share-target scan in onCreate runs once per process; later instances reuse
	 * hasFB, hasTwitter, fbApp and twitterApp.
	 */
	private static  boolean hasFB=false;

	private static  boolean hasTwitter =false;

	/**
	 * Set after the first share-target scan; while it is true, onCreate skips querying the package
	 * manager.
	 */
	private static boolean checkedFBTwitter=false;

	private static ResolveInfo fbApp;

	private static ResolveInfo twitterApp;



	private Uri myUri;
	public static RelativeLayout home_banner_place; 
	public static LinearLayout main_home;
	public static AdView home_ad;
	public ImageView bannerAlternate;
	
	private ViewPager swipePager;

	private String item,post_id,link,desc,data_encoded,fileName,post_link,post_date,thumb_url,post_credit;
	/**
	 * position is both the pager page and the cursor row of the visible article. origin holds one
	 * of the ORIGIN_ constants from the intent and decides back-key behaviour, view counting and
	 * analytics.
	 */
	private int flag,position,origin;
	/**
	 * TriggredByZoom makes the next onPageSelected ignore the page change caused by re-setting the
	 * adapter after a zoom step. wasTriggredByButton only picks the "Button" or "Swipe" event
	 * label and is reset after every page change.
	 */
	private boolean TriggredByZoom,wasTriggredByButton;
	private Button android_read_source;
	public static final int ORIGIN_LIST=0;
	public static final int ORIGIN_SAMPLER=1;
	public static final int ORIGIN_WIDGET=2;
	public static final int ORIGIN_NOTIFICATION=3;
	public static LoginButton mLoginButton;
	ImageView secondSep,thirdSep;
	/**
	 * A download of more items starts once the selected page is within this many pages of the last
	 * real row. For example, 10 rows and page 7 give 10 <= 7+1+2.
	 */
	public static final int NEXT_PAGE_DOWNLOAD_THRESHOLD = 2;
	/**
	 * Row count of c, which is the number of real pages; the adapter adds one placeholder page
	 * while more items may still arrive.
	 */
	private int numberOfDrips;
	/**
	 * Null means the default filter "app_type <= ?". refreshQueryAdapter adds an OR on the current
	 * post_id so that post stays in the list after the filter changes.
	 */
	private String query = null;
	private boolean gotNewIntent=false;
	/**
	 * One cursor shared by the whole activity. The adapter moves it while building pages, so any
	 * code that reads fields must first move it back to the visible row. It is replaced only on
	 * the UI thread, and the old cursor is closed.
	 */
	private Cursor c;
	public serverCom scom = new serverCom();
	/**
	 * Apps attached to the current post, reloaded by fetchContentValues; when the list is empty
	 * the download button is hidden.
	 */
	private ArrayList<AppsOfDripsProvider.Application> mApps;
	private SwipePagerAdapter swipeAdapter;
	private Button mDownloadButton;
	/**
	 * Prevents two page downloads running at once: compareAndSet in onPageSelected claims the
	 * flag, and the UI-thread cursor swap releases it.
	 */
	public AtomicBoolean isDownloading = new AtomicBoolean(false);
	Button fbButton,twitterButton;
	public static ImageView fb_share;
	/**
	 * Opens About with the text between the BANNER_LINK_TO tags of the online config; the +16
	 * skips the 16 characters of the opening tag.
	 */
	View.OnClickListener home_banner_clickt = new View.OnClickListener() {
		public void onClick(View v)
		{
			String banner_link_to = 
				splash.online_config.substring(splash.online_config.indexOf("<BANNER_LINK_TO>")+16,splash.online_config.indexOf("</BANNER_LINK_TO>"));		
			startActivity(new Intent().setClass(getApplicationContext(),About.class).putExtra("site_name", banner_link_to));
			
		}

	};

	/**
	 * Preference key under which webViewScale is saved in onPause and read back in onCreate.
	 */
	public static final String WEB_VIEW_ZOOM = "WebViewZoom";
	/**
	 * Zoom percentage for new pages. The menu moves it in steps of 25, and its items are disabled
	 * at 75 and 250.
	 */
	public int webViewScale = 100;
	
	@Override
	public void onBackPressed() {
		View swipeWelcome = findViewById(R.id.swipewelcome);
		if (swipeWelcome == null || swipeWelcome.getVisibility() == View.GONE) {
			super.onBackPressed();
		}
		else {
			swipeWelcome.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());

		// Registered here and removed in onDestroy; an apps-preferences update re-queries through
		// refreshQueryAdapter.
		UserData.getInstance().addDataListener(onDataUpdated);

		UserStatsInfo statsInfo = UserData.getInstance().getUserData(UserData.StatsInfo, false);
		// A manual fetch of the apps preferences starts only on a later visit, and only while the
		// games preference still holds -1.
		if (statsInfo.getData().mVisitCount>1) {
			UserAppsPreferencesInfo appsPreferences = UserData.getInstance().getUserData(UserData.AppsPreferencesInfo);
			if (appsPreferences.getData().games == -1) {
				appsPreferences.fetchManually(this);
			}
		}

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		Typeface  font = Typeface.createFromAsset(getAssets(),"arlrdbd.ttf");		
		TextView txt = (TextView) findViewById(R.id.site_pointer);
		txt.setTypeface(font);
		TextView txt1 = (TextView) findViewById(R.id.android_share);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) findViewById(R.id.download_button);
		txt2.setTypeface(font);
		// Looks for the two social apps' share activities among the ACTION_SEND text handlers. A
		// match counts only on screens with a density of at least 1, and the loop stops once both
		// are found.
		if (!checkedFBTwitter)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
			if (!resInfo.isEmpty()){
				for (ResolveInfo info : resInfo) {
					if ("com.facebook.katana.activity.composer.ImplicitShareIntentHandler".equals(info.activityInfo.name)) {
						if (metrics.density>=1)
						{
							hasFB=true;
							fbApp = info;
						}
					}
					if ("com.twitter.android.PostActivity".equals(info.activityInfo.name)) {
						if (metrics.density>=1)
						{
							hasTwitter=true;
							twitterApp = info;
						}
					}
					if (hasFB && hasTwitter)
						break;

				}
			}
			checkedFBTwitter=true;
		}
		mDownloadButton = (Button)findViewById(R.id.download_button);
		// Each button and its separator is made visible only when the matching app was found;
		// otherwise fbButton or twitterButton stays null, which is why later code checks them for
		// null.
		if (hasFB)
		{
			fbButton = (Button)findViewById(R.id.android_fb_share);
			fbButton.setVisibility(View.VISIBLE);
			secondSep = (ImageView)findViewById(R.id.second_top_separator);
			secondSep.setVisibility(View.VISIBLE);
		}
		if (hasTwitter)
		{
			twitterButton = (Button)findViewById(R.id.android_twitter_share);
			twitterButton.setVisibility(View.VISIBLE);
			thirdSep = (ImageView)findViewById(R.id.thrid_top_separator);
			thirdSep.setVisibility(View.VISIBLE);
		}
		android_share_btn = (Button)findViewById(R.id.android_share);
		android_read_source = (Button) findViewById(R.id.site_pointer);	
		
		// Must run before the pager is set up, because it opens c, sets position and
		// numberOfDrips, and fills the first article's fields.
		createSingleView();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Read after createSingleView but before the adapter builds any page, so the first pages
		// already use the saved zoom.
		webViewScale = prefs.getInt(WEB_VIEW_ZOOM, 100);
		
		final ImageView swipeWelcome = (ImageView) findViewById(R.id.swipewelcome);
		swipeWelcome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		try {
			// The overlay appears once per install, because the flag is written as soon as it is
			// shown; any failure simply leaves the overlay hidden.
			boolean wasSwipeWelcomeShowed =  getSharedPreferences("Prireto", Activity.MODE_PRIVATE).getBoolean("wasSwipeWelcomeShowed", false);
			if (!wasSwipeWelcomeShowed) {
				swipeWelcome.setVisibility(View.VISIBLE);
				getSharedPreferences("Prireto", Activity.MODE_PRIVATE).edit()
				.putBoolean("wasSwipeWelcomeShowed", true).commit();
			}
		}
		catch (Exception e) {

		}

		swipeAdapter = new SwipePagerAdapter();
		swipePager = (ViewPager) findViewById(R.id.awesomepager);
		swipePager.setAdapter(swipeAdapter);

		// position comes from createSingleView, so the pager opens on the article the intent asked
		// for.
		swipePager.setCurrentItem(position);
		swipePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(final int arg0) {				
				// A zoom step re-sets the adapter and selects the same page again; that selection
				// is swallowed here so it is not counted as navigation.
				if (TriggredByZoom==true)
				{
					TriggredByZoom=false;
				}
				else
				{
					try
					{
						// Moving the shared cursor and refreshing the fields makes the buttons act
						// on the newly selected article. The loading placeholder has no row, so it
						// is skipped.
						if (!swipeAdapter.isLoadingView(arg0))
						{
							c.moveToPosition(arg0);
							fetchContentValues();
						}
					} catch (Exception e)
					{
						// On failure, the old and new page and how the change was triggered are
						// attached to a silent error report instead of crashing.
						ErrorReporter.getInstance().putCustomData("Swipe-MoveFromPosition", Integer.toString(position));
						ErrorReporter.getInstance().putCustomData("Swipe-MoveToPosition", Integer.toString(arg0));
						ErrorReporter.getInstance().putCustomData("Swipe-TriggredIn", "onPageSelected");
						if (wasTriggredByButton)
							ErrorReporter.getInstance().putCustomData("Swipe-TriggeredBy", "Button");
						else
							ErrorReporter.getInstance().putCustomData("Swipe-TriggeredBy", "Swipe");

						ErrorReporter.getInstance().handleSilentException(e);
					}
					// item may be null, or the text "null", when no row was read; in that case no
					// page view is sent.
					if (item!=null && !item.equalsIgnoreCase("null")){ 

						new Thread() {
							public void run() {
								reportOnScrollChange("/Samsung Galaxy Note 10.1/Posts/"+item,0);
							}
						}.start();
					}

					// Direction comes from comparing the old position with the new page: higher
					// means next, lower means previous, and equal sends nothing.
					if (!wasTriggredByButton){ //if not triggered by button we triggered by finger track by swipe.
						if (position < arg0){
							new Thread() {
								public void run() {
									reportOnScrollChange("Next Post Swipe",1);
								}
							}.start();
						}		
						else{
							if (position > arg0){ 
								new Thread() {
									public void run() {
										reportOnScrollChange("Previous Post Swipe",1);
									}
								}.start();
							}	
						}
					}
					else
					{
						if (position < arg0){
							new Thread() {
								public void run() {
									reportOnScrollChange("Next Post Button",1);
								}
							}.start();
						}
						else
						{
							if (position > arg0){ 
								new Thread() {
									public void run() {
										reportOnScrollChange("Previous Post Button",1);
									}
								}.start();
							}	
						}
					}

					// position must be updated before the download check below, because that
					// thread leaves its cursor on this row.
					position = arg0;
					wasTriggredByButton = false;   
					// post_id was refreshed above only when the page is a real row; on the
					// placeholder it still names the previous article.
					removeNotification(post_id); //when user sees the notification removes the current from the notification bar
					// On the placeholder page every article action is disabled, because the fields
					// still hold the previous article.
					if (swipeAdapter.isLoadingView(arg0)){
						if (fbButton != null)
							fbButton.setEnabled(false);
						if (twitterButton != null)
							twitterButton.setEnabled(false);
						android_share_btn.setEnabled(false);
						android_read_source.setEnabled(false);
						mDownloadButton.setVisibility(View.GONE);
					}
					else{
						if (fbButton != null)
							fbButton.setEnabled(true);
						if (twitterButton != null)
							twitterButton.setEnabled(true);
						android_share_btn.setEnabled(true);
						android_read_source.setEnabled(true);
						if (mApps.size() != 0){
							mDownloadButton.setVisibility(View.VISIBLE);
						}
						else{
							mDownloadButton.setVisibility(View.GONE);
						}
					}               
					boolean no_more_items;
					// The feed decides which no_more_items flag applies: the latest-articles URI
					// uses Lead, and any other URI uses Categories.
					if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri)!=0)
						no_more_items = Categories.no_more_items;
					else
						no_more_items = Lead.no_more_items;  
					// A download starts only when the selected page is within
					// NEXT_PAGE_DOWNLOAD_THRESHOLD of the last real row, more items may exist, and
					// no other download holds the flag.
					if (swipeAdapter.getTrueCount() <= arg0+1+NEXT_PAGE_DOWNLOAD_THRESHOLD && !no_more_items && isDownloading.compareAndSet(false, true)){
						// Created on the UI thread, so the runnables the worker thread posts to it
						// run back on the UI thread.
						final Handler handler = new Handler();
						new Thread() {
							public void run() {


								// Category feeds choose weekly, monthly or highlights by comparing
								// myUri with the provider's URIs, and use the tab URL from the
								// intent.
								if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri)!=0){
									String url_name = getIntent().getExtras().getString("tab_url_name");
									if (url_name==null) //without a tab feed url, fall back to the weekly popular feed
										url_name = splash.BASE_FEED_URL + "?linkto=source&content=full&posts="+ splash.pop_feed_item+ "&atts=true&sortby=popular&period=weekly";
									if (myUri.equals(ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI))
										Categories.loadItemsStatic(Home.this,Categories.weekly,url_name);
									else
										if (myUri.equals(ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI))
											Categories.loadItemsStatic(Home.this,Categories.monthly,url_name);
										else
											Categories.loadItemsStatic(Home.this,Categories.highlights,url_name);
								}
								else {
									Lead.loadItems(Home.this, new downloadMan(), scom,false);
								}
								// Counts rows the same way as createSingleView: 1 if moveToFirst
								// succeeds, plus one per moveToNext, so 3 rows give 1+2.
								int dripCount = 1;
								final Cursor cursor;
								// Uses the same selection and filter as the current cursor,
								// ordered by _id, so existing rows keep their page positions and
								// new rows follow them.
								if (query == null) {
									cursor =  getContentResolver().query(myUri, null, "app_type <= ?",((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");
								}
								else {
									cursor =  getContentResolver().query(myUri, null, query,((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");
								}		
								if (!cursor.moveToFirst())
									dripCount = 0;
								while (cursor.moveToNext())
									dripCount++;
								Lead.downloadThumbnailsForMe(getApplicationContext(), 0, dripCount, myUri);
								// Leaves the new cursor on the current page's row before it
								// replaces c.
								cursor.moveToPosition(position);

								// The old count is read on this thread before the swap is posted,
								// so the comparison below tells whether any rows were actually
								// added.
								final int oldDripCount = numberOfDrips;
								final int newDripCount = dripCount;
								handler.post(new Runnable() { // the pager's cursor and count change on the UI thread only
									public void run() {
										c.close();
										c=cursor;
										numberOfDrips = newDripCount;
										isDownloading.set(false);
									}
								});
								// The buttons are re-enabled and the placeholder filled only when
								// rows were added. This runnable runs after the swap above because
								// both go to the same handler in order.
								if (oldDripCount < dripCount) {
									handler.post(new Runnable() {
										public void run() {
											if (fbButton != null)
												fbButton.setEnabled(true);
											if (twitterButton != null)
												twitterButton.setEnabled(true);
											android_share_btn.setEnabled(true);
											android_read_source.setEnabled(true);
											if (mApps.size() != 0){
												mDownloadButton.setVisibility(View.VISIBLE);
											}
											else{
												mDownloadButton.setVisibility(View.GONE);
											}
											// The check skips the placeholder reload when c has
											// been closed, for example by onDestroy.
											if (!c.isClosed()){
												swipeAdapter.reloadLoadingView();
											}

											new Thread() {
												public void run() {
													reportOnScrollChange("/Samsung Galaxy Note 10.1/Posts/"+item,0);
												}
											}.start();
										}
									});
								}
							}
						}.start();
					}
				}
			}

		});
	}


	/**
	 * Synchronized, so the reporting threads started on page changes send one at a time. Type 0
	 * sends a page view, and any other value sends an event in the "Single" category.
	 */
	protected synchronized void reportOnScrollChange(String url, int type){
		if (type ==0 )
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(url);
		else
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single",url,"",1);
	}

	/**
	 * The cursor's row is saved in preference to position, because the adapter and the page
	 * listener keep c on the visible article.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(c!=null)
			savedInstanceState.putInt("position",c.getPosition());
		else
		{
			savedInstanceState.putInt("position",position);
		}
		savedInstanceState.putInt("origin",origin);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Runs after onCreate has already built the pager from the intent extras, so these values only
	 * matter to code that reads position or origin later.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);		
		position = savedInstanceState.getInt("position");
		origin = savedInstanceState.getInt("origin");
	}

	/**
	 * Copies every column of the cursor's current row into the fields that the pages, sharing and
	 * buttons read, so c must already sit on a valid row. It then loads the post's apps and shows
	 * the download button only when there is at least one.
	 */
	public void fetchContentValues() {
		item = c.getString(c.getColumnIndex("item"));
		post_id = c.getString(c.getColumnIndex("post_id"));
		link = c.getString(c.getColumnIndex("link"));
		desc = c.getString(c.getColumnIndex("desc"));
		data_encoded = c.getString(c.getColumnIndex("data_encoded"));
		fileName = c.getString(c.getColumnIndex("fileName"));
		post_link = c.getString(c.getColumnIndex("post_link"));
		post_date = c.getString(c.getColumnIndex("post_date"));
		thumb_url = c.getString(c.getColumnIndex("thumb_url"));
		post_credit = c.getString(c.getColumnIndex("post_credit"));
		flag = c.getInt(c.getColumnIndex("flag"));
		// A database helper is opened and closed on every call, and this runs for each page that
		// is built.
		ArticlesDatabase articlesDatabase = new ArticlesDatabase(this);
		SQLiteDatabase db = articlesDatabase.getReadableDatabase();
		AppsOfDripsProvider appsOfDripsProvider = new AppsOfDripsProvider();
		mApps = appsOfDripsProvider.getApplication(post_id, db);
		db.close();
		if (mDownloadButton != null){
			if (mApps.size() != 0){
				mDownloadButton.setVisibility(View.VISIBLE);
			}
			else{
				mDownloadButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Notification ids are the numeric post ids. A null or non-numeric post_id makes
	 * Integer.valueOf throw, so id 100 is cancelled instead; for example "abc" cancels 100.
	 */
	public void 
	removeNotification(String post_id){
		int notificationID;
		try{
			notificationID = Integer.valueOf(post_id);
		}
		catch(NumberFormatException e) {
			notificationID=100; 
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);
	}

	public void onClickShare(View v) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// Shares the title and post link as plain text through the system chooser, then marks the
		// share as done in splash.
		String shareBody = item + " " + post_link+ " Via share.example/getapp";
		sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article: " + item);
		startActivity(Intent.createChooser(sharingIntent, "Share this Drip via"));
		
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single","Sharing",item,1);
		splash.doneAndroidShare = true;
	}
	
	public void onClickFBShare(View v) {		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = item + " " + post_link+ " Via share.example/getapp";
		sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article: " + item);
		// fbApp is set only when the scan in onCreate found it, which is also the only case where
		// this button is visible; the explicit component skips the chooser.
		if ("com.facebook.katana.activity.composer.ImplicitShareIntentHandler".equals(fbApp.activityInfo.name)) {
			ActivityInfo activity = fbApp.activityInfo;
			ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
			sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			sharingIntent.setComponent(name);
			v.getContext().startActivity(sharingIntent);
			
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single","Sharing FB",item,1);
			splash.doneAndroidShare = true;
		}
	}
	public void onClickTwitterShare(View v) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = item + " " + post_link + " Via share.example/GetApp";
		String twit_item;
		// Titles longer than 91 characters are cut to their first 91 plus "...". For example, a
		// 100-character title gives trim_length 9 and twit_length 91; shorter titles are kept
		// whole.
		if (item.length() > 91){
			int trim_length = item.length() - 91;
			int twit_length = item.length() - trim_length;
			twit_item = item.substring(0, twit_length) + "...";
			shareBody = twit_item + " " + post_link + " Via share.example/GetApp";
		}	
		sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article: "+item);		
		if ("com.twitter.android.PostActivity".equals(twitterApp.activityInfo.name)) {
			ActivityInfo activity = twitterApp.activityInfo;
			ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
			sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			sharingIntent.setComponent(name);
			v.getContext().startActivity(sharingIntent);
			
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single","Sharing Twitter",item,1);
			splash.doneAndroidShare = true;
		}
	}
	public void onClickDownload(View v) {
		// A single app opens its store page directly. Several apps get a chooser dialog whose
		// entries keep the mApps order, so which indexes mApps.
		if (mApps.size() == 1){
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic","play.google.com","http://play.google.com/store/apps/details?id=" + mApps.get(0).getPackageName(),1);
			openApponTheMarket(mApps.get(0).getPackageName());
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.choose_app_dialog));
			builder.setTitle("Choose App");	
			String[] choiceList = new String[ mApps.size()]; 
			for (int i=0;i < mApps.size(); i++){
				choiceList[i] = mApps.get(i).getTitle();
			}
			builder.setItems(choiceList, new DialogInterface.OnClickListener() {	
				@Override 
				public void onClick(DialogInterface dialog, int which) {					
					SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic","play.google.com","http://play.google.com/store/apps/details?id=" + mApps.get(which).getPackageName(),1);
					openApponTheMarket(mApps.get(which).getPackageName());
				}
			});	


			// Dismissing the dialog without a choice is counted as a cancel event.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single","Download-Button","Cancel",1);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	private void openApponTheMarket(final String packageName) {	
		// The download event is sent one second later on a handler bound to the calling thread,
		// while the store opens at once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single","Download-Button",packageName,1);				
			}
		},1000);
		Intent i = new Intent(Intent.ACTION_VIEW);		
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The market scheme needs an app that handles it; if starting that throws, the same Intent
		// is retried with the https store URL.
		try
		{
			i.setData(Uri.parse("market://details?id="+packageName));
			startActivity(i);
		}
		catch(Exception e)
		{
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
			startActivity(i);
		}
	}
	public void onClickReadSource(View v) {
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single","Read Source",item,1);
		
		
		// A link that URL cannot parse is counted under the host "ERROR", and the browser is still
		// launched with the raw link.
		try
		{
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic",new URL(link).getHost(),link,1);
		}
		catch(Exception e) {
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic","ERROR",link,1);
		}
		Uri uriUrl = Uri.parse(link);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}
	/**
	 * delim is a regular expression, as with String.split, so characters such as "." or "|" must
	 * be escaped.
	 */
	public static String[] splitter(String text, String delim){
		return text.split(delim);
	}
	public static int getScale(){
		// Screen height over width, times 30, truncated; for example 1280 by 800 gives 1.6 times
		// 30 = 48.
		Double val = new Double(splash.scrH)/new Double(splash.scrW);
		val = val * 30;
		return val.intValue();
	}

	public static String validator(String text){	
		// Replacements run in order, so double-escaped entities resolve fully: "&amp;#39;" becomes
		// "'", and "&amp;lt;" becomes "&lt;" and then "<". Title, link and closing description
		// tags and all newlines are removed, and the result is trimmed.
		return text.replaceAll("&#039;", "'").replaceAll("&#39;", "'").replaceAll("&amp#039;", "'").replaceAll("&amp;#39;", "'").replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("<title>", "").replaceAll("<link>", "").replaceAll("\n", "").replaceAll("</description>", "").trim();
	}

	/**
	 * True only for URLs whose host equals the fixed host, ignoring case; a URL that cannot be
	 * parsed gives false.
	 */
	private boolean isBAMlink(String url) {
		boolean isBam = false;
		try {
			URL buzzLink = new URL(url);
			if (buzzLink.getHost().equalsIgnoreCase("api.buzzrank.com")) {
				isBam = true;
			}
		}
		catch (Exception e){

		}
		return isBam;
	}

	public void onStop(){
		super.onStop();
		Log.v("Prireto","Home onStop");  
	}

	@Override
	public void onDestroy() {
		// The data listener is removed first, so no re-query reaches the activity during teardown;
		// the shared cursor is closed afterwards.
		if (onDataUpdated != null)
			UserData.getInstance().removeDataListener(onDataUpdated);
		super.onDestroy();		
		c.close();
		Log.v("Prireto","Home onDestroy");  
	}

	public void onStart(){
		super.onStart();
		Log.v("Prireto","Home onStart");
	}

	public void onRestart(){
		super.onRestart();
	}

	public void onResume(){
		super.onResume();	
		Log.d("Prireto",String.valueOf(post_id));
		Log.v("Prireto","home onResume");
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());

		// Set by onNewIntent when the new intent names a different article; the view and pager are
		// then rebuilt from the new extras.
		if (gotNewIntent){
			createSingleView();
			if (swipePager != null){
				swipePager.setAdapter(swipeAdapter);
				swipePager.setCurrentItem(position);
			}
			gotNewIntent = false;
		}	

		((UserStatsInfo)UserData.getInstance().getUserData(UserData.StatsInfo)).updateLastActionTime();		
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Saving here carries the zoom level into the next onCreate.
		prefs.edit().putInt(WEB_VIEW_ZOOM, webViewScale).commit();
	}

	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		//imp calculations to check if we should open another drip then the current drip.. if not we will ignore this intent.
		final int newOrigin = intent.getIntExtra("origin", 0);
		// The new intent replaces the current one only if the origin, the requested position or
		// the article id differs; a repeat of the same request is ignored. -999 is the default
		// when an intent has no position.
		if (origin != newOrigin || intent.getIntExtra("position", -999) != getIntent().getIntExtra("position", -999) ||
				intent.getIntExtra("position", -999) != position || (intent.getStringExtra("id") != null && !intent.getStringExtra("id").equalsIgnoreCase(getIntent().getStringExtra("id")))) { 
			setIntent(intent);		
			gotNewIntent = true;
		}
	}   


	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) 
	{    	
		boolean returnValue = true;
		String currentVersionName = null;       

		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{	 
			// Back from a notification, widget or sampler opens the list activity with CLEAR_TOP
			// and finishes this one; back from the list is handled normally.
			switch(origin) {   		    	
			case ORIGIN_NOTIFICATION:
			case ORIGIN_WIDGET:
			case ORIGIN_SAMPLER:
				Intent listIntent = new Intent().setClass(this, Drip.class);	
				listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(listIntent);
				PackageManager pm =  getPackageManager();
				try { 
					PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
					currentVersionName = pi.versionName;
				} catch (Exception e) {
				}   		  	
				FileInputStream fi;
				FileOutputStream fo;
				try{
					// The stored version file decides upgrade and first run. A missing file sets
					// firstRun, and a stored name that differs from the installed versionName sets
					// isUpgrade.
					fi = openFileInput("PriretoVersion");
					try{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] b = new byte[1024];
						int bytesRead = 0;
						while ((bytesRead = fi.read(b)) != -1) { //there is something to read
							bos.write(b, 0, bytesRead);
						}
						byte[] inputBuffer = bos.toByteArray();	
						String savedVersion = new String(inputBuffer);
						bos.close();
						fi.close();
						if (currentVersionName != null)
							splash.isUpgrade = !savedVersion.equalsIgnoreCase(currentVersionName);    	
					}
					catch(IOException ioex){}
				}
				catch (FileNotFoundException e) {
					splash.firstRun=true;
				}    
				if (splash.isUpgrade){
					SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Upgrades", currentVersionName, "Samsung Galaxy Note 10.1", 1);   
				}
				// The current name is written back only when the installed version could be read,
				// so a failed lookup leaves the file as it was.
				if (currentVersionName != null){
					try{
						fo = openFileOutput("PriretoVersion",MODE_PRIVATE);
						OutputStreamWriter osw = new OutputStreamWriter(fo, "utf8");
						osw.write(currentVersionName);		
						osw.flush();
						osw.close();
						fo.close();
					} 
					catch (Exception e) {
					}	
				}				
				finish();
				break;
			default: returnValue = super.onKeyDown(keyCode,event);
			break;
			}
		}
		else
			returnValue = super.onKeyDown(keyCode,event);

		return returnValue;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Zoom stays between 75 and 250 percent: the first menu item is disabled at 75 or below
		// and the second at 250 or above, so from 100 one step out reaches the lower bound.
		if (webViewScale <= 75){
			menu.getItem(0).setEnabled(false);
		}
		else{
			menu.getItem(0).setEnabled(true);
		}

		if (webViewScale >= 250){
			menu.getItem(1).setEnabled(false);
		}
		else{
			menu.getItem(1).setEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		mainMenu(item,this);
		// Returning false tells the framework that the item was not consumed here.
		return false;
	}

	public void mainMenu(MenuItem item,Context context){  	 
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()); 

		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Open" , "Samsung Galaxy Note 10.1", 1);

		if (splash.resources == null)
			splash.resources = context.getResources();

		switch (item.getItemId()){

		case R.id.Menu_zoom_out:	
			// Re-setting the adapter rebuilds the pages with the new initial scale, and
			// TriggredByZoom keeps the resulting page selection from counting as navigation.
			webViewScale -= 25;
			TriggredByZoom=true;

			swipePager.setAdapter(swipeAdapter);
			swipePager.setCurrentItem(position);
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Zoom", "Out", 1);
			break;	
			
		case R.id.Menu_zoom_in:
			webViewScale += 25;
			TriggredByZoom=true;

			swipePager.setAdapter(swipeAdapter);
			swipePager.setCurrentItem(position);
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Zoom", "In", 1);
			break;

		case R.id.Rate: 
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Rate", "Samsung Galaxy Note 10.1", 1);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=prireto.samsung.galaxy.note101"));
			context.startActivity(i);
			// Records that the app was rated, both in splash.rateAction and in the "AppRated"
			// setting.
			Settings rateSettings = new Settings("AppRated");
			splash.rateAction=1;
			rateSettings.WriteSettings(context, Integer.toString(1));
			break;		

		case R.id.Settings:	
			context.startActivity(new Intent().setClass(context, SettingsMenu.class));
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Settings" , "Open", 1);
			break;
		}



	}   
	/**
	 * Sends every link tapped in an article out of the WebView: campaign links go to their
	 * handler, links on the fixed host to BAMUtils, and the rest to an external viewer. Returning
	 * true stops the WebView from loading the URL itself.
	 */
	private class PriretoWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String domain;
			try
			{
				domain = new URL(url).getHost();
				// getHost can return null for a URL without a host, so such links are also
				// reported as "ERROR".
				if (domain == null) domain = "ERROR";
			}
			catch(Exception e) {
				domain = "ERROR";
			}
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic", domain, url, 1);
			BluTrumpetHandler bt = new BluTrumpetHandler(url, false);
			if (bt.isCampaign()) {
				bt.launch(Home.this);
			}
			else if (isBAMlink(url)){
				BAMUtils.openUrl(Home.this, url);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(url));
				// If no activity can handle the URL, the tap does nothing.
				try{
					startActivity(intent);
				}
				catch (Exception e) { 

				}
			}
			return true;
		}
	}

	/**
	 * Serves one page per cursor row, plus one trailing "Loading..." page while more items may
	 * come. That page's WebView is kept so it can be filled in place after the download.
	 */
	private class SwipePagerAdapter extends PagerAdapter {


		private SafeWebView loadingWv = null;
		/**
		 * Index of the waiting placeholder page, or -1 when no placeholder is waiting for content.
		 */
		private int loadingWvPos = -1;

		public SwipePagerAdapter() {
			super();
		}
	
		/**
		 * Called after a download has grown the cursor. If the placeholder's index is now a real
		 * row, its WebView is filled with that row and the marker is cleared; c is left on that
		 * row.
		 */
		public void reloadLoadingView() {
			if (loadingWv != null && loadingWvPos >= 0 && loadingWvPos < c.getCount()) {
				if (c.moveToPosition(loadingWvPos)) {
					fetchContentValues();
					updateWebView(loadingWv);
				}
				loadingWvPos = -1;
			}
		}

		public boolean isLoadingView(int position) {
			return position == loadingWvPos;
		}

		private SafeWebView blankWebViewConstructor() {
			SafeWebView wv = new SafeWebView(getBaseContext());
			wv.setWebChromeClient(new WebChromeClient());
			WebSettings webSettings = wv.getSettings();
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);  
			webSettings.setBuiltInZoomControls(false);
			webSettings.setSupportZoom(false);
			wv.setHorizontalScrollBarEnabled(false);
			wv.setVerticalScrollBarEnabled(false);
			wv.setWebChromeClient(new WebChromeClient());
			wv.setWebViewClient(new PriretoWebViewClient());
			// The initial scale is the WebView's current scale times the zoom percentage; for
			// example 1.5 and 100 give 150.
			float scale = wv.getScale() * webViewScale; 
			wv.setInitialScale((int) scale);
			return wv;
		}

		@Override
		public int getCount() {
			// While more items may come, there is one extra page for the placeholder, capped at
			// 250: 10 rows give 11 pages, and 300 rows give 250. When no more items are expected,
			// the count is the real row count, uncapped.
			int count = 250;
			boolean no_more_items;
			if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri)!=0)
				no_more_items = Categories.no_more_items;
			else
				no_more_items = Lead.no_more_items;
			if (no_more_items) {
				count = getTrueCount();
			}
			else if (numberOfDrips+1 <= 250) {
				count = numberOfDrips+1;
			}
			return count;
		}

		public int getTrueCount() {
			return numberOfDrips;
		}

		/**
		 * The last page becomes the placeholder only while more items may come. Any other page is
		 * drawn from its own row, after which c is moved back to its earlier row and the fields
		 * refetched, so building neighbour pages does not change what the buttons act on.
		 */
		@Override
		public synchronized Object instantiateItem(View collection, int position) {
			SafeWebView wv = blankWebViewConstructor();
			boolean no_more_items;
			if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri)!=0)
				no_more_items = Categories.no_more_items;
			else
				no_more_items = Lead.no_more_items;
			if (getCount() == position+1 && !no_more_items) {
				wv.loadDataWithBaseURL("file:///android_asset/","<!DOCTYPE html>" +
						"<html><head><title>loading</title><style type='text/css'> @font-face {font-family: Arial Rounded MT Bold; src: url('arlrdbd.ttf')} " +
						".centered{ text-align:center; margin: 100px; }</style></head>" +
						"<body class='centered' >" +
						"<p class='title' style='font-family: Arial Rounded MT Bold, Arial; font-size:1.2em; color:#454545; line-height:1.2em;'>" +
						"Loading...</p></body></html>", "text/html", "utf8", "");
				loadingWv = wv;
				loadingWvPos = position;
			}
			else {
				if (position >= 0 && position < c.getCount()) {
					int savedPosition = c.getPosition();
					c.moveToPosition(position);
					fetchContentValues();
					updateWebView(wv);
					c.moveToPosition(savedPosition);
					// Fields are refetched only when the restored row is not past the end of the
					// cursor.
					if (c.getPosition() < c.getCount()) {
						fetchContentValues();
					}
				}
			}
  			((ViewPager) collection).addView(wv,0);
			return wv;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			SafeWebView wv = ((SafeWebView) view);
			// The page is blanked before it is destroyed; afterwards SafeWebView ignores any
			// further loads.
			wv.loadData("", "text/html", null);
			((ViewPager) collection).removeView(wv);
			wv.destroy();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {          
			try{
				if (!isLoadingView(position))
				{
					if (!c.moveToPosition(position)){
					}
					c.moveToPosition(swipePager.getCurrentItem());
					if (!isLoadingView(c.getPosition())) {
						fetchContentValues();
					}
				}
			}
			catch (Exception ex) {
				ErrorReporter.getInstance().putCustomData("Swipe-Home-this-position", Integer.toString(position));
				ErrorReporter.getInstance().putCustomData("Swipe-getCurrentItem", Integer.toString(swipePager.getCurrentItem()));
				ErrorReporter.getInstance().putCustomData("Swipe-TriggredIn", "finishUpdate");
				ErrorReporter.getInstance().putCustomData("Swipe-origin", Integer.toString(origin));
				if (myUri != null)
					ErrorReporter.getInstance().putCustomData("Swipe-Feed", myUri.toString());
				ErrorReporter.getInstance().handleSilentException(ex);
			}

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {		

		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, because the activity keeps position itself.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);	
		}
	}

	private void updateWebView(SafeWebView wv) {
		DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		Date datePub = new Date();
		// Drops the last six characters, a trailing zone suffix such as " +0000", before parsing;
		// if parsing fails, datePub keeps the current time.
		String date = post_date.substring(0, post_date.length()-6);
		try
		{
			datePub = formatter.parse(date);
		}
		catch (ParseException e){			
		}
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(datePub);
		Integer month_temp = rightNow.get(Calendar.MONTH)+1; //cos its base 0.
		// Shown as month.day.year, without zero padding.
		date = month_temp + "."+ rightNow.get(Calendar.DAY_OF_MONTH) + "."+ rightNow.get(Calendar.YEAR);
		String clip = "popular_icon_grey.png";
		String dateColor = "#DCE0E4";
		switch(flag)
		{
		case RTLAdapter.IMPORTANT_FLAG :
			clip = "popular_icon_orange.png";
			dateColor = "#FFA200";
			break;
		case RTLAdapter.FEATURED_FLAG :
			clip = "popular_icon_green.png";
			dateColor = "#9FD321";
			break;
		default :
			break;
		}
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // get rid of the side scroll bar.
		wv.loadDataWithBaseURL("file:///android_asset/", "<html html dir=\"ltr\" xmlns=\"http://www.w3.org/1999/xhtml\"xml:lang=\"en\"><head>" +
				"<style type='text/css'>img {max-width: 100%;height:initial;} div,p,span,a {max-width: 100%;}@font-face {font-family: Arial Rounded MT Bold; src: url('arlrdbd.ttf')}" +
				"@font-face {font-family: Arial Bold; src: url('arialbd.ttf')}" +
				"@font-face {font-family: Arial; src: url('arial.ttf')}" +
				"</style></head><body style='background-color:#F9FAFC;margin:0;padding:0;'><div class='header' style='padding: 0 10px;margin:0;'>" +
				"<img class='clip' style='height:1.8em;padding:0;margin:-1px 5px 0 0;float: left;' src='"+clip+"'>" +
				"<p class='date' style='font-family: Arial Bold, Arial; font-size: 0.8em;color:#454545;float: right;margin: 0.5em 0 0 0.4em;" +
				"background: "+dateColor+";padding: 3px 14px;border-radius: 7px;'>"+date+"</p>" +
				"<p class='title' style='margin:0 0 0.5em 0;padding:0.25em 0 0 0;font-family: Arial Rounded MT Bold, Arial; font-size:1.2em; color:#454545; line-height:1.2em;'>"+TextUtils.htmlEncode(item)+"</p></div>" +
				"<div class='post_credit' style='background: -webkit-gradient(linear, left top, left bottom, color-stop(0%,#929292), color-stop(25%,#e1e1e1));padding:6px 0;margin:0 0 0 0;'><p style='font-family: Arial Bold; color: #505050; font-size: 0.8em; margin:0 10px; text-shadow: 0 1px 1px rgba(255, 255, 255, 0.4);'>" +
				TextUtils.htmlEncode(post_credit)+ "</p></div><div class='item' style='font-family: Arial; font-size: 1em;color:#5b5d5e;margin: 7px 10px;'>" +
				data_encoded + "</div></body></html>", "text/html", "utf8", "");
	}
	/**
	 * A WebView that ignores loads once destroyed, so late calls from the adapter or from a reload
	 * do not reach a destroyed view.
	 */
	private class SafeWebView extends WebView {

		private boolean isDestroyed = false;

		public SafeWebView(Context context) {
			super(context);
		}

		@Override
		public void destroy() {
			super.destroy();
			isDestroyed = true;
		}

		@Override
		public void loadData(String data, String mimeType, String encoding) {
			if (!isDestroyed) {
				super.loadData(data, mimeType, encoding);
			}
		}

		@Override
		public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			if (!isDestroyed) {
				super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			}
		}
	}

	//CLICK SOUND For LOGO
	public void onDripLogoClick(View v) {
		// A new player is created on each click.
		SoundPlayer sound = new SoundPlayer(this);
		sound.playOnce(R.raw.droplet_new);

		SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).trackEvent("Logo","Drip Sound","Drip",1);
	} 

	/**
	 * Shows the banner container when an ad or a refresh arrives, and makes it invisible (keeping
	 * its space) when one fails. home_banner_place and main_home are set by createSingleView.
	 */
	public class PriretoHomeAdListener extends SimpleAdListener {

		@Override
		public void onFailedToReceiveAd(AdView adView) {
			Log.i("AdMobSDK", "NOT Recieved ad");
			super.onFailedToReceiveAd(adView);
			home_banner_place.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onFailedToReceiveRefreshedAd(AdView adView) {
			Log.i("AdMobSDK", "NOT Recieved refresh");
			super.onFailedToReceiveRefreshedAd( adView);
			home_banner_place.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceiveAd(AdView adView) {
			Log.i("AdMobSDK", "Recieved ad");
			super.onReceiveAd(adView);
			home_banner_place.setVisibility(View.VISIBLE);	
			main_home.requestLayout();
		}

		@Override
		public void onReceiveRefreshedAd(AdView adView) {
			Log.i("AdMobSDK", "Recieved refresh");
			super.onReceiveRefreshedAd(adView);
			home_banner_place.setVisibility(View.VISIBLE);
			main_home.requestLayout();
		}

	}

	
	/**
	 * Rebuilds the article state from the current intent: position, origin and feed URI, a fresh
	 * cursor and its row count, environment setup, the current article's fields, view counting,
	 * notification removal, analytics and the banner. It is called from onCreate, and again from
	 * onResume after onNewIntent.
	 */
	private void createSingleView() {
		Intent myIntent = getIntent();
		position = myIntent.getIntExtra("position", 0); 
		origin = myIntent.getIntExtra("origin", 0); 
		
		myUri = myIntent.getData();
		// A cursor left over from an earlier intent is closed before it is replaced.
		if (c != null) {
			c.close();
		}
		if (query == null) {
			c =  getContentResolver().query(myUri, null, "app_type <= ?",((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");
		}
		else {
			c =  getContentResolver().query(myUri, null, query,((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");
		}
		// Counts rows by stepping through them: 4 rows give 1 for moveToFirst plus 3 moveToNext,
		// and an empty result gives 0.
		numberOfDrips = 1;
		if (!c.moveToFirst()) // Sql needs this...
			numberOfDrips = 0;
		while (c.moveToNext())
			numberOfDrips++;
		
		// Notifications name the article by post_id, so that row is searched for and its index
		// becomes position. If it is not in the feed, the list activity opens instead and this one
		// finishes.
		if (origin == ORIGIN_NOTIFICATION) {
			String articleId = myIntent.getStringExtra("id");
			boolean found = false;
			if (c.moveToFirst()) {
				do {
					if (c.getString(c.getColumnIndex("post_id")).equalsIgnoreCase(articleId)) {
						found = true;
						break;
					}
				}while (!found && c.moveToNext());
			}
			if (found) {
				position = c.getPosition();
			}
			else {
				Intent listIntent = new Intent().setClass(this, Drip.class);	
				startActivity(listIntent);
				finish();
			}
		}
		
		// The environment and online setup run here when arriving from outside the list or when
		// the online config was never loaded. The article view counter is read from settings only
		// while it is 0, and then increased.
		if (origin != ORIGIN_LIST || splash.online_config == null)//there is also the case if the user comes from sampler and backgrounds then returns to us..
		{   
			splash.setEnvironment(this,true,getApplicationContext());
			splash.setOnline(this,scom,false,true);

			if (splash.articlesViewed==0)
			{
				Settings articleViewsSettings = new Settings("ArticlesViewsCounter");
				String u = articleViewsSettings.ReadSettings(this);//Read users antirate counter settings.
				// A missing or non-numeric stored counter starts again from 0.
				try{
					splash.articlesViewed = Integer.parseInt(u);
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
					splash.articlesViewed=0;
				}
			}

			splash.articlesViewed = splash.articlesViewed + 1;

			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			splash.orientation = display.getOrientation();
			// Screen width and height are stored per rotation, and are swapped only for
			// ROTATION_180.
			switch(splash.orientation) {
			case Surface.ROTATION_90:
				splash.scrW = display.getWidth();
				splash.scrH = display.getHeight();
				break;
			case Surface.ROTATION_180:
				splash.scrH = display.getWidth();
				splash.scrW = display.getHeight();
				break;
			default:
				splash.scrW = display.getWidth();
				splash.scrH = display.getHeight();
			} 
		}

		// If position is out of range, the fields keep whatever they held before.
		if (c.moveToPosition(position)) {
			position = c.getPosition();
			fetchContentValues();
		}
		
		if (origin == ORIGIN_LIST) {
			// Only views opened from the list are reported to the server, in the background.
			new AddViewTask().execute(post_id);
		}

		removeNotification(post_id);

		//GOOGLE ANALYTICS
		try {	
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView("/Samsung Galaxy Note 10.1/Posts/"+item);
			if (origin == ORIGIN_WIDGET){
				SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Widget", "Post Click","Samsung Galaxy Note 10.1",1); 
			}
			else {
				if (origin == ORIGIN_NOTIFICATION){
					String notification_level = myIntent.getStringExtra("notification_level"); 
					if (notification_level==null) 
						notification_level="Error";
					SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Notification", "Open Level " + notification_level , item,1);
				}
			}
		} catch (Exception e) {
			// If the analytics calls throw, the app's launch activity is started with CLEAR_TOP
			// and this activity finishes, skipping the banner setup.
			Intent i=getBaseContext().getPackageManager()
					.getLaunchIntentForPackage( getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;

		}

		splash.from_sync = false;
		main_home = (LinearLayout)findViewById(R.id.webContainer);
		// The banner area is either hidden entirely, or shows the stored splash.bMap image in
		// place of the ad (linked through home_banner_clickt), or else waits on the ad listener.
		if (splash.no_banner_atall)
		{
			home_banner_place = (RelativeLayout) findViewById(R.id.BannerPlace);
			home_banner_place.setVisibility(View.GONE);
		}
		else
		{
			home_banner_place = (RelativeLayout) findViewById(R.id.BannerPlace);
			bannerAlternate = (ImageView) findViewById(R.id.Alternate);

			home_ad = (AdView)findViewById(R.id.ad);

			if (splash.bMap!=null)
			{
				home_banner_place.removeView(home_ad);
				bannerAlternate.setImageBitmap(splash.bMap);
				bannerAlternate.setOnClickListener(home_banner_clickt);
			}
			else
				home_ad.setAdListener(new PriretoHomeAdListener());
		}

	}
	
	private UserData.OnDataUpdated onDataUpdated = new UserData.OnDataUpdated() {
		@Override
		public void dataUpdated(int key) {
			if (key == UserData.AppsPreferencesInfo) {
				refreshQueryAdapter();
			}
		}
	};

	/**
	 * Re-queries after the apps filter changes, with an extra OR so the current post stays in the
	 * results. If the post is found, the new cursor and its row index take over. If the result is
	 * empty, the filter returns to the default; if the post is missing, the new cursor is used
	 * from page 0. The pager is then rebuilt.
	 */
	private void refreshQueryAdapter() {
		query = "app_type <= ? OR post_id = " + post_id;
		boolean success = false;
		Cursor c_new = getContentResolver().query(myUri, null, query, ((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");
		if(c_new.moveToFirst()) {
			do{
				if ((c_new.getString(c_new.getColumnIndex("post_id"))).equals(post_id)) {					
					success = true;
					position = c_new.getPosition();
					numberOfDrips = c_new.getCount();
					c.close();
					c=c_new;
					break;
				}
			}
			while(c_new.moveToNext());
		}
		else {
			query = null;
			numberOfDrips =c_new.getCount();
		}
		if (!success) {
			c.close();
			c=c_new;
			position=0;
		}
		swipePager.setAdapter(swipeAdapter);
		swipePager.setCurrentItem(position);
	}
	
	/**
	 * Reports a view of the given post to the server, together with the device info, off the UI
	 * thread. IO failures are only logged, and the result is unused.
	 */
	private class AddViewTask extends AsyncTask<String, Void, Object> {
		protected Boolean doInBackground(String... urls) {

			try {
				scom.postAns(Drip.PHP_URL,"product",((UserDeviceInfo)UserData.getInstance().getUserData(UserData.DeviceInfo)).getData(),"post",urls[0],"api","API_KEY_PLACEHOLDER","","","","","","","","","","");

			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		} 

		protected void onPostExecute(Object tempResponse) { }

	}
}
