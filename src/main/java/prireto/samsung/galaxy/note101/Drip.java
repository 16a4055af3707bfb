/*
 * Builds the main screen from the state that splash left in its static fields, so splash has to
 * run before this activity. onCreate turns those fields into seven intents in the static tabs list
 * and hosts the first three as tabs. It shows either no banner, a downloaded banner image that
 * opens entry 3, or the layout's default ad. It then records the running version, shows the What's
 * New alert once after an upgrade and prunes the thumbnail cache. The fonts and the popular bar
 * and banner views sit in static fields, so other classes can reach them.
 */
package prireto.samsung.galaxy.note101;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import java.sql.Time;
import java.util.ArrayList;

/**
 * The main screen: the Latest, Popular and Deals tabs, the popular bar and the banner.
 */
public class Drip extends TabActivity {
	public static Time t;
	public static final String PHP_URL = "http://feeds.example/samsung/galaxy_note_10_1/views.php";
	/**
	 * These are null until onCreate loads them from the assets.
	 */
	public static Typeface font, fontBold, fontRoundedBold;
	public static LinearLayout pop_bar;
	public static RelativeLayout banner_place;
	public static ProgressDialog dialog;
	/**
	 * 0 to 2 are the Latest, Popular and Deals tabs, 3 the banner's page, and 4 to 6 the weekly,
	 * monthly and highlights popular feeds.
	 */
	public static ArrayList<Tab> tabs = new ArrayList<Tab>();

	/**
	 * Holds one prepared intent. The list index, not the Tab itself, says which screen the intent
	 * is for.
	 */
	public static class Tab {
		private final Intent intent;

		Tab(Intent intent) {
			this.intent = intent;
		}

		public Intent getIntent() {
			return intent;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabs);
		font = Typeface.createFromAsset(getAssets(), "arial.ttf");
		fontBold = Typeface.createFromAsset(getAssets(), "arialbd.ttf");
		fontRoundedBold = Typeface.createFromAsset(getAssets(), "arlrdbd.ttf");
		pop_bar = (LinearLayout) findViewById(R.id.popular_bar);
		banner_place = (RelativeLayout) findViewById(R.id.BannerPlace);

		// Every popular feed shares this base. Only the sort and period parameters added below
		// differ between them.
		String popular = splash.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item + "&atts=true";
		String bannerLink = "";
		// The link is the text between the two tags, since the offset skips the opening tag's 16
		// characters. Without a closing tag the link stays empty.
		if (splash.online_config != null && splash.online_config.contains("</BANNER_LINK_TO>"))
			bannerLink = splash.online_config.substring(splash.online_config.indexOf("<BANNER_LINK_TO>") + 16, splash.online_config.indexOf("</BANNER_LINK_TO>"));
		// The chosen constant also indexes popularFeeds below, so its value must match the weekly,
		// monthly, highlights order of that array.
		int category = splash.firstRun ? Categories.highlights : Categories.weekly;
		String[] popularFeeds = { popular + "&sortby=popular&period=weekly", popular + "&sortby=popular&period=monthly", popular + "&sortby=highlights" };
		// The list is static and outlives the activity. Clearing it keeps indices 0 to 6 pointing
		// at this run's intents rather than piling up behind older ones.
		tabs.clear();
		tabs.add(new Tab(new Intent(this, Lead.class).putExtra("site_name", splash.late_site_name)));
		tabs.add(new Tab(new Intent(this, Categories.class).putExtra("category", category).putExtra("site_name", popularFeeds[category])));
		tabs.add(new Tab(new Intent(this, Deals.class).putExtra("site_name", splash.BASE_FEED_URL + "?linkto=source&content=full&atts=true&category=deals")));
		tabs.add(new Tab(new Intent(this, About.class).putExtra("site_name", bannerLink)));
		for (String feed : popularFeeds)
			tabs.add(new Tab(new Intent(this, Categories.class).putExtra("site_name", feed)));

		// The banner has three outcomes: hidden entirely, replaced by the downloaded bitmap, or,
		// when neither branch runs, left with the layout's ad view.
		if (splash.no_banner_atall)
			banner_place.setVisibility(View.GONE);
		else if (splash.bMap != null) {
			banner_place.removeView(findViewById(R.id.ad));
			ImageView banner = (ImageView) findViewById(R.id.Alternate);
			banner.setImageBitmap(splash.bMap);
			banner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Index 3 is the entry built from bannerLink above.
					startActivity(tabs.get(3).getIntent());
				}
			});
		}

		TabHost tabHost = getTabHost();
		int[] names = { R.string.latest, R.string.popular, R.string.deals };
		// Only entries 0 to 2 become tabs. Each tab's tag is its label string, which is how the
		// tests look a tab's activity up again.
		for (int i = 0; i < names.length; i++)
			tabHost.addTab(tabHost.newTabSpec(getString(names[i])).setIndicator(getString(names[i])).setContent(tabs.get(i).getIntent()));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// A new progress dialog is put in the static field on every tab change.
				dialog = ProgressDialog.show(Drip.this, "", "Loading. Please wait...", true);
			}
		});

		// the version that ran is recorded as Home records it, so the next start is no upgrade
		try {
			new Settings("PriretoVersion").WriteSettings(this, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The flag is cleared before the alert shows, so a later onCreate in the same process does
		// not show the notes again.
		if (splash.isUpgrade && splash.popupText != null && splash.popupText.length() > 0) {
			splash.isUpgrade = false;
			Alerts.showAlert("What's New", splash.popupText, this);
		}
		// Prunes the thumbnail cache on each start. The cache tests show that the 400 newest files
		// survive.
		downloadMan.deleteThumbnailsKeepLast(getCacheDir() + "/thumbnails/");
	}
}
