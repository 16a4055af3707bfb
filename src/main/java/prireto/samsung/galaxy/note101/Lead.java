/*
 * Shows the stored latest articles as a paged list and adds each further page of the feed as the
 * user scrolls to its end. On creation it queries the articles content provider with the user's
 * app-type filter, binds the cursor to an RTLAdapter, and schedules storing up to 20 post ids as
 * seen. Reaching the end of the list starts a ServiceWorker thread that calls loadItems, which
 * fetches a feed page, cuts each item's fields out of the raw text by tag positions, and inserts
 * new rows in one transaction. A Handler then starts a ThumsDownTask for the inserted row range
 * and refreshes the list. Paging state (page, first, last, count_items, no_more_items,
 * loadingMoreItems) is static, so every instance and every loadItems caller share it, and
 * onDestroy resets page and the row range.
 */
package prireto.samsung.galaxy.note101;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lead extends ListActivity {
	/**
	 * Cursor behind the adapter; refreshTabAdapter replaces it and onDestroy closes it.
	 */
	Cursor c;
	private downloadMan dm;
	View footerLoading;
	public ICSListView tabLay;
	public RTLAdapter tabAdapter;
	/**
	 * Number of item chunks in the last fetched feed: the split pieces minus the leading part
	 * before the first item tag.
	 */
	public static int current_batch_size;
	/**
	 * How many items from the last batch passed the locale and duplicate checks and were queued
	 * for insertion.
	 */
	public static int actually_filled;
	/**
	 * Once count_items reaches this, loadItems sets no_more_items and scrolling stops loading.
	 */
	public static final int max_num_items = 250;
	/**
	 * Running total of rows inserted since the table was last cleared by a first-page load.
	 */
	public static int count_items = 0;
	/**
	 * Next feed page to request; loadItems increments it after each load that does not replace the
	 * first page.
	 */
	public static int page = 1;
	/**
	 * Page number sent to the tracker, set to page - 1 once a load has finished and the user
	 * scrolls to the new rows.
	 */
	public static int actual_page=1 ;
	/**
	 * Visible-end position at which the scroll listener reports a page view; 0 means nothing is
	 * pending.
	 */
	private int track_pagination = 0;
	public serverCom scom = new serverCom();
	private Handler notificationListHandler;
	private Runnable updateSeenActiclesRunnable;
	private Thread thr;
	/**
	 * Pagination lock: the scroll listener takes it with compareAndSet so only one load thread
	 * runs, and the handler and onPause clear it.
	 */
	public static AtomicBoolean loadingMoreItems = new AtomicBoolean(false);
	/**
	 * Set when the server returns a short batch or the row cap is hit; the footer spinner is then
	 * removed and scrolling no longer starts loads.
	 */
	public static boolean no_more_items = false;
	public static UrlQuerySanitizer utils = new UrlQuerySanitizer();
	
	/**
	 * Delay in milliseconds before the first batch of post ids is stored as seen.
	 */
	public static final int pospone_seen_drips_update = 7000;
	
	/**
	 * Registered in onCreate and removed in onDestroy; only a change to the app preferences data
	 * rebuilds the list with the new filter.
	 */
	private UserData.OnDataUpdated onDataUpdated = new UserData.OnDataUpdated() {

        @Override
        public void dataUpdated(int dataType) {
            // app preferences changed
            if (dataType == UserData.AppsPreferencesInfo) {
                refreshTabAdapter();

            }

        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.v("FeedApp", "Lead onCreate");
        // Without the online configuration the list cannot be built, so the app's launch intent is
        // started with CLEAR_TOP and this activity closes.
        if (splash.online_config == null) {// not configured right
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			// Activity init tasks
			String[] projection = new String[] {"post_id"};

			// Reads the post ids of stored rows matching the filter, oldest row first, so they can
			// be recorded as seen later.
			Cursor postIdCursor = getBaseContext().getContentResolver().query(
					ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
					projection,
					"app_type <= ?",
					((UserAppsPreferencesInfo) UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(),
					"_id ASC");
			// Page 1 is expected to be stored already, so the first scroll load asks for page 2.
			page = 2;
			actual_page = 1;
			
			ArrayList<Integer> postIds = new ArrayList<Integer>();
			
			// Collects at most 20 ids; a non-numeric post_id is skipped and does not count toward
			// the 20.
			if (postIdCursor.moveToFirst()) {
				do {
				    try {
				        postIds.add(Integer.parseInt(postIdCursor.getString(postIdCursor.getColumnIndex("post_id"))));
				    } catch (NumberFormatException nfe){
				        
				    }						
					
				} while (postIds.size() < 20 && postIdCursor.moveToNext());
			} 
			postIdCursor.close();
			dm = new downloadMan();
			// Starts thumbnail downloads for the current first..last row range; the task is kept
			// in downloadTasks so the exit dialog can cancel it.
			downloadTasks.add((ThumsDownTask) new ThumsDownTask(first, last)
					.execute(""));
			// requestWindowFeature has to run before setContentView; the platform throws if the
			// content is already set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);// remove title
			setContentView(R.layout.main);
			tabLay = (ICSListView) getListView();
			Bundle extras = getIntent().getExtras();
			site_name = extras.getString("site_name");
			LayoutInflater inflater = LayoutInflater.from(this);
				footerLoading = inflater.inflate(R.layout.loaditems,
						null);
				// The loading footer is added before setAdapter, which older ListView versions
				// require for footers.
				tabLay.addFooterView(footerLoading);
				TextView textView = (TextView) findViewById(R.id.loading_more);
				textView.setTypeface(Drip.font);
				footerLoading.setClickable(false);
			// The banner footer appears only when banners are not disabled and more than 4 rows
			// have been counted in this process; count_items is static and starts at 0.
			if (splash.no_banner_atall == false && count_items > 4)	{		
			   View footer = inflater.inflate(R.layout.footer,
					   null);
			   tabLay.addFooterView(footer);
			}
			   tabLay.requestLayout();
			
			// Same filter as the post id query, so the list shows only rows whose app_type is
			// within the user's preference.
			c = getBaseContext().getContentResolver().query(
					ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null,
					"app_type <= ?",
					((UserAppsPreferencesInfo) UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(),
					"_id ASC");
			tabAdapter = new RTLAdapter(getBaseContext(), R.layout.item, c,
					new String[] { "_id",
							"item",
							"post_date",
							"desc",
							"fileName" },
					new int[] { R.id.excerpt, R.id.date, R.id.description });
			tabLay.setAdapter(tabAdapter);
			// If an earlier load already reached the end, the footer spinner is removed right
			// away.
			if (no_more_items) {
				tabLay.removeFooterView(footerLoading);
				tabAdapter.notifyDataSetChanged();
			}
			tabLay.setOnScrollListener(scrollListener);
			// The first batch is stored as seen only after the delay; onDestroy cancels the write
			// if the activity closes first.
			updateSeenDripsDelayed(postIds, pospone_seen_drips_update);
			UserData.getInstance().addDataListener(onDataUpdated);
		}
	}

	@Override
	//show drip by clicking on its item
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Footer rows report id -1, so only article rows open Home; the position and content URI
		// let Home open the same row.
		if (id != -1) { //if isn't the footer
			Intent i = new Intent().setClass(getApplicationContext(), Home.class);
			i.putExtra("position", position);
			i.setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI);
			startActivity(i);
			// count viewed articles
			splash.articlesViewed ++;
		}
	}

	// static parameters used to set last item position in every iteration
	public static String site_name;
	/**
	 * Row ids of the first and last rows inserted by the latest loadItems call; thumbnail queries
	 * use this inclusive _id range. The starting "0".."999999" range covers every existing row on
	 * first launch.
	 */
	private static String first = "0";
	private static String last = "999999";
	@SuppressWarnings("deprecation")
	public static synchronized void loadItems(Context context, downloadMan dm, serverCom scom, boolean replaceFirstPage) {
		if (splash.testConnectivity(context)) { // Do not proceed without
											// Internet
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running through the fetch and the database writes;
			// each return below that follows acquire releases it first.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Lead");
			wl.acquire();

			// A normal load asks for the current page; replaceFirstPage fetches page 1 again and
			// leaves page unchanged.
			if (!replaceFirstPage) {

				try {
					splash.lead_feed = scom.getAns(splash.late_site_name
							+ "&page=" + page, "", "");
				} catch (IOException e1) {
					e1.printStackTrace();
					wl.release();
					return;
				}

			} else {
				try {
					splash.lead_feed = scom.getAns(
							splash.late_site_name + "&page=1", "", "");
				} catch (IOException e1) {
					e1.printStackTrace();
					wl.release();
					return;
				}

			}
			// The response is used only if it is not the server's fixed no-feed message and
			// contains a closing rss tag; otherwise lead_feed becomes null and nothing is stored.
			if (!splash.lead_feed
					.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.")
					&& splash.lead_feed.indexOf("</rss>") != -1) {
				// the feed exists and it good
				splash.lead_feed = validator(splash.lead_feed);
				// Splitting on the item tag leaves the header as element 0 and each item body
				// after it, so item i is raw_items[i + 1]. A feed with 3 items gives 4 pieces and
				// current_batch_size 3.
				String[] raw_items = splitter(splash.lead_feed, "<item>");
				current_batch_size = raw_items.length - 1;
				 AppsOfDripsProvider appsOfDripsProvider = new AppsOfDripsProvider();
				// The articles and the apps queue table are wiped only when at least one item
				// arrived, so an empty response does not empty the list.
				if ((page == 1 || replaceFirstPage) && current_batch_size > 0) {
					// clean all posts
					SQLiteDatabase db = new ArticlesDatabase(context).getWritableDatabase();
					try {
						context.getContentResolver().delete(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, null);
						appsOfDripsProvider.clearTable(db);
					} catch (Exception e){
						//Silent error, nothing to do if the table is missing
					} finally {
						db.close();
					}
					count_items = 0;
				}
				// Expected batch size from the configuration; a shorter batch, a zero or an
				// unparsable value ends paging. With bound 20, a batch of 12 sets no_more_items.
				int bound = 0;
				try {
					bound = Integer.parseInt(splash.late_feed_item);
				} catch (final NumberFormatException nfe) {
					System.out.println("Could not parse " + nfe);
				}
				// A first-page refresh never ends paging.
				if (!replaceFirstPage) {
					if (current_batch_size < bound || bound == 0) {
						no_more_items = true;
						// We don't have more left but the listView will still
						// indicate such
					}
				}
				actually_filled = 0;
				ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
				for (int i = 0; i < current_batch_size; i++) {
					// An item with a locale tag is kept only if the user's locale is in its
					// comma-separated list; an exception during the check also drops the item.
					if (raw_items[i + 1].indexOf("<locale>") != -1) {
						String fetched_locale = raw_items[i + 1].substring(
								raw_items[i + 1].indexOf("<locale>") + 8,
								raw_items[i + 1].indexOf("</locale>"));
						
						try {
							String[] listOfAllowedLocations = fetched_locale.split(",");
							if (!((UserLocaleInfo) UserData.getInstance().getUserData(UserData.LocaleInfo))
									.isInLocale(listOfAllowedLocations)) {
									// item is not meant for the user's locale
								continue;
							}
						} catch (Exception e) {
							continue;
						}
					}
					// Each field is cut between its opening and closing tag, starting past the
					// opening tag's length: 7 for title, 6 for link, 9 for pubDate.
					String fetched_item = raw_items[i + 1].substring(
							raw_items[i + 1].indexOf("<title>") + 7,
							raw_items[i + 1].indexOf("</title>"));
					String fetched_link = raw_items[i + 1].substring(
							raw_items[i + 1].indexOf("<link>") + 6,
							raw_items[i + 1].indexOf("</link>"));
					String fetched_post_date = raw_items[i + 1].substring(
							raw_items[i + 1].indexOf("<pubDate>") + 9,
							raw_items[i + 1].indexOf("</pubDate>"));
					// The -3 trims the last three characters before the closing tag, the length of
					// a CDATA closing marker.
					String fetched_desc = raw_items[i + 1].substring(
							raw_items[i + 1].indexOf("<description>") + 13,
							raw_items[i + 1].indexOf("</description>") - 3);
					String fetched_data_encoded = raw_items[i + 1].substring(
							raw_items[i + 1].indexOf("<content:encoded>") + 17,
							raw_items[i + 1].indexOf("</content:encoded>") - 3);
					// CDATA
					String fetched_post_id = raw_items[i + 1].substring(
							raw_items[i + 1].indexOf("<post_id>") + 9,
							raw_items[i + 1].indexOf("</post_id>"));
					// An item whose post_id is already stored is skipped, so overlapping pages add
					// no duplicate rows; if the query throws SQLiteException the item is kept.
					Cursor existingCursor = null;
					try {
						existingCursor = context
								.getContentResolver()
								.query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
										new String[] { "_id" },
										"post_id = ?",
										new String[] { fetched_post_id }, null);
						if (existingCursor.getCount() > 0) {
							//item are already exists
						      continue;
						}
					} catch (SQLiteException e) {
						// the table may not exist yet
					} finally {
						if (existingCursor != null) {
							existingCursor.close();
						}
					}

					String fetched_post_link = raw_items[i + 1].substring(
                            raw_items[i + 1].indexOf("<post_link>") + 11,
                            raw_items[i + 1].indexOf("</post_link>"));
					String fetched_thumb_url = raw_items[i + 1].substring(
							raw_items[i + 1].indexOf("<thumbnail>") + 11,
							raw_items[i + 1].indexOf("</thumbnail>"));
                    // Queues one entry per app tag: group 1 is the package attribute value and
                    // group 2 the tag text. The queue is written in the same transaction as the
                    // articles.
                    try {
                        Pattern pattern = Pattern.compile("<app[^>]*package[ ]*=[ ]*\"(.*?)\"[^>]*>(.*?)</app>");
                        Matcher matcher = pattern.matcher(raw_items[i + 1]);
                        // look for matches
                        while(matcher.find()){
                            //Add to queue
                            appsOfDripsProvider.insertIntoQueue(fetched_post_id, matcher.group(2), matcher.group(1));
                        }
                    } catch (Exception e){
                        //silently do nothing
                    }

					
					String fetched_post_credit = "";
					// The author is put before the source with ", " only when its tag is found
					// past index 0; the source tag is read in every case. Author X and source Y
					// give "X, Y".
					if (raw_items[i + 1].indexOf("<article_author>") > 0) 
					{
						fetched_post_credit = raw_items[i + 1].substring(
								raw_items[i + 1].indexOf("<article_author>")  + 16,
								raw_items[i + 1].indexOf("</article_author>"))
								+ ", ";
						
					}
					 fetched_post_credit += raw_items[i + 1].substring(
								raw_items[i + 1].indexOf("<article_source>") + 16,
								raw_items[i + 1].indexOf("</article_source>"));
					 

					String fetched_file_name = "";
					


					// if no image subsituate no thumb instead of a loading
					// issue
					if (fetched_thumb_url.equalsIgnoreCase("none") == true) {
						fetched_file_name = "None";
					} else {
						if (fetched_thumb_url.endsWith(".png")) {
							fetched_file_name = fetched_post_id + ".png";
						} else {
							fetched_file_name = fetched_post_id + ".jpg";
						}
					}
					// With the caching proxy on, the thumbnail is fetched through a resizing
					// service, with the original URL encoded as a query parameter.
					if (fetched_thumb_url.equalsIgnoreCase("none") == false && splash.use_caching_proxy == true) {
						fetched_thumb_url = "http://resizer.example/s/140/?url=" + URLEncoder.encode(fetched_thumb_url);
					}
					
					int isWidget =0;
					
					 // widget and post_flag stay 0 when the tag is missing or holds no integer.
					 if (raw_items[i + 1].indexOf("<widget>") != -1) {
							String s = raw_items[i + 1].substring(
									raw_items[i + 1].indexOf("<widget>") + 8,
									raw_items[i + 1].indexOf("</widget>"));
							try {
								isWidget = Integer.parseInt(s);
							} catch (NumberFormatException nfe){
							}
						}
					 int flag = 0;
                     if (raw_items[i + 1].indexOf("<post_flag>") != -1) {
                         String s = raw_items[i + 1].substring(
                                 raw_items[i + 1].indexOf("<post_flag>") + 11,
                                 raw_items[i + 1].indexOf("</post_flag>"));
                         try {
                             flag = Integer.parseInt(s);
                         } catch (NumberFormatException nfe){
                         }
                     }
					 int app_type = 0;
					
					// The value starts 12 characters after the match, the 11 characters of the
					// apps-type prefix plus the opening quote, and ends one before the next ">",
					// dropping the closing quote. So a tag with type "2" yields "2".
					int app_type_loc = raw_items[i + 1].indexOf("<apps type="); 
					if (app_type_loc != -1) {
	                      String appTypeString = raw_items[i + 1].substring(
	                              app_type_loc + 12,
	                              raw_items[i + 1].indexOf(">", app_type_loc)-1);
	                      try {
	                          app_type = Integer.parseInt(appTypeString);
	                      } catch (NumberFormatException nfe){
	                      }
	                  }		
					 // A title containing this marker forces app_type 3, overriding any apps tag.
					 if (fetched_item.contains("AppDisco")) {
					     app_type = 3;
					 }
					 
					// All elements are parsed
					ContentValues cv = new ContentValues(13);
					cv.put("link", fetched_link);
					cv.put("desc", fetched_desc);
					cv.put("data_encoded", fetched_data_encoded);
					cv.put("item", fetched_item);
					cv.put("fileName", fetched_file_name);
					cv.put("post_id", fetched_post_id);
					cv.put("post_link", fetched_post_link);
					cv.put("post_date", fetched_post_date);
					cv.put("thumb_url", fetched_thumb_url);
					cv.put("post_credit", fetched_post_credit);
					cv.put("flag", flag);
					cv.put("widget", isWidget);
                    cv.put("app_type", app_type);
					contentValuesList.add(cv);
					actually_filled++;
					
				}
				
				 // All parsed rows and the queued app entries go in one transaction. first and
				 // last record the inserted row ids so the next thumbnail task covers exactly this
				 // batch; with no rows they keep their earlier values.
				 SQLiteDatabase db = new ArticlesDatabase(context).getWritableDatabase();
				db.beginTransaction();
				boolean isFirst = true;
				for (ContentValues value : contentValuesList) {
					String rowID = Long.toString(db.insert("latest_articles", null, value));
					if (isFirst) {
						 first = rowID;
						 isFirst = false;
					}
					last = rowID;
					count_items++;
				}
				
				appsOfDripsProvider.insertQueue(db);
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				 
				// The 250-row cap ends paging even when the server has more.
				if (count_items >= max_num_items) {
					no_more_items = true;
				}
				
				// Only normal loads advance the page.
				if (replaceFirstPage != true) {
					page++;
				}
				wl.release();

			} else {// server fails
				// ServiceWorker still posts its message after a failed load, so the handler
				// refreshes the list in either case.
				wl.release();
				splash.lead_feed = null;
				return;
			}
		}

	}

	//fill the listview with items
	void fillItems() { // downloads the thumbnails of the latest batch and refreshes the list
		downloadTasks.add((ThumsDownTask) new ThumsDownTask(first, last)
				.execute(""));
	}

	/**
	 * String.split takes a regular expression; the item tag has no special characters, so it
	 * matches literally.
	 */
	public static String[] splitter(String in, String delim) {
		return in.split(delim);
	}

	/**
	 * Replaces known entities and encoded byte sequences with plain characters, removes newlines
	 * and tabs, and trims. Order matters: "&amp;" is decoded before "&lt;", so "&amp;lt;" ends as
	 * "<". Removing newlines puts each item on one line before the tag searches in loadItems.
	 */
	public static String validator(String in) {
		// substituate the special caracters
		in = in.replaceAll("&#039;", "'");
        in = in.replaceAll("&#39;","'");
        in = in.replaceAll("&#8217;","'");
        in = in.replaceAll("&amp#039;","'");
        in = in.replaceAll("&amp;#39;","'");
        
		in = in.replaceAll("&amp;", "&");
		in = in.replaceAll("&lt;", "<");
		in = in.replaceAll("&gt;", ">");
		in = in.replaceAll("&quot;", "\"");
		in = in.replaceAll("&#8220;", "\"");
		in = in.replaceAll("&#8221;", "\"");
		in = in.replaceAll("&#8211;", "-");
		in = in.replaceAll("&#160;", " ");
		in = in.replaceAll("\n", "");
		in = in.replaceAll("\t", "");
		in = in.replaceAll("&#187;", "...");
		in = in.replaceAll("&#8212;", "-");
		in = in.replaceAll("&#163;", "\u00a3");
		in = in.replaceAll("&#37;", "%");
		in = in.replaceAll("&#36;", "$");
        in = in.replaceAll("&#35;", "#");
        in = in.replaceAll("&#34;", "\"");
        in = in.replaceAll("&#33;", "!");
        in = in.replaceAll("%E2%80%93", "\u2013");
        in = in.replaceAll("\u00e2\u0080\u0093", "\u2013");
        in = in.replaceAll("\u00e2\u0080\u0099", "'");
        in = in.replaceAll("&#8216;", "\u2018");
		in = in.replaceAll("&#8230;", "...");
        in = in.replaceAll("&nbsp;", " ");
		in = in.trim();
		
		return in;
	}

	/**
	 * Every ThumsDownTask this screen starts; the exit dialog cancels each one.
	 */
	public static ArrayList<ThumsDownTask> downloadTasks = new ArrayList<ThumsDownTask>();
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		
		// Total count when the last load started; it keeps the same end-of-list position from
		// starting another load on every scroll callback.
		private int LastUpdateItemCount;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		  
		}
		 
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// The end is reached when the last visible position meets the adapter count, footers
			// included. First 15 with 6 visible gives 21, which equals a total of 21.
			int lastItemInScreen = firstVisibleItem + visibleItemCount;
			if (lastItemInScreen >= totalItemCount && totalItemCount != LastUpdateItemCount) {
				if (no_more_items == false) { // if there are more items load
					// Only the caller that wins compareAndSet starts a load; the handler clears
					// the flag after the refresh.
					if (loadingMoreItems.compareAndSet(false, true)) //get pagination lock
					{
						LastUpdateItemCount = totalItemCount; // to prevent refireing this same request again.
						// Update the list View
						thr = new Thread(null, new ServiceWorker(),
								"LeadBackgroundThread");
						thr.start(); // get something from server !

						// Spins the footer icon 2050 degrees every 3 seconds, repeating, after an
						// 800 ms offset, so a quick load may finish before it turns.
						RotateAnimation anim = new RotateAnimation(0.0f, 2050.0f,
								Animation.RELATIVE_TO_SELF, .5f,
								Animation.RELATIVE_TO_SELF, .5f);
						// Setup the animation
						anim.setInterpolator(new LinearInterpolator());
						anim.setRepeatCount(Animation.INFINITE);
						anim.setDuration(3000);
						anim.setStartOffset(800);

						ImageView loader = (ImageView) findViewById(R.id.loading_icon);
						loader.startAnimation(anim);
						// Two past the current visible end, where the new rows will show. First 15
						// with 6 visible gives 23, and the page view is reported once the visible
						// end reaches 23.
						track_pagination =  2 + firstVisibleItem + visibleItemCount; // To track when we got the results
					} else {
						//another thread is already loading
					}	
				}
			} else {// not at the end of the list
				// Reports only when no load is running, then clears the marker so each page is
				// reported once. page - 1 is used because loadItems has already advanced page.
				if (track_pagination > 0 && track_pagination == (firstVisibleItem + visibleItemCount)) {
					if (loadingMoreItems.get() == false) {

						track_pagination = 0;
						actual_page = page - 1;
						// The tracker call runs on its own thread, not in the scroll callback.
						new Thread() 
						{
							public synchronized void run() 
							{
								
								SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(
				 		  		   "/Samsung Galaxy Note 10.1/Latest/Page/" + actual_page);
								
							}

						}.start();
					}
				}
			}
		}
	};

	
	/**
	 * Created on the main thread, so messages from ServiceWorker and onStart are handled there and
	 * may touch views.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
		    ImageView loader = null;
			try {
				loader = (ImageView) findViewById(R.id.loading_icon);
			} catch (Exception e) {
			 
			}
			// the views may not be ready
			if (loader != null  && footerLoading != null && tabLay != null && loadingMoreItems != null && tabAdapter != null ) {
				// Only when every view exists: start thumbnails for the new range, stop the
				// spinner, drop the footer if paging ended, refresh the rows and release the
				// pagination lock.
				fillItems();
				loader.setAnimation(null);
				if (no_more_items) {
					tabLay.removeFooterView(footerLoading);
				}
				tabAdapter.notifyDataSetChanged();
				loadingMoreItems.set(false);
			}
		}
	};

	/**
	 * Runs loadItems off the main thread, then messages the handler whether or not anything was
	 * stored.
	 */
	class ServiceWorker implements Runnable {

		public void run() {
			loadItems(Lead.this, dm, scom, false);
			handler.sendMessage(handler.obtainMessage());
		}
	}

	/**
	 * Downloads thumbnails for a range of rows and refreshes the list as each one finishes.
	 */
	public class ThumsDownTask extends AsyncTask<String, Integer, Object> { // Async
																			// updater

		private String from_thumb;
		private String to_thumb;

		public ThumsDownTask(String from, String to) {
			this.from_thumb = from;
			this.to_thumb = to;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Each row with a thumbnail URL other than "none" gets its own download thread;
			// cancellation is checked between rows, not inside downloads already started.
			if (isCancelled() == false) {
				try {
					Cursor thumbCursor = getContentResolver().query(
							ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
							new String[] {"thumb_url",
									"fileName" },
									"_id >= " + first + " AND "
									+ "_id <= " + last, null,
									"_id ASC");
					final downloadMan dm = new downloadMan();
					if (thumbCursor.moveToFirst()) {
						int i = 0;
						do {
							if (isCancelled() == true) {
								break;
							}
							final String thumb_url = thumbCursor.getString(thumbCursor.getColumnIndex("thumb_url"));
							final String fileName = thumbCursor.getString(thumbCursor.getColumnIndex("fileName"));
							if (thumb_url.equalsIgnoreCase("none") == false) {
							    new Thread() {
									public void run() {
										dm.DownloadFromUrl(thumb_url, fileName, Lead.this);
										// publishProgress leads to onProgressUpdate on the main
										// thread, so each finished file refreshes the visible
										// rows.
										ThumsDownTask.this.publishProgress(0);
									}

								}.start();
								i++;
							}
						} while (thumbCursor.moveToNext());
					}
					thumbCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returns once the threads are started, not when the downloads end, so onPostExecute
			// can run before any thumbnail arrives.
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			tabAdapter.notifyDataSetChanged();
		}

		protected void onPostExecute(Object args) {
			// Rebuilds the adapter on the same cursor and keeps the scroll position: the saved
			// list state is restored, or if there is none, the first visible position is selected
			// again.
			tabAdapter = new RTLAdapter(getBaseContext(), R.layout.item, c,
					new String[] { "_id",
							"item",
							"post_date",
							"desc",
							"fileName" }, new int[] {
							R.id.excerpt, R.id.date, R.id.description });
			int currLoc = 0;			
			Parcelable state =  tabLay.onSaveInstanceState();
		   if (state == null)
			   currLoc = tabLay.getFirstVisiblePosition();
		   tabLay.requestLayout();
			tabLay.setAdapter(tabAdapter);
			tabAdapter.notifyDataSetInvalidated();
			if (state != null)
			  tabLay.onRestoreInstanceState(state);
			else tabLay.setSelection(currLoc);

		}

		protected void onCancelled(Object result) {
		}
	}

	/**
	 * Closes whichever dialog it is attached to.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { // closes
																									// the
																									// dialog
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};

	/**
	 * Static variant for other screens: the same inclusive _id range query on the given URI, one
	 * download thread per row, with no list refresh and no cancellation.
	 */
	public static void downloadThumbnailsForMe(final Context context, int first,
			int last, Uri resource) {
		Cursor c = context.getContentResolver().query(resource,
				new String[] { "thumb_url",
						"fileName" }, "_id >= "
						+ first + " AND " + "_id <= "
						+ last, null,
				"_id ASC");
		final downloadMan dm = new downloadMan();
		if (c.moveToFirst()) {
			int i = 0;
			do {
				final String thumb_url = c.getString(c
						.getColumnIndex("thumb_url"));
				final String fileName = c.getString(c
						.getColumnIndex("fileName"));
				if (!thumb_url.equalsIgnoreCase("none")) {
					new Thread() {
						public void run() {
							dm.DownloadFromUrl(thumb_url, fileName, context);
						}

					}.start();
					i++;
				}
			} while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * Resets page, actual_page and the row range so the next instance starts over with every row,
	 * saves the viewed-article count, cancels the pending seen-ids write, dismisses the rating
	 * dialog and closes the cursor.
	 */
	@Override
	public void onDestroy() {
		if (onDataUpdated != null) {
            UserData.getInstance().removeDataListener(onDataUpdated);
        }

		super.onDestroy();
		page = 1;
		actual_page = 1;
		first = "0";
		last = "999999";
		if (splash.articlesViewed != null &&  splash.articlesViewed > 0) {
			Settings articleViewsSettings = new Settings("ArticlesViewsCounter");
			articleViewsSettings.WriteSettings(this,
					splash.articlesViewed.toString());
		}
		cancelUpdateSeenDrips();
		
		if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
		if (c != null)
			c.close();
	}
	@Override
	public void onStart() {
		super.onStart();
		try {
			// A message on start restarts thumbnails for the current range and refreshes the list
			// once the views exist.
			handler.sendMessage(handler.obtainMessage());
		} catch (Exception e) {
	
		}
	}
	

	@Override
	public void onRestart()
	{
	    super.onRestart();
	    // If the configuration was lost while the app was stopped, the environment is rebuilt and
	    // the app goes online again before continuing.
	    if (splash.online_config == null) {
	        splash.setEnvironment(this, true, getApplicationContext());
	        splash.setOnline(this, scom, false, false);
	    }
	   UserStatsInfo usi = UserData.getInstance().getUserData(UserData.StatsInfo, false);
	   UserStatsInfo.StatsInfo si = usi.getData();
    
	   long deltaInstallTime = System.currentTimeMillis()/1000 - si.mInstallTime;
	    // The rating prompt needs rateAction above 3, more than one visit, enough articles viewed
	    // and over a day (86400 s) since install. rateAction and its stored setting become 3, so
	    // later restarts skip the prompt while it stays 3.
	    if (splash.rateAction > 3 && si.mVisitCount > 1 && splash.articlesViewed >= splash.rateAppThreshold && deltaInstallTime > 86400)
	      {
	            Settings rateSettings = new Settings("AppRated");
	            //don't show it every time
	            splash.rateAction = 3;
	            rateSettings.WriteSettings(Lead.this, "3");
	            
	            if (splash.resources == null) {
	                splash.resources = this.getResources();
	              }
	           rateDialog = splash.createRateDialog(0, this, this.getAppVersion(), this.getApplicationContext()); 
	          
	           Handler handler = new Handler();
	           // Shown after one second; onDestroy sets rateDialog to null, so a screen closed in
	           // the meantime shows nothing.
	           handler.postDelayed(new Runnable() {
	               @Override
                    public void run()
	               {
	                    
	                   if (rateDialog != null)
	                       rateDialog.show();
	               }}, 1000);
	      }
	   
	   
	}
	
	private void refreshTabAdapter()
	{
	    // Queries again with the current filter and swaps the adapter; the old cursor is closed
	    // only after the list uses the new one, so the list never reads a closed cursor.
	    Cursor oldCursor = c;
	    c = getBaseContext().getContentResolver().query(
                ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
                null,
                "app_type <= ?",
                ((UserAppsPreferencesInfo) UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(),
                "_id ASC");
        tabAdapter = new RTLAdapter(getBaseContext(), R.layout.item, c,
                new String[] { "_id",
                        "item",
                        "post_date",
                        "desc",
                        "fileName" },
                new int[] { R.id.excerpt, R.id.date, R.id.description });
        tabLay.setAdapter(tabAdapter);
        if (oldCursor != null)
            oldCursor.close();
        tabAdapter.notifyDataSetChanged();
        tabLay.invalidateViews();
	    
	}

	@Override
	public void onResume() {
		// Hides the shared pop bar and dialog, and reports the current page, or the base path
		// while on page 1.
		Drip.pop_bar.setVisibility(View.GONE);
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
		if (actual_page > 1 )
		{
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(
			    		   "/Samsung Galaxy Note 10.1/Latest/Page/" + actual_page);
		}
		else
		{
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(
		    		  "/Samsung Galaxy Note 10.1/Latest");
		}
		super.onResume();
		if (Drip.dialog != null) {
			Drip.dialog.hide();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the lock lets scroll loads start again after resume; a load thread still
		// running carries on.
		loadingMoreItems.set(false);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Returns the installed version name, or "Error" if the package lookup throws.
	 */
	String getAppVersion() { // installed
								// version name
		PackageManager pm = this.getPackageManager();
		String currentVersionName = "Error";
		try {

			PackageInfo pi = pm.getPackageInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);

			currentVersionName = pi.versionName;

		} catch (Exception e) {
		}
		return currentVersionName;
	}


	/**
	 * Back asks for confirmation; confirming cancels every thumbnail task from this screen and
	 * from Categories, finishes, and moves the task to the back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// if Back key was pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// confirm to quit
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit")
	        .setMessage("Are you sure you want to leave?").setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        
	            public void onClick(DialogInterface dialog, int which) {
	                Iterator<ThumsDownTask> taskIterator = downloadTasks.iterator();
	                while (taskIterator.hasNext()) {
	                    ThumsDownTask dt = taskIterator.next();
	                    dt.cancel(true);
	                }
	                Iterator<Categories.FollowThumsDownTask> followIterator = Categories.downloadTasks.iterator();
	                while (followIterator.hasNext()) {
	                    Categories.FollowThumsDownTask dt = followIterator.next();
	                    dt.cancel(true);
	                }
	                finish();           
	                moveTaskToBack(true);
	            }
	        }).show();					
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Dialog rateDialog;

    /**
     * Posts a one-time write of the given ids to latest_articles.txt after the delay, and keeps
     * the handler and runnable so cancelUpdateSeenDrips can remove it.
     */
    private void updateSeenDripsDelayed(final ArrayList<Integer> postIds, int postSeenDripsUpdate) {
        updateSeenActiclesRunnable = new Runnable() {
            
            @Override
            public void run() {
                PostIdList.storeList( Lead.this , postIds, "latest_articles.txt");
            }
        };
        
        notificationListHandler = new Handler();
        notificationListHandler.postDelayed(updateSeenActiclesRunnable, postSeenDripsUpdate);
    }
    
    private void cancelUpdateSeenDrips() {
        if (updateSeenActiclesRunnable != null && notificationListHandler != null) {
            notificationListHandler.removeCallbacks(updateSeenActiclesRunnable);
        }
    }

}
