/*
 * Shows one of three article lists (weekly, monthly, highlights) from a content provider, and
 * fills its table from a paged XML feed. loadItems fetches page N of the current tab's feed, cuts
 * each item into fields by tag offsets, drops items outside the user's locale and post ids already
 * stored, and inserts the rest in one transaction while recording the first and last new row ids.
 * fillItems then starts FollowThumsDownTask, which downloads thumbnails for that row range and
 * refreshes the list. Reaching the bottom of the list loads the next page on a background thread,
 * and the handler finishes the work on the UI thread. The pagination state (page, count_items,
 * no_more_items, first, last) is static, so loadItemsStatic shares it with every instance.
 */
package prireto.samsung.galaxy.note101;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Categories extends ListActivity {

    /**
     * Tab ids. setTab, loadItems and loadItemsStatic switch on these values, and the launching
     * intent passes one of them in its "category" extra.
     */
    public static final int weekly = 0;
    public static final int monthly = 1;
    public static final int highlights = 2;

    /**
     * footer is the banner row, added only when more than four items are counted. footerLoading is
     * the "loading more" row, removed once no_more_items is set.
     */
    public View footer, footerLoading;
    /**
     * Page number last reported to analytics. It is set to page - 1 after a load because loadItems
     * has already advanced page past the page it just stored.
     */
    public int actual_page = 1;

    /**
     * The activity's list view, taken from getListView() in onCreate. The footers and every
     * rebuilt RTLAdapter are attached to it.
     */
    public ICSListView FollowtabLay;


    public RTLAdapter FollowtabAdapter;

    /**
     * Row ids, as strings, of the first and last rows inserted by the most recent load. They bound
     * the rows that FollowThumsDownTask fetches thumbnails for. They are static and are also
     * written by loadItemsStatic.
     */
    private static String first, last;
    public Button b1, b2, b3;
    /**
     * True from emptyAndAllocateStructures until fillItems runs. While it is set, the scroll
     * listener will not start another page load.
     */
    public boolean loadingMoreItems = false;
    /**
     * count_items counts rows inserted since the last page-1 reload and resets only when page 1
     * returns items. page is the next feed page to request. Both are static and shared with
     * loadItemsStatic.
     */
    public static int count_items = 0, page = 1;
    /**
     * Set when a batch is smaller than the configured page size, when that size is 0 or
     * unparseable, or when count_items reaches max_num_items. Once set, scroll loading stops and
     * the loading footer is removed.
     */
    public static boolean no_more_items = false;

    /**
     * Cursor behind the current adapter, limited to rows whose app_type is within the user's
     * preference filter. Each adapter rebuild closes it and queries again, and onDestroy closes
     * it.
     */
    Cursor c;
    public static String site_name;
    /**
     * Two preference files opened in onCreate: one named after Fcache_key, and one named after
     * Fcache_key with "T" appended.
     */
    public SharedPreferences cachePrefs, cacheTimePrefs;
    public SharedPreferences.Editor cacheEditor, cacheTimeEditor;
    public String Fcache_key;
    private String tab_to_track;
    private Uri uriCategory;
    public String what;

    /**
     * Thumbnail tasks that are still running. Each task removes itself when it finishes or is
     * cancelled, and confirming exit with the back key cancels all of them.
     */
    public static ArrayList<FollowThumsDownTask> downloadTasks = new ArrayList<FollowThumsDownTask>();

    /**
     * Thread of the latest scroll-triggered load.
     */
    private Thread thr;

    /**
     * The current tab. It picks the table that loadItems inserts into, and any value other than
     * the three tab ids makes loadItems return before inserting.
     */
    private int whichCategory;

    private downloadMan dm;

    private Dialog rateDialog;
    public int actually_filled, current_batch_size;

    /**
     * Cap on rows per reload. When count_items reaches 250, no_more_items stops further page
     * requests.
     */
    public static final int max_num_items = 250;

    /**
     * Visible-end position the user must scroll to before the newly loaded page is reported to
     * analytics. 0 means no report is pending.
     */
    private int track_pagination = 0;

    /**
     * The query filter comes from the app-preferences data, so a change to that data re-queries
     * the list.
     */
    private UserData.OnDataUpdated onDataUpdated = new UserData.OnDataUpdated() {
        @Override
        public void dataUpdated(int type) {
            if (type == UserData.AppsPreferencesInfo) {
                refreshTabAdapter();
            }
        }
    };

    /**
     * Starts a new page load when the user reaches the end of the list, and reports that page as
     * viewed once the user scrolls into it.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Total item count at which the last load was triggered. Reaching the bottom again with
        // the same count does not start a second load for it.
        private int LastUpdateItemCount;



        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The end of the list is reached when the last visible position covers the total.
            // Example: firstVisibleItem 10 and visibleItemCount 6 with totalItemCount 16 gives 16
            // >= 16, so a load starts, but only if the total differs from the last trigger count.
            if (firstVisibleItem + visibleItemCount >= totalItemCount &&
                    totalItemCount != LastUpdateItemCount && !loadingMoreItems && !no_more_items) {
                if( !no_more_items ) {
                    LastUpdateItemCount = totalItemCount;
                    loadingMoreItems=true;
                    // loadItems does network and database work, so it runs off the UI thread.
                    // ServiceWorker hands the result back through the handler.
                    thr =
                            new Thread(null, new ServiceWorker(), "LeadBackgroundThread");
                    thr.start();
                    // Spins the loading icon 2050 degrees every 3 seconds, repeating without end
                    // after an 800 ms start offset. handleMessage stops it by clearing the
                    // animation.
                    RotateAnimation anim = new RotateAnimation( 0 , 2050 ,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(3000);
                    anim.setStartOffset(800);
                    ImageView spinner = (ImageView) findViewById(R.id.loading_icon);
                    if( spinner != null )
                        spinner.startAnimation(anim);
                    // Example: firstVisibleItem 10 plus visibleItemCount 6 gives 18. The page view
                    // is reported later, when the visible end equals 18 and no load is running.
                    track_pagination = firstVisibleItem+visibleItemCount+2;
                }
            } else if( track_pagination > 0 && track_pagination == firstVisibleItem+visibleItemCount && !loadingMoreItems ) {
                track_pagination = 0;
                // loadItems has already advanced page, so page - 1 is the page just loaded. For
                // example, after loading page 2, page is 3 and page 2 is reported.
                actual_page = page - 1;
                // The page view is sent from a separate thread so the scroll callback returns at
                // once.
                new Thread() {
                    public synchronized void run() {
                        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(tab_to_track+"/Page/"+actual_page);
                    }
                }.start();
            }
        }

        // Scroll state changes are ignored; only onScroll drives loading.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {


        }

    };




    // Need handler for callbacks to the UI thread
    Handler handler = new Handler() {
        // Runs on the UI thread after a background load (from ServiceWorker) and once from
        // onStart. fillItems clears the loading flag and starts the thumbnail task; then the
        // spinner stops and the list is refreshed.
        @Override
        public void handleMessage(Message msg) {
            fillItems();
            ImageView spinner = (ImageView) findViewById(R.id.loading_icon);
            if( spinner != null ) spinner.setAnimation(null);
            // Skips the footer and adapter update when any of the footer, list or adapter is not
            // set yet.
            if ( footerLoading != null  && FollowtabLay != null && footerLoading != null && FollowtabAdapter != null) {
                if( no_more_items ) FollowtabLay.removeFooterView(footerLoading);
                FollowtabAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * On a tab button press: shows a modal progress dialog, picks the tab from the button's label,
     * reports the tab view, and re-attaches the footers. It then reloads page 1 in the background
     * and rebuilds the adapter on the UI thread.
     */
    View.OnClickListener tabButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            final ProgressDialog wait_sign = ProgressDialog.show(Categories.this, "", "Loading. Please wait...", true);
            // The tab is matched by the button's visible text. Any other label leaves the current
            // tab unchanged, and the reload still runs.
            if(((Button)v).getText().equals("Weekly")) {
                setTab(weekly);
            }else if(((Button)v).getText().equals("Monthly")) {
                setTab(monthly);
            } else if(((Button)v).getText().equals("Highlights")) {
                setTab(highlights);
            }
            SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(tab_to_track);
            // Removing before adding keeps a single loading footer at the end of the list,
            // including after an earlier no_more_items removed it.
            FollowtabLay.removeFooterView(footerLoading);
            FollowtabLay.addFooterView(footerLoading);
            if ( footer != null ) {
                FollowtabLay.removeFooterView(footer);
                FollowtabLay.addFooterView(footer);
            }

            // The reload starts 500 ms after the click via a handler on the UI thread, and from
            // there the network work moves to a new thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Resetting page to 1 makes the following loadItems clear the tab's table, as
                    // long as the feed returns at least one item.
                    emptyAndAllocateStructures();
                    new Thread() {
                        public void run() {
                            loadItems();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    fillItems();
                                    if ( ! splash.no_banner_atall ){
                                        // The banner row is kept only for more than four counted
                                        // items. count_items is not reset when page 1 returns
                                        // nothing, so an empty reload keeps the previous count.
                                        if ( count_items <= 4 ) FollowtabLay.removeFooterView(footer);
                                        else if( FollowtabLay.getFooterViewsCount() == 0 ){
                                            FollowtabLay.addFooterView(footer);
                                        }
                                    }
                                    // The old cursor is replaced by a fresh query so the adapter
                                    // sees the rows that loadItems just inserted.
                                    c.close();
                                    c = getBaseContext().getContentResolver().query(uriCategory,
                                            null, "app_type <= ?", ((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");
                                    FollowtabAdapter = new RTLAdapter(getBaseContext(), R.layout.item,c,
                                            new String[] {"_id", "item", "post_date", "desc", "fileName"},
                                            new int[] { R.id.excerpt, R.id.date, R.id.description });
                                    FollowtabLay.setAdapter(FollowtabAdapter);
                                    if( no_more_items ) FollowtabLay.removeFooterView(footerLoading);

                                    FollowtabAdapter.notifyDataSetChanged();
                                    // Dismissal is posted to the UI queue, so it runs after this
                                    // runnable has finished the adapter update.
                                    if( wait_sign != null ) {
                                        Handler h = new Handler();
                                        h.post( new Runnable() {
                                            @Override
                                            public void run() {
                                                wait_sign.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }, 500);


        }
    };


    /**
     * If splash.online_config is missing, relaunches the app's launch activity with CLEAR_TOP and
     * finishes, initializing nothing else. Otherwise it wires the shared tab bar, picks the tab,
     * opens the cache preferences, loads page 1 synchronously, then builds the footers, cursor and
     * adapter and registers listeners.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( splash.online_config == null ) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }else {
            track_pagination = 0;
            requestWindowFeature(Window.FEATURE_NO_TITLE);


            // The tab buttons live in the shared Drip.pop_bar view, not in this activity's layout.
            // Each new instance rebinds their listeners to itself.
            b1 = (Button) Drip.pop_bar.findViewById(R.id.weekly);
            b1.setOnClickListener(tabButtonListener);
            b1.setSelected(false);
            b2 = (Button) Drip.pop_bar.findViewById(R.id.monthly);
            b2.setOnClickListener(tabButtonListener);
            b2.setSelected(false);
            b3 = (Button) Drip.pop_bar.findViewById(R.id.highlights);
            b3.setOnClickListener(tabButtonListener);
            b3.setSelected(false);

            // Defaults to -1 when the extra is absent. setTab's switch has no case for -1, so the
            // uri and analytics path keep their previous values.
            whichCategory = getIntent().getIntExtra("category", -1);
            setTab(whichCategory);
            Drip.pop_bar.setVisibility(View.VISIBLE);
            dm = new downloadMan();
            Drip.t = new Time(System.currentTimeMillis());
            // The intent's site_name replaces the one setTab read from the tab intent. It is the
            // feed URL that "&page=N" is appended to.
            site_name = getIntent().getExtras().getString("site_name");
            // Cache key: the fixed site prefix is removed and every "/" becomes "_". For example,
            // the prefix followed by "a/b" becomes "a_b".
            Fcache_key = site_name.replace("http://news-site.example/","").replaceAll("/", "_");
            cachePrefs = getSharedPreferences(Fcache_key, Context.MODE_PRIVATE);
            cacheEditor = cachePrefs.edit();
            cacheTimePrefs = getSharedPreferences(Fcache_key+"T", Context.MODE_PRIVATE);
            cacheTimeEditor = cacheTimePrefs.edit();
            setContentView(R.layout.main);
            FollowtabLay = (ICSListView) getListView();
            // Sets the button highlight again after setTab: on first run the highlights button is
            // marked, otherwise the weekly one.
            if( splash.firstRun ) b3.setSelected(true);
            else b1.setSelected(true);
            // Page 1 is fetched and stored on the main thread here, so onCreate waits for the
            // network call to finish or fail.
            emptyAndAllocateStructures();
            loadItems();

            fillItems();
            LayoutInflater inflater = LayoutInflater.from(this);
            footerLoading = inflater.inflate(R.layout.loaditems, null);
            FollowtabLay.addFooterView(footerLoading);
            // The loading footer's text gets the app's shared font.
            TextView loadingMoreText = (TextView) findViewById(R.id.loading_more);
            loadingMoreText.setTypeface(Drip.font);

            // Taps on the loading row do nothing.
            footerLoading.setClickable(false);
            if ( ! splash.no_banner_atall){
                // The banner row is added only when the first load counted more than four items.
                if ( count_items > 4 ) {
                    footer = inflater.inflate(R.layout.footer, null);
                    FollowtabLay.addFooterView(footer);
                }
            }
            // Selects rows whose app_type is at most the preference filter value, in ascending _id
            // order, which is insertion order.
            if ( c != null ) c.close();
            c = getBaseContext().getContentResolver().query(uriCategory,
                    null, "app_type <= ?", ((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");
            // The first five columns are bound to the three item views, as RTLAdapter maps them.
            FollowtabAdapter = new RTLAdapter(getBaseContext(), R.layout.item,c,
                    new String[] {"_id", "item", "post_date", "desc", "fileName"},
                    new int[] { R.id.excerpt, R.id.date, R.id.description });
            FollowtabLay.setAdapter(FollowtabAdapter);
            // If page 1 already exhausted the feed, the loading row is removed straight away.
            if( no_more_items ) {
                FollowtabLay.removeFooterView(footerLoading);
                FollowtabAdapter.notifyDataSetChanged();
            }
            FollowtabLay.setOnScrollListener(scrollListener);

            // Dismisses any dialog held in Drip.dialog two seconds after creation.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    if ( Drip.dialog != null ) Drip.dialog.dismiss();
                }
            }, 2000);
            // Registered here and removed in onDestroy.
            UserData.getInstance().addDataListener(onDataUpdated);
        }
    }

    /**
     * Closes the old cursor and queries again with the current preference filter, sets a new
     * adapter, and redraws the visible rows with invalidateViews.
     */
    private void refreshTabAdapter() {
            if ( c != null ) c.close();
            c = getBaseContext().getContentResolver().query(uriCategory,
                    null, "app_type <= ?", ((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getFilter(), "_id ASC");

            FollowtabAdapter = new RTLAdapter(getBaseContext(), R.layout.item,c,
                    new String[] {"_id", "item", "post_date", "desc", "fileName"},
                    new int[] { R.id.excerpt, R.id.date, R.id.description });
            FollowtabLay.setAdapter(FollowtabAdapter);

            FollowtabAdapter.notifyDataSetChanged();
            FollowtabLay.invalidateViews();
    }

    /**
     * Switches to tab weekly, monthly or highlights. It sets the highlighted button, the content
     * uri, the analytics path and the feed URL, the last taken from the intent of entry 4, 5 or 6
     * of Drip.tabs. It also recomputes Fcache_key from that URL. Other values only clear the
     * highlights.
     */
    private void setTab(int tab){
        // All three highlights are cleared first, so an unknown tab leaves no button selected.
        b1.setSelected(false);
        b2.setSelected(false);
        b3.setSelected(false);

        whichCategory = tab;
        switch(tab) {
            case weekly:
                uriCategory = ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI;
                b1.setSelected(true);b2.setSelected(false);b3.setSelected(false);
                tab_to_track = "/Samsung Galaxy Note 10.1/Popular/Weekly";
                site_name = Drip.tabs.get(4).getIntent().getStringExtra("site_name");
                track_pagination = 0;
                break;
            case monthly:
                uriCategory = ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI;
                b1.setSelected(false);b2.setSelected(true);b3.setSelected(false);
                tab_to_track = "/Samsung Galaxy Note 10.1/Popular/Monthly";
                site_name = Drip.tabs.get(5).getIntent().getStringExtra("site_name");
                track_pagination = 0;
                break;
            case highlights:
                uriCategory = ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI;
                b1.setSelected(false);b2.setSelected(false);b3.setSelected(true);
                tab_to_track = "/Samsung Galaxy Note 10.1/Popular/Highlights";
                site_name = Drip.tabs.get(6).getIntent().getStringExtra("site_name");
                track_pagination = 0;
                break;
        }
        // Same key derivation as in onCreate, applied to the feed URL just chosen.
        Fcache_key = site_name.replace("http://news-site.example/","").replaceAll("/", "_");
    }
    /**
     * Resets pagination before a page-1 reload. loadingMoreItems stays true until fillItems, which
     * keeps the scroll listener from loading in between.
     */
    void emptyAndAllocateStructures() {
        page = 1;
        actual_page = 1;
        loadingMoreItems = true;
        no_more_items = false;
    }

    /**
     * Clears the loading flag and starts a thumbnail task for the last inserted row range. The
     * task is kept in downloadTasks so it can be cancelled.
     */
    void fillItems() {
        loadingMoreItems=false;
        downloadTasks.add((FollowThumsDownTask) new FollowThumsDownTask(first,last).execute(""));
    }

    /**
     * Fetches the current page of the tab's feed and stores new items. Nothing happens without
     * connectivity. A partial wake lock keeps the CPU running through the fetch and insert; it is
     * released on the fetch-failure returns and at the end.
     */
    void loadItems() {
        if( splash.testConnectivity(this) ) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Categories");
            wl.acquire();

            String what;
            try {
                serverCom scom=new serverCom();
                // Example: with page 3 the request URL is site_name followed by "&page=3".
                what = scom.getAns(site_name+"&page="+page,"","");
                // A response that equals the feed's error text, or that lacks a closing rss tag,
                // counts as no data. The method returns without advancing page.
                if ( what.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") || what.indexOf("</rss>") == -1 ) {
                    wl.release();
                    return;
                }

            } catch (IOException e) {
                wl.release();
                return;
            }


            // Text before the first "<item>" is element 0, so the batch size is length - 1 and
            // items are read from index i + 1.
            what = Lead.validator(what);
            String[] items = Lead.splitter(what, "<item>");
            current_batch_size = items.length -1;
            // The table is cleared and the count reset only when page 1 returns at least one item,
            // so a failed or empty refresh keeps the old rows.
            if ( page == 1  && current_batch_size > 0 ) {
                try {
                    getContentResolver().delete(uriCategory, null, null);
                } catch( Exception e ) {}
                count_items = 0;
            }
            // number is the configured page size. Example: a size of 20 with a batch of 12 marks
            // the last page; an unparseable size leaves number at 0, which also marks it.
            int number = 0;
            try {
                number = Integer.parseInt(splash.pop_feed_item);
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
            }
            if( current_batch_size < number || number  == 0 ) no_more_items = true;
            actually_filled  = 0;
            ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
            AppsOfDripsProvider appsOfDripsProvider = new AppsOfDripsProvider();
            for( int i = 0; i < current_batch_size; i++ ) {
                // If an item has a comma-separated locale list, it is skipped when the user's
                // locale is not in the list or when the check throws.
                if( items[i+1].indexOf("<locale>") != -1 ) {
                    String fetched_locale = items[i+1].substring(items[i+1].indexOf("<locale>")+8, items[i+1].indexOf("</locale>"));
                    try {
                        String[] listOfAllowedLocations = fetched_locale.split(",");
                        if (!((UserLocaleInfo)UserData.getInstance().getUserData(UserData.LocaleInfo)).isInLocale(listOfAllowedLocations))
                            continue;
                    }catch(Exception e) {continue;}
                }
                // Each offset equals the opening tag's length, for example 7 for "<title>", so
                // each value starts just after its tag. These tags must be present; otherwise
                // substring throws and the load stops.
                String fetched_item = items[i+1].substring(items[i+1].indexOf("<title>")+7, items[i+1].indexOf("</title>"));
                String fetched_link = items[i+1].substring(items[i+1].indexOf("<link>")+6, items[i+1].indexOf("</link>"));
                String fetched_post_date = items[i+1].substring(items[i+1].indexOf("<pubDate>")+9, items[i+1].indexOf("</pubDate>"));
                // Description and encoded content both stop three characters before their closing
                // tags, so their last three characters are dropped.
                String fetched_desc = items[i+1].substring(items[i+1].indexOf("<description>")+13, items[i+1].indexOf("</description>")-3);
                String fetched_data_encoded = items[i+1].substring(items[i+1].indexOf("<content:encoded>")+17, items[i+1].indexOf("</content:encoded>")-3);
                String fetched_post_id  = items[i+1].substring(items[i+1].indexOf("<post_id>")+9, items[i+1].indexOf("</post_id>"));
                /*checker if post id already exists*/
                Cursor d = null;
                try {
                    d = getContentResolver().query(uriCategory,
                            new String[] { "_id" }, "post_id = ?", new String[] { fetched_post_id }, null);
                    if( d.getCount() > 0 ) {
                        continue;
                    }
                } catch( SQLiteException e) {
                } finally {
                    if ( d != null )
                        d.close();
                }
                /*end checker*/
                String fetched_post_link = items[i+1].substring(items[i+1].indexOf("<post_link>")+11, items[i+1].indexOf("</post_link>"));
                String fetched_thumb_url = items[i+1].substring(items[i+1].indexOf("<thumbnail>")+11, items[i+1].indexOf("</thumbnail>"));

                try {
                    // For each app element, group 1 is the package attribute's value and group 2
                    // is the inner text. They are queued with the post id and written later by
                    // insertQueue, inside the same transaction.
                    Pattern pattern = Pattern.compile("<app[^>]*package[ ]*=[ ]*\"(.*?)\"[^>]*>(.*?)</app>");
                    Matcher m = pattern.matcher(items[i+1]);
                    while (m.find()) {
                        appsOfDripsProvider.insertIntoQueue(fetched_post_id, m.group(2), m.group(1));
                    }
                } catch(Exception e) {
                }
                String fetched_post_credit = "";
                // The author is used only when its tag appears after position 0, and is joined to
                // the source with ", ". Example: author "A" and source "S" give "A, S".
                if( items[i+1].indexOf("<article_author>") > 0  ) {
                    fetched_post_credit += items[i+1].substring(items[i+1].indexOf("<article_author>")+16,items[i+1].indexOf("</article_author>")) +", ";
                }
                fetched_post_credit += items[i+1].substring(items[i+1].indexOf("<article_source>")+16,items[i+1].indexOf("</article_source>"));



                String fetched_file_name;
                // Local file name: "None" when the thumbnail is "none" in any case; otherwise the
                // last path part of the post id plus ".png" when the URL ends in ".png", else
                // ".jpg". Example: post id "12" gives "12.jpg".
                if( fetched_thumb_url.equalsIgnoreCase("none")  ) fetched_file_name = "None";
                else if( fetched_thumb_url.endsWith(".png") )
                    fetched_file_name = new File(fetched_post_id).getName()+".png";
                else fetched_file_name = new File(fetched_post_id).getName()+".jpg";

                // With the caching proxy enabled, a real thumbnail URL is URL-encoded and passed
                // as the url parameter of the resizer address.
                if( ! fetched_thumb_url.equalsIgnoreCase("none") && splash.use_caching_proxy) {
                    fetched_thumb_url = "http://thumb-resizer.example/s/140/?url="+ URLEncoder.encode(fetched_thumb_url);

                }
                int flag = 0;

                // post_flag is optional. It defaults to 0, and a value that is not a number also
                // leaves 0.
                if ( items[i+1].indexOf("<post_flag>") != -1 ) {
                    String s = items[i+1].substring(items[i+1].indexOf("<post_flag>")+11, items[i+1].indexOf("</post_flag>"));
                    try {
                        flag = Integer.parseInt(s);
                    } catch( NumberFormatException e) {}
                }

                int app_type = 0;
                // The offset of 12 skips the 11 characters of the apps type prefix plus the
                // opening quote, and ending one before ">" drops the closing quote. Example: a
                // type attribute of "2" yields the string 2 and app_type 2.
                int app_type_loc = items[i+1].indexOf("<apps type=");
                if (app_type_loc != -1) {
                    String appTypeString = items[i+1].substring(app_type_loc+12, items[i+1].indexOf(">",app_type_loc)-1);
                    try {
                        app_type = Integer.parseInt(appTypeString);
                    } catch( NumberFormatException e) {}
                }

                // Twelve columns, one for each value put below.
                ContentValues cv =
                        new ContentValues( 12);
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
                cv.put("app_type" , app_type);
                contentValuesList.add(cv);
                actually_filled++;
            }
            // Rows are inserted straight into the SQLite table, not through the content provider,
            // all in one transaction.
            SQLiteDatabase db;
            ArticlesDatabase abd = new ArticlesDatabase(this);
            db = abd.getWritableDatabase();

            db.beginTransaction();
            boolean isFirst = true;
            String dbName;

            // Table name matching the current tab.
            switch (whichCategory) {
                case weekly:
                    dbName = "weekly_articles";
                    break;
                case monthly:
                    dbName = "monthly_articles";
                    break;
                case highlights:
                    dbName = "highlights_articles";
                    break;
                default:
                    return;
            }

            for (ContentValues value : contentValuesList) {
                String rowID = Long.toString(db.insert(dbName,  null, value));
                // first keeps the row id of the first insert of this batch and last the most
                // recent one, giving the range the thumbnail task reads.
                if( isFirst ) {
                    first = rowID;
                    isFirst = false;
                }
                last = rowID;
                count_items++;
            }

            // Queued app entries are written in the same transaction as the articles they belong
            // to.
            appsOfDripsProvider.insertQueue(db);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            // Applies the max_num_items cap. page advances only after a response was parsed, so a
            // failed fetch requests the same page next time.
            if ( count_items >= max_num_items ) no_more_items = true;
            page++;
            wl.release();

        }
    }

    /**
     * Opens Home for the tapped row, passing its position, the feed URL and the tab's content uri,
     * and counts the view. Rows with id -1, such as the footer rows, are ignored.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        if( id != -1 ) {
            // Restores site_name from this activity's own intent before passing it on.
            site_name = getIntent().getExtras().getString("site_name");
            Intent itemIntent = new Intent().setClass(getApplicationContext(), Home.class);
            itemIntent.putExtra("position", position);
            itemIntent.putExtra("tab_url_name", site_name);
            itemIntent.setData(uriCategory);
            startActivity(itemIntent);
            splash.articlesViewed++;
        }
    }

    /**
     * String.split treats delim as a regular expression.
     */
    public static String [] splitter( String in, String delim ) {
        return in.split( delim );
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Unregisters the data listener, resets the static page counters so a later instance starts at
     * page 1, closes the cursor, saves the article-view count when it is above zero, and dismisses
     * any rate dialog.
     */
    @Override
    public void onDestroy() {
        if ( onDataUpdated != null )
            UserData.getInstance().removeDataListener(onDataUpdated);
        super.onDestroy();
        page = 1;
        actual_page = 1;
        if ( c != null ) c.close();
        if( splash.articlesViewed != null && splash.articlesViewed > 0 ) {
            Settings articleViewsSettings = new Settings("ArticlesViewsCounter");
            articleViewsSettings.WriteSettings(this, splash.articlesViewed.toString());
        }

        if ( rateDialog != null ) {
            rateDialog.dismiss();
            rateDialog = null;
        }

    }

    /**
     * Sends an empty message so handleMessage runs fillItems and refreshes the list each time the
     * activity becomes visible. Any exception here is ignored.
     */
    public void onStart(){
        super.onStart();

        try{
            handler.sendMessage(handler.obtainMessage());
        } catch( Exception e ) {}
    }

    /**
     * Offers the rate dialog when rateAction is above 3, the visit count is above 1, at least
     * rateAppThreshold articles were viewed, and more than a day has passed since install.
     * rateAction is set and saved as 3, so the check fails from then on.
     */
    public void onRestart(){
        super.onRestart();

        UserStatsInfo usi = UserData.getInstance().getUserData(UserData.StatsInfo, false);
        UserStatsInfo.StatsInfo si = usi.getData();
        // Seconds since install, since the clock is divided by 1000. Example: installed 90000 s
        // ago gives 90000 > 86400, which passes the one-day check.
        long deltaInstallTime = System.currentTimeMillis()/1000 - si.mInstallTime;

        if ( splash.rateAction > 3 && si.mVisitCount > 1) {
            if (splash.articlesViewed >= splash.rateAppThreshold && deltaInstallTime > 86400) {
                Settings rateSettings = new Settings("AppRated");
                splash.rateAction=3;
                rateSettings.WriteSettings(this, "3");

                if (splash.resources == null)
                    splash.resources = getResources();

                // The dialog is shown one second later, and only if it was not cleared by
                // onDestroy in the meantime.
                rateDialog = splash.createRateDialog(0, this, getAppVersion(), getApplicationContext());
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        if (rateDialog != null) rateDialog.show();
                    }
                }, 1 * 1000);
            }
        }
    }

    /**
     * Returns the package's versionName, or "Error" if the lookup throws.
     */
    String getAppVersion() {
        PackageManager pm = getPackageManager();
        PackageInfo pi;        // version number

        String currentVersionName = "Error";
        try {
            pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            currentVersionName = pi.versionName;
        }catch (Exception ex) {
        }
        return currentVersionName;
    }

    /**
     * Reports the current tab to analytics, derived from the highlighted button, with highlights
     * as the fallback when neither weekly nor monthly is marked. A "/Page/N" suffix is added when
     * actual_page is above 1. It shows the tab bar and dismisses Drip.dialog now and again after
     * two seconds.
     */
    @Override
    public void onResume(){
        super.onResume();
        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());

        if(b1.isSelected()){
            tab_to_track = "/Samsung Galaxy Note 10.1/Popular/Weekly";
        }
        else if(b2.isSelected()){
            tab_to_track = "/Samsung Galaxy Note 10.1/Popular/Monthly";
        }
        else{
            tab_to_track = "/Samsung Galaxy Note 10.1/Popular/Highlights";
        }

        if(actual_page >1){
            SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(tab_to_track+"/Page/"+actual_page);  }
        else
        {   SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(tab_to_track);
        }
        Drip.pop_bar.setVisibility(View.VISIBLE);
        if ( Drip.dialog != null ) Drip.dialog.dismiss();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if ( Drip.dialog != null ) Drip.dialog.dismiss();
            }
        }, 2000);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * The back key asks for confirmation and returns true, so it does not close the activity
     * directly. On OK, every thumbnail task of Lead and of this class is cancelled, then the
     * activity finishes and its task moves to the back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exit")
                    .setMessage("Are you sure you want to leave?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Iterator it = Lead.downloadTasks.iterator();
                            Lead.ThumsDownTask dt = null;
                            while(it.hasNext()) {
                                dt = (Lead.ThumsDownTask) it.next();
                                dt.cancel(true);
                            }
                            it = Categories.downloadTasks.iterator();
                            FollowThumsDownTask dt1 = null;
                            while(it.hasNext()) {
                                dt1 = (FollowThumsDownTask) it.next();
                                dt1.cancel(true);
                            }
                            finish();
                            moveTaskToBack(true);
                        }

                    }).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Downloads thumbnails for a range of rows by _id. For each row with a real thumbnail,
     * doInBackground starts a separate thread that calls downloadMan and then publishProgress, so
     * the list refreshes on the UI thread after each file. onPostExecute runs once every thread
     * has been started, not when they finish.
     */
    public class FollowThumsDownTask extends AsyncTask<String, Void, Object> {
        /**
         * Row-id range captured at construction.
         */
        private String from_thumb,to_thumb;

        public FollowThumsDownTask( String first, String last) {
            super();
            from_thumb = first;
            to_thumb = last;
        }



        @Override
        protected Void doInBackground(String... args) {
            // A task cancelled before it runs skips all work.
            if( !this.isCancelled() )
                try {

                    // rows inserted by the last load, between the first and last row ids
                    Cursor thumbCursor = getContentResolver().query( uriCategory,
                            new String[] { "thumb_url", "fileName" }, "_id >= "+ first + " AND _id <= " + last, null, "_id ASC" );
                    if (thumbCursor.moveToFirst()) {
                        int i = 0;
                        do {
                            // Cancellation is checked between rows; threads already started keep
                            // downloading.
                            if( this.isCancelled() ) {
                                break;
                            }
                            final String thumb_url = thumbCursor.getString(thumbCursor.getColumnIndex("thumb_url"));
                            final String fileName = thumbCursor.getString(thumbCursor.getColumnIndex("fileName"));


                            if ( ! thumb_url.equalsIgnoreCase("none") ) {
                                new Thread() {
                                    public void run() {
                                        dm.DownloadFromUrl(thumb_url, fileName, Categories.this);
                                        publishProgress();
                                    }
                                }.start();
                                i++;
                            }
                        } while (thumbCursor.moveToNext());

                    }
                    // Any exception in the query or loop is printed and the task still completes.
                    thumbCursor.close();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            return null;
        }

        /**
         * Runs on the UI thread, so notifying the adapter here is allowed.
         */
        protected void onProgressUpdate(Void... progress) {
            FollowtabAdapter.notifyDataSetChanged();
        }


        /**
         * Removes itself from downloadTasks and sets the adapter again while keeping the scroll
         * position. It uses the list's saved state when there is one, otherwise the first visible
         * position.
         */
        protected void onPostExecute(Object result) {
            downloadTasks.remove(this);
            int currLoc = 0;
            try {
                Parcelable state = FollowtabLay.onSaveInstanceState();
                if (state == null)
                    currLoc = FollowtabLay.getFirstVisiblePosition();

                RTLAdapter tabAdapter = new RTLAdapter(getBaseContext(), R.layout.item,c,
                        new String[] {"_id", "item", "post_date", "desc", "fileName"},
                        new int[] { R.id.excerpt, R.id.date, R.id.description });
                FollowtabLay.setAdapter(FollowtabAdapter);
                tabAdapter.notifyDataSetInvalidated();
                if (state != null)
                    FollowtabLay.onRestoreInstanceState(state);
                else
                    FollowtabLay.setSelection(currLoc);
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }


        /**
         * A cancelled task also leaves downloadTasks, so the list holds only live tasks.
         */
        @Override
        protected void onCancelled() {
            downloadTasks.remove(this);
        }

    }
    /**
     * Background half of a scroll-triggered load: loadItems runs on this thread, then a message
     * sends the UI thread to handleMessage.
     */
    class ServiceWorker implements Runnable {
        public void run() {
            // do background processing here...
            loadItems();
            // Tell the UI thread to continue
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Same fetch, filter and insert as loadItems, for any context, tab and feed URL, without an
     * activity instance. Tabs other than weekly and monthly go to highlights. It reads and updates
     * the static page, count_items, no_more_items, first and last, which also changes the
     * pagination of an open list.
     */
    static public void loadItemsStatic(Context ctx, int tab, String url_data ) {
        if (splash.testConnectivity(ctx)) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Categories");
            wl.acquire();
            Uri uri;
            String dbName;

            switch (tab) {
                case weekly:
                    uri = ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI;
                    dbName = "weekly_articles";
                    break;
                case monthly:
                    uri = ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI;
                    dbName = "monthly_articles";
                    break;
                default:
                    uri = ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI;
                    dbName = "highlights_articles";
                    break;
            }

            String what;
            try {
                serverCom scom=new serverCom();
                // Uses the shared static page counter, so the page requested depends on earlier
                // loads by any caller.
                what = scom.getAns(url_data+"&page="+page,"","");

                if ( what.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") || what.indexOf("</rss>") == -1 ) {
                    wl.release();
                    return;
                }

            } catch (IOException e) {
                wl.release();
                return;
            }

            what = Lead.validator(what);
            String[] items = Lead.splitter(what, "<item>");
            int current_batch_size = items.length -1;
            if ( page == 1  && current_batch_size > 0 ) {
                try {
                    ctx.getContentResolver().delete(uri, null, null);
                } catch( Exception e ) {}
                count_items = 0;
            }
            int number = 0;
            try {
                number = Integer.parseInt(splash.pop_feed_item);
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
            }
            if( current_batch_size < number || number  == 0 ) no_more_items = true;
            int actually_filled  = 0;
            ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
            AppsOfDripsProvider appsOfDripsProvider = new AppsOfDripsProvider();
            for( int i = 0; i < current_batch_size; i++ ) {
                if( items[i+1].indexOf("<locale>") != -1 ) {
                    String fetched_locale = items[i+1].substring(items[i+1].indexOf("<locale>")+8, items[i+1].indexOf("</locale>"));
                    try {
                        String[] listOfAllowedLocations = fetched_locale.split(",");
                        if (!((UserLocaleInfo)UserData.getInstance().getUserData(UserData.LocaleInfo)).isInLocale(listOfAllowedLocations))
                            continue;
                    }catch(Exception e) {continue;}
                }
                String fetched_item = items[i+1].substring(items[i+1].indexOf("<title>")+7, items[i+1].indexOf("</title>"));
                String fetched_link = items[i+1].substring(items[i+1].indexOf("<link>")+6, items[i+1].indexOf("</link>"));
                String fetched_post_date = items[i+1].substring(items[i+1].indexOf("<pubDate>")+9, items[i+1].indexOf("</pubDate>"));
                String fetched_desc = items[i+1].substring(items[i+1].indexOf("<description>")+13, items[i+1].indexOf("</description>")-3);
                String fetched_data_encoded = items[i+1].substring(items[i+1].indexOf("<content:encoded>")+17, items[i+1].indexOf("</content:encoded>")-3);
                String fetched_post_id  = items[i+1].substring(items[i+1].indexOf("<post_id>")+9, items[i+1].indexOf("</post_id>"));
                /*checker if post id already exists*/
                Cursor d
                        = ctx.getContentResolver().query(uri,
                        new String[] { "_id" }, "post_id = ?", new String[] { fetched_post_id }, null);
                if( d.getCount() > 0 ) {
                    d.close();
                    continue;
                }
                d.close();
                /*end checker*/
                String fetched_post_link = items[i+1].substring(items[i+1].indexOf("<post_link>")+11, items[i+1].indexOf("</post_link>"));
                String fetched_thumb_url = items[i+1].substring(items[i+1].indexOf("<thumbnail>")+11, items[i+1].indexOf("</thumbnail>"));

                try {
                    Pattern pattern = Pattern.compile("<app[^>]*package[ ]*=[ ]*\"(.*?)\"[^>]*>(.*?)</app>");
                    Matcher m = pattern.matcher(items[i+1]);
                    while (m.find()) {
                        appsOfDripsProvider.insertIntoQueue(fetched_post_id, m.group(2), m.group(1));
                    }
                } catch(Exception e) {
                }
                String fetched_post_credit = "";
                if( items[i+1].indexOf("<article_author>") > 0  ) {
                    fetched_post_credit += items[i+1].substring(items[i+1].indexOf("<article_author>")+16,items[i+1].indexOf("</article_author>")) +", ";
                }
                fetched_post_credit += items[i+1].substring(items[i+1].indexOf("<article_source>")+16,items[i+1].indexOf("</article_source>"));


                String fetched_file_name;
                if( fetched_thumb_url.equalsIgnoreCase("none")  ) fetched_file_name = "None";
                else if( fetched_thumb_url.endsWith(".png") )
                    fetched_file_name = new File(fetched_post_id).getName()+".png";
                else fetched_file_name = new File(fetched_post_id).getName()+".jpg";

                if( ! fetched_thumb_url.equalsIgnoreCase("none") && splash.use_caching_proxy ) {
                    fetched_thumb_url = "http://thumb-resizer.example/s/140/?url="+ URLEncoder.encode(fetched_thumb_url);

                }

                int flag = 0;

                if ( items[i+1].indexOf("<post_flag>") != -1 ) {
                    String s = items[i+1].substring(items[i+1].indexOf("<post_flag>")+11, items[i+1].indexOf("</post_flag>"));
                    try {
                        flag = Integer.parseInt(s);
                    } catch( NumberFormatException e) {}
                }

                int app_type = 0;
                int app_type_loc = items[i+1].indexOf("<apps type=");
                if (app_type_loc != -1) {
                    String appTypeString = items[i+1].substring(app_type_loc+12, items[i+1].indexOf(">",app_type_loc)-1);
                    try {
                        app_type = Integer.parseInt(appTypeString);
                    } catch( NumberFormatException e) {}
                }
                ContentValues cv =
                        new ContentValues( 12);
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
                cv.put("app_type" , app_type);
                contentValuesList.add(cv);
                actually_filled++;
            }

            // Logs how many items passed the filters in this batch.
            Log.v("Newsfeed", "actually_filled "+actually_filled);

            SQLiteDatabase db;
            ArticlesDatabase abd = new ArticlesDatabase(ctx);
            db = abd.getWritableDatabase();

            db.beginTransaction();
            boolean isFirst = true;


            // Records the first and last inserted row ids in the shared static fields, which the
            // next thumbnail task reads.
            for (ContentValues value : contentValuesList) {
                String rowID = Long.toString(db.insert(dbName, null, value));
                if( isFirst ) {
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

            // Same cap and page advance as in loadItems, applied to the shared counters.
            if ( count_items >= max_num_items ) no_more_items = true;
            page++;
            wl.release();

        }
    }
}
