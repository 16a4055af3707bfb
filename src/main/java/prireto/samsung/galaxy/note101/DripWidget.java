/*
 * Drives a home or lock screen widget that cycles through article titles from
 * ArticlesContentProvider. Connectivity broadcasts and widget updates start UpdateService. When
 * the device is online, the service sets up splash's environment and calls updateAppWidget, which
 * builds the RemoteViews, queries the articles meant for the widget and creates mUpdateTimeTask.
 * The service then posts that task on mHandler every widget_interval seconds. Each run advances a
 * shared static cursor, wrapping at the end, and points the widget click at the matching article
 * in Home. Provider callbacks, the service and the runnable share state only through static
 * fields; onDeleted and onDisabled stop the cycle, and screen_on gates it.
 */
package prireto.samsung.galaxy.note101;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DripWidget extends AppWidgetProvider {

	public static final String TAG = "Drip";
    public static final String WBASE_FEED_URL = "http://news.example/samsung/galaxy_note_10_1/rss.xml/";
    public static AppWidgetManager manager;
	public static String MY_WIDGET_UPDATE = "APPWIDGET_UPDATE";
	public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	/**
	 * Seconds between slides; schedule_intervals sets it to 8, and it is multiplied by 1000 for
	 * postDelayed.
	 */
	public static long widget_interval;
	public static Calendar calendar, rightNow;
	/**
	 * Shared by updateAppWidget and the runnable; its position carries over between runs, so each
	 * run shows the next row.
	 */
	private static Cursor cursor;
	public static int[] WidgetId = null;
	public static Date datePub;
	public static DateFormat formatter;
	public static Time t;
	public static RemoteViews updateViews;
	public static Context ctx;
	public static boolean is_cached= true;  
	/**
	 * Set by dataHasUpdated so the next tick runs the query again with the new filter.
	 */
	private static boolean isUpdateRequired = false;
	public static int WidgetUpdateInterval = 60;
	public static Handler mHandler;
	public static Runnable mUpdateTimeTask;
	public static Intent serviceIntent, PushIntent;
	static public serverCom wCom;
	public static PendingIntent configPendingIntent;
	private static serverCom scom;
	public static NetworkInfo info;
	public static ConnectivityManager conMgr;
	static public PowerManager pm;
	/**
	 * When false the runnable neither updates the widget nor reposts itself, so the cycle stops.
	 */
	static public boolean screen_on = true;
	public static int which_item = 0;
	
	public static class UpdateService extends Service {  
		
		/**
		 * Screen on/off broadcasts are only delivered to receivers registered at runtime, so the
		 * filter gets SCREEN_OFF added and is registered in onCreate.
		 */
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		BroadcastReceiver mReceiver = new ScreenReceiver();
		
		@Override  
         public void onCreate() {  
			 super.onCreate();
			 filter.addAction(Intent.ACTION_SCREEN_OFF);
			 registerReceiver(mReceiver, filter);

      } 
		
		@Override  
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Offline, the existing task is only reposted (8 s means 8000 ms) and the widget is
			// left unchanged.
			if(!splash.testConnectivity(getApplicationContext())){				
				if(mHandler != null){
					mHandler.postDelayed(mUpdateTimeTask, widget_interval*1000);
				}
			}else{
				ctx = getApplicationContext();
				scom  = new serverCom();
				splash.setEnvironment(ctx, true, getApplicationContext());
				splash.setOnline(ctx, scom, true, true);
		        manager = AppWidgetManager.getInstance(this ); 
		        // updateAppWidget replaces mHandler and mUpdateTimeTask, so the postDelayed on the
		        // next line uses the new ones.
		        updateAppWidget(this, manager, WidgetId, getApplicationContext());  
		        mHandler.postDelayed(mUpdateTimeTask, widget_interval*1000);
			}
				
	        // START_STICKY asks the system to recreate the service if it is killed.
	        return START_STICKY;
     }
	
	@Override  
    public IBinder onBind(Intent intent) {  
        return null;  
    }  
	
	@Override  
    public void onDestroy() {
		 // Removes the listener that schedule_slider_interval registers.
		 if (dataHasUpdated != null) {
    		UserData.getInstance().removeDataListener(dataHasUpdated);
    	 	}
		 unregisterReceiver(mReceiver);
     } 
	
	} 
	
	@Override  
    public void onReceive(Context context, Intent intent) {
		// The superclass dispatches standard widget actions to onUpdate, onDeleted, onEnabled and
		// onDisabled.
		super.onReceive(context, intent);
		conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	info = conMgr.getActiveNetworkInfo();//This will load the network status
        if ( intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
        	if(serviceIntent != null) context.stopService(serviceIntent);
            if(mHandler != null)mHandler.removeCallbacks(mUpdateTimeTask);
        } 
        
        // Only intents that carry a network info extra, such as connectivity changes, can start
        // the service, and only when Wi-Fi or mobile is connected.
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if(networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && networkInfo.isConnected()) {
			if(serviceIntent == null) serviceIntent = new Intent(context, UpdateService.class);
			context.startService(serviceIntent); 
		}else if(networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) && networkInfo.isConnected()) {
			if(serviceIntent == null) serviceIntent = new Intent(context, UpdateService.class);
			context.startService(serviceIntent); 
		}
        
        if(MY_WIDGET_UPDATE.equals(intent.getAction())){

		}
    }  
	

	@Override  
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.v("Prireto", "DripWidget.onUpdate");
		WidgetId = appWidgetIds;
		if(serviceIntent == null){
			serviceIntent = new Intent(context, UpdateService.class);
		  }
		
		// Stopping first makes the service run onDestroy and onCreate again, which unregisters and
		// re-registers its receiver.
		context.stopService(serviceIntent);
		context.startService(serviceIntent);
        Log.i(TAG, "in onUpdate");
        super.onUpdate(context, manager, appWidgetIds);
     }  

	static public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetId, Context appContext) {
       
		// Handler() binds to the calling thread's looper; from onStartCommand that is the main
		// thread.
		mHandler = new Handler();
		datePub = new Date();
		formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		rightNow = Calendar.getInstance();
		
		updateViews = new RemoteViews(context.getPackageName(), R.layout.dripplerwidgetlayout);
		serviceIntent = new Intent(context, UpdateService.class);
		wCom = new serverCom();
		//Getting Google Analytics Service
        SafeGoogleAnalyticsTracker.getInstance(appContext);
        calendar = Calendar.getInstance();
		
		// calendar must already be set at 380, since schedule_intervals writes to it.
		schedule_intervals();//This one also reset the running values
		
		if(cursor != null){
	      	  cursor.close();
	      }
		
		// Selects widget rows whose app_type is at or below the filter values, in _id order; the
		// old cursor is closed first so it is not leaked.
		cursor = context.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
	              new String[]{"item", "post_date"},
	              "  widget = 1 AND app_type <= ? ", UserData.getInstance().<UserAppsPreferencesInfo>getUserData(UserData.AppsPreferencesInfo).getFilter(),
	          	      "_id ASC ");
    
		//check on the number of elements inside
      if (cursor.getCount() > 0){
    	  // This only creates the task; onStartCommand posts it. The static manager must already
    	  // be set, as it is at 306.
    	  schedule_slider_interval(context);
    	  manager.updateAppWidget(WidgetId, updateViews);
      }
      else{
		// With no rows, the time is cleared and a notice is shown instead.
		updateViews.setTextViewText(R.id.WidgetPostTime, "" );
    	updateViews.setTextViewText(R.id.WidgetText, "No articles are available at this time.");
    	manager.updateAppWidget(WidgetId, updateViews);
      }
    }
	
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
	  screen_on = false;
	  // Errors are swallowed so super.onDeleted still runs; the statics are cleared so the next
	  // start rebuilds them.
	  try{
      if(serviceIntent != null) context.stopService(serviceIntent);
      if(mHandler != null){
    	  mHandler.removeCallbacks(mUpdateTimeTask);
    	  screen_on = false;
      }
      //Google Analytics
      SafeGoogleAnalyticsTracker.getInstance().trackEvent("Widget","Remove","Samsung Galaxy Note 10.1", 1);
      datePub = null;formatter = null;rightNow = null;mHandler = null;mUpdateTimeTask = null;updateViews = null;serviceIntent = null;wCom = null;configPendingIntent = null;PushIntent = null;
	  }catch(Exception FailedtoReset){};

	  super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onDisabled(Context context) {
	  screen_on = false;
	  try{
      if(serviceIntent != null) context.stopService(serviceIntent);
      if(mHandler != null){
    	  mHandler.removeCallbacks(mUpdateTimeTask);
    	  screen_on = false;
     }
	  }catch(Exception FailedtoReset){};

      
	  super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context) {
      super.onEnabled(context);
      screen_on = true;
      
      mHandler = new Handler();
      datePub = new Date();
      formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
      rightNow = Calendar.getInstance();
      
      updateViews = new RemoteViews(context.getPackageName(), R.layout.dripplerwidgetlayout);
      PushIntent = new Intent(context, Home.class); 
      PushIntent.setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI);
      PushIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT makes later calls reuse this PendingIntent and
      // replace its extras.
      configPendingIntent = PendingIntent.getActivity(context, 0, PushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   	  updateViews.setOnClickPendingIntent(R.id.WidgetCon, configPendingIntent);
   	  serviceIntent = new Intent(context, UpdateService.class);
   	  wCom = new serverCom();
   	  // The marker file makes the widget report happen once: if the file exists nothing is
   	  // reported; if not, the report runs and a one-byte file is written. If that write fails, the
   	  // report runs again next time.
   	  try{
		FileInputStream  fis = new FileInputStream(context.getFilesDir()+"/PriretoWidget.txt");
	  try{
		fis.close();
	  }catch(Exception serverW){}
	}catch(FileNotFoundException serverW){
		  reportWidgetAdding(context);
		  try{		  
			  File tempF = new File(context.getFilesDir(),"PriretoWidget.txt");
			  OutputStream  outp =  new FileOutputStream(tempF);
				outp.write(1);
				outp.close();			
		}catch(Exception sss){};
	}
  	calendar = Calendar.getInstance();
  }
  

  
  public static int[] getPriretoWidgetIDs(Context ctx)
  {
  AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
  
  // This first lookup is kept only if no installed provider matches the package; otherwise the
  // last matching provider's IDs win.
  ComponentName cn=new ComponentName("prireto.samsung.galaxy.note101", "WidgetProvider");
  
  int appWidgetId[] = awm.getAppWidgetIds(cn);
  List<AppWidgetProviderInfo> mAppWidgetInfos = awm.getInstalledProviders();
  for (AppWidgetProviderInfo appWidgetInfo : mAppWidgetInfos){
          if(appWidgetInfo.provider.getPackageName().equalsIgnoreCase("prireto.samsung.galaxy.note101")){
          appWidgetId = awm.getAppWidgetIds(appWidgetInfo.provider);
           }
  };
  
  return appWidgetId;
  
  }
  
  private void reportWidgetAdding(Context ctx){
  	// Host categories such as the lock screen only exist from API 17.
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
  	{
      	reportWidgetAddingJBMK1(ctx);
  	}else
  	{
  		SafeGoogleAnalyticsTracker.getInstance().trackEvent("Widget","Added homescreen","Samsung Galaxy Note 10.1", 1);
    }
  }
  
  //Lockscreen widgets are only available from API 17 on
  @TargetApi(17)
  public void reportWidgetAddingJBMK1(Context ctx)
  {
  	boolean widgetOnLockScreen = false;
  	int[] appWidgetIds = getPriretoWidgetIDs(ctx);
  	if(appWidgetIds.length == 0)
  	{
  		SafeGoogleAnalyticsTracker.getInstance().trackEvent("Widget","Added homescreen","Samsung Galaxy Note 10.1", 1);
  		Log.d("Prireto", "widget not found");
  	}else
  	{
  		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
  		// Only the first widget ID is checked; a missing category option gives -1 and counts as
  		// home screen.
  		Bundle options = manager.getAppWidgetOptions(appWidgetIds[0]);
      
      if (options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD)
      	widgetOnLockScreen = true;
      
      Log.d("Prireto", Boolean.toString(widgetOnLockScreen));
      
          if (widgetOnLockScreen)
              SafeGoogleAnalyticsTracker.getInstance().trackEvent("Widget","Added lockscreen","Samsung Galaxy Note 10.1", 1);
          else
          	SafeGoogleAnalyticsTracker.getInstance().trackEvent("Widget","Added homescreen","Samsung Galaxy Note 10.1", 1);
    }    
  }
  
  
  /**
   * Only AppsPreferencesInfo changes mark the widget query as stale.
   */
  static UserData.OnDataUpdated dataHasUpdated = new UserData.OnDataUpdated() {
      public void dataUpdated(int type) {
          if (type == UserData.AppsPreferencesInfo) {
             isUpdateRequired = true;
          }
      }
  };

  public static void schedule_slider_interval(final Context context){
	  UserData.getInstance().addDataListener(dataHasUpdated);
	  // Each call replaces the task, so a copy posted earlier keeps running under the old
	  // reference until it is removed.
	  mUpdateTimeTask = null; //Releasing the old one
      mUpdateTimeTask = new Runnable() {
		  public void run() {
			if(screen_on){
			
				if ((cursor == null) || (isUpdateRequired)) {
						if (cursor != null)
							cursor.close();
						cursor = context.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
					              new String[]{"item", "post_date"},
					              "  widget = 1 AND app_type <= ? ", UserData.getInstance().<UserAppsPreferencesInfo>getUserData(UserData.AppsPreferencesInfo).getFilter(),
					          	      "_id ASC ");
		          
						isUpdateRequired = false;
				}
			
				// Position -1 means a new cursor: go to the first row, or drop an empty cursor so
				// the display block is skipped. Otherwise advance and wrap; with 3 rows the
				// positions run 0, 1, 2, 0.
				if (cursor.getPosition() == -1) {
						if (cursor.moveToFirst() == false) {
							cursor.close();
							cursor = null;
						}
		         } else {
						cursor.moveToNext();
						if (cursor.isAfterLast()) {
							cursor.moveToFirst();
						}
	          }
	          
	          	int articleIndex;
	          	// All articles passing the app_type filter, without the widget flag, so the index
	          	// matches the list Home shows.
	          	Cursor cursorIDs = context.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
			              new String[]{"item"},
			              "app_type <= ?", UserData.getInstance().<UserAppsPreferencesInfo>getUserData(UserData.AppsPreferencesInfo).getFilter(),
			          	      "_id ASC ");
	      
	          if(cursor != null) {	          	
	            	  String item = null;
	            	  String item2 = null;
	            	  boolean itemFound = false;
	            	  
		              // Linear scan by item text that stops at the first match; e.g. a match at
		              // row 4 sends position 4. With no match the index is that of the last row.
		              if (cursorIDs.moveToFirst()) {
                			do {
        						item = cursor.getString(cursor.getColumnIndex("item"));
        						item2 = cursorIDs.getString(cursorIDs.getColumnIndex("item"));
        						if (item.compareTo(item2) == 0) {
        							itemFound = true;
        						}
        						articleIndex = cursorIDs.getPosition();
                			} while ((itemFound == false) && (cursorIDs.moveToNext()));
                			
	                		if (PushIntent == null) {
	                			PushIntent = new Intent(context, Home.class);
	                		}
	                		
	                		PushIntent.putExtra("position", articleIndex);
	                		PushIntent.putExtra("origin", Home.ORIGIN_WIDGET);
	                		PushIntent.setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI);
	                		PushIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                		configPendingIntent = PendingIntent.getActivity(context, 0, PushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                		updateViews.setOnClickPendingIntent(R.id.WidgetCon, configPendingIntent);
	                		
		                }
		              cursorIDs.close();
		             
		              DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		              Date datePub = new Date();
		              String postDate = cursor.getString(cursor.getColumnIndex("post_date"));
		              // The last six characters are cut off so the rest fits the pattern, which
		              // has no zone field; an unparseable date falls back to now.
		              postDate = postDate.substring(0, postDate.length() - 6);
		              
		              try {
		            	  datePub = formatter.parse(postDate);
		              } catch (ParseException e1) {
		            	  datePub = new Date();
		              }
		              
		              Calendar rightNow = Calendar.getInstance();
		              rightNow.setTime(datePub);
		              
		              int[] appWidgetIds = getPriretoWidgetIDs(ctx);
		              // With no widgets left the task returns without reposting, which ends the
		              // cycle.
		              if(appWidgetIds == null || appWidgetIds.length <= 0){
		            	  return;//Going out
		              }
		              WidgetId = appWidgetIds;
		              // Calendar.MONTH is zero-based, so 1 is added; the date shows as
		              // month/day/year.
		              Integer month = rightNow.get(Calendar.MONTH) + 1;
		              updateViews.setTextViewText(R.id.WidgetText, cursor.getString(cursor.getColumnIndex("item")));//Setting the widget text
		              updateViews.setTextViewText(R.id.WidgetPostTime, month.toString() + "/" + rightNow.get(Calendar.DAY_OF_MONTH)+ "/" + rightNow.get(Calendar.YEAR));
		              AppWidgetManager manager = AppWidgetManager.getInstance(context ); 
		              manager.updateAppWidget(WidgetId, updateViews); 
		           }
		          else
		        	  cursorIDs.close();

			// Removing pending copies first keeps only one tick queued.
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(this, widget_interval*1000);
          }
       }
         };
         
         Log.i("Drip", "sliding update handler was configed");
  }
  

  public static void schedule_intervals(){
	  widget_interval = 8;// seconds
	  WidgetUpdateInterval = 60;
	  // Sets calendar to 10 seconds from now; calendar must not be null.
	  calendar.setTimeInMillis(System.currentTimeMillis());
	  calendar.add(Calendar.SECOND, 10);
	  
  }  
}
