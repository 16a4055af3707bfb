/*
 * Runs the article viewer, Home, against the stub server. Each test opens an article either by
 * tapping a row of the Latest list or through a notification intent. It then checks the rendered
 * HTML in the pager's WebViews, the share, download, zoom, rate and settings actions, the logo
 * sound, and where tapped links go. A before-method registers two share apps, because the share
 * actions pick their targets through package-manager resolution. Started intents are read from the
 * application shadow in the order they were started, so some steps clear that queue first.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/** The article viewer and what it offers. */
public class ArticleViewerTest extends AppTest {

	/**
	 * Both apps are registered under the same ACTION_SEND text/plain intent, so queries for
	 * sharing plain text resolve to exactly these packages.
	 */
	@Before
	public void shareApps() {
		addShareApp("com.facebook.katana", "com.facebook.katana.activity.composer.ImplicitShareIntentHandler");
		addShareApp("com.twitter.android", "com.twitter.android.PostActivity");
	}

	private void addShareApp(String pkg, String activity) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = activity;
		info.activityInfo.packageName = pkg;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	/** Opens the main screen and taps the row at that position of the Latest list. */
	private Home openRow(int position) {
		Drip drip = openMainScreen();
		Lead lead = (Lead) tab(drip, R.string.latest);
		// The click only records the Home intent in the shadow. Home is then built from that
		// intent by hand.
		lead.getListView().performItemClick(null, position, 0);
		Intent tap = shadowOf(app).getNextStartedActivity();
		Home home = Robolectric.buildActivity(Home.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/**
	 * Pages in the pager are WebViews filled through loadDataWithBaseURL. The method returns the
	 * HTML of the first page containing the text, or null if no page contains it, and treats a
	 * page that has loaded nothing as empty.
	 */
	private static String page(Home home, String contains) {
		ViewPager pager = home.findViewById(R.id.awesomepager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			WebView web = (WebView) pager.getChildAt(i);
			String data = shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
			if (data.contains(contains))
				return data;
		}
		return null;
	}

	/**
	 * Share actions may wrap their target in a chooser. Unwrapping keeps the assertions on the
	 * real target intent.
	 */
	private Intent chosen() {
		Intent started = shadowOf(app).getNextStartedActivity();
		return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
	}

	@Test
	public void tappedRowOpensSwipesSharesAndPostsTheView() throws InterruptedException {
		// row 2 is 5227: featured, with an author, and a title past 91 characters
		Home home = openRow(2);
		String html = page(home, "Review: Galaxy Note 10.1, a tablet built around the pen");
		assertNotNull(html);
		// The published date, the popular icon and its colour all appear in the rendered page of a
		// featured article.
		assertTrue(html.contains("8.17.2012") && html.contains("popular_icon_green.png") && html.contains("#9FD321"));
		assertTrue(html.contains("Priya Raman, Gadget Ledger"));
		// The view is reported to the server in the background, so the test waits until the server
		// has recorded the post id.
		assertTrue(idleUntil(() -> StubServer.views().containsKey("5227")));

		home.onClickTwitterShare(home.findViewById(R.id.android_twitter_share));
		String tweet = chosen().getStringExtra(Intent.EXTRA_TEXT);
		// The title is longer than 91 characters, so the tweet cuts it and adds three dots before
		// the link.
		assertEquals("Review: Galaxy Note 10.1, a tablet built around the pen, with a bright screen and real mult...", tweet.substring(0, tweet.indexOf(" http")));
		home.onClickFBShare(home.findViewById(R.id.android_fb_share));
		// The chosen intent targets the first registered share app's package.
		assertEquals("com.facebook.katana", chosen().getComponent().getPackageName());
		home.onClickReadSource(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		// a swipe to the next article: what is shared follows it
		ViewPager pager = home.findViewById(R.id.awesomepager);
		// The article opened from row 2 sits at position 2, so position 3 is the next article. The
		// share that follows must use that article's title.
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		home.onClickShare(home.findViewById(R.id.android_share));
		Intent share = chosen();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Galaxy Note 10.1 vs. the new iPad"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" Via share.example/getapp"));

		// at the end, a loading page and the next page of the feed
		int before = pager.getAdapter().getCount();
		// The last position is the loading page, and moving onto it triggers loading the feed's
		// next page.
		pager.setCurrentItem(before - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(page(home, "Loading..."));
		// the next page reaches the pager on the main thread, never while it lays out its pages
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			assertEquals(before, pager.getAdapter().getCount());
		}
		assertTrue(idleUntil(() -> pager.getAdapter().getCount() > before));
		// row 11 is 5215: its title and credit show as text, & written &amp;
		pager.setCurrentItem(11);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(page(home, "Best styluses &amp; cases"));
		assertNotNull(page(home, "Sofia Lindqvist, Pen &amp; Pixel"));
	}

	@Test
	public void downloadZoomRateSettingsAndLogo() {
		// row 4 is 5225, with one app; row 1 is 5228, with three
		Home home = openRow(4);
		assertEquals(View.VISIBLE, home.findViewById(R.id.download_button).getVisibility());
		home.onClickDownload(null);
		assertEquals("market://details?id=com.example.shadowracer", shadowOf(app).getNextStartedActivity().getDataString());
		ViewPager pager = home.findViewById(R.id.awesomepager);
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		home.onClickDownload(null);
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Choose App", shadowOf(choose).getTitle().toString());
		assertEquals(3, shadowOf(choose).getItems().length);

		Menu menu = new PopupMenu(home, null).getMenu();
		home.onCreateOptionsMenu(menu);
		// Six zoom-ins reach the upper limit of 250. At that point item 1, zoom in, is disabled
		// and zoom out stays enabled.
		for (int i = 0; i < 6; i++)
			home.onOptionsItemSelected(menu.findItem(R.id.Menu_zoom_in));
		home.onPrepareOptionsMenu(menu);
		assertEquals(250, home.webViewScale);
		assertFalse(menu.getItem(1).isEnabled());
		assertTrue(menu.getItem(0).isEnabled());
		// Seven zoom-outs reach the lower limit of 75 and disable item 0, zoom out.
		for (int i = 0; i < 7; i++)
			home.onOptionsItemSelected(menu.findItem(R.id.Menu_zoom_out));
		home.onPrepareOptionsMenu(menu);
		assertEquals(75, home.webViewScale);
		assertFalse(menu.getItem(0).isEnabled());
		// onPause is what stores the scale in the default preferences.
		home.onPause();
		assertEquals(75, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt(Home.WEB_VIEW_ZOOM, 0));

		// The queue is cleared, so the next intent read back is the one Rate starts.
		shadowOf(app).clearNextStartedActivities();
		home.onOptionsItemSelected(menu.findItem(R.id.Rate));
		assertEquals("market://details?id=prireto.samsung.galaxy.note101", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("1", new Settings("AppRated").ReadSettings(app));
		home.onOptionsItemSelected(menu.findItem(R.id.Settings));
		assertEquals(SettingsMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
		// Each media source is given a duration, so MediaPlayer.create succeeds. The create
		// listener captures the shadow of the player that the logo click makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
		home.findViewById(R.id.bottombar_logo).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
	}

	@Test
	public void notificationOpensByPostIdAndLinksGoWhereTheyBelong() {
		openMainScreen();
		// A notification carries the post id and its origin instead of a list position, and Home
		// opens that post directly.
		Intent notification = new Intent(app, Home.class).setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI)
				.putExtra("origin", Home.ORIGIN_NOTIFICATION).putExtra("id", "5226");
		Home home = Robolectric.buildActivity(Home.class, notification).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(page(home, "Galaxy Note 10.1 vs. the new iPad"));

		ViewPager pager = home.findViewById(R.id.awesomepager);
		WebView web = (WebView) pager.getChildAt(0);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		shadowOf(app).clearNextStartedActivities();
		// a campaign link resolves through the ad network to the store
		client.shouldOverrideUrlLoading(web, "http://apps.blutrumpet.com/c/7#http://apps.blutrumpet.com/api?campaign=7");
		Intent[] opened = new Intent[1];
		// The campaign link is resolved in the background, so the test polls until some activity
		// has been started.
		assertTrue(idleUntil(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals("http://play.google.com/store/apps/details?id=com.example.campaign7", opened[0].getDataString());
		// one the ad network cannot answer opens as it is
		client.shouldOverrideUrlLoading(web, "http://apps.blutrumpet.com/c/8#http://apps.blutrumpet.com/none");
		assertTrue(idleUntil(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals("http://apps.blutrumpet.com/c/8#http://apps.blutrumpet.com/none", opened[0].getDataString());
		// affiliate links and the others open in the browser
		client.shouldOverrideUrlLoading(web, "http://api.buzzrank.com/r/42");
		assertEquals("http://api.buzzrank.com/r/42", shadowOf(app).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(web, "http://news-site.example/other.html");
		assertEquals("http://news-site.example/other.html", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
