/*
 * Drives the main screen through its tabs and checks the banner, the About page and the popular
 * bar with its three feeds. The expected feed sizes are not fixed numbers. They are counted from
 * the server's own first-page answer and compared with the rows in the matching content-provider
 * table and adapter. Order matters in the popular-bar test: the second tab must be current before
 * its activity is read, and the content observer must be registered before the weekly tap so that
 * it sees the write.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The main tabs, the popular bar and its feeds, the banner and About. */
public class MainScreenTest extends AppTest {

	/**
	 * Queries the whole table with no projection, selection or sort, and closes the cursor before
	 * returning so that repeated counts do not leave cursors open.
	 */
	private int rows(android.net.Uri table) {
		Cursor c = app.getContentResolver().query(table, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The items of the feed's first page that are for every locale (this user has none). */
	private int feedItems(String feed) throws Exception {
		// Splitting on the item opening leaves the text before the first item as a piece with no
		// post id, so only real items are counted, and items tagged with a locale are dropped. For
		// example, 10 items with 2 locale-tagged ones give 8.
		int n = 0;
		for (String item : new serverCom().getAns(feed + "&page=1", "", "").split("<item>"))
			if (item.contains("<post_id>") && !item.contains("<locale>"))
				n++;
		return n;
	}

	/** Taps a button of the popular bar and waits until its wait sign goes. */
	private static void tap(int button) {
		((Button) Drip.pop_bar.findViewById(button)).performClick();
		// Captured right after the click, so this is the dialog the click opened; one second of
		// looper time lets the load begin before the wait for the dialog to close.
		Dialog wait = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(idleUntil(() -> !wait.isShowing()));
	}

	@Test
	public void tabsBannerAndAbout() {
		Drip drip = openMainScreen();
		TabHost tabs = drip.getTabHost();
		// Latest, popular and one more tab; on the Latest tab the popular bar must stay hidden.
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertTrue(tab(drip, R.string.latest) instanceof Lead);
		assertEquals(View.GONE, Drip.pop_bar.getVisibility());

		ImageView banner = drip.findViewById(R.id.Alternate);
		assertEquals(View.VISIBLE, Drip.banner_place.getVisibility());
		// The banner must show the very bitmap the launcher loaded into splash.bMap, not another
		// copy of the image.
		assertEquals(splash.bMap, ((BitmapDrawable) banner.getDrawable()).getBitmap());
		banner.performClick();
		// The click only records the intent; building About from it is what loads the page whose
		// URL is checked.
		Intent about = shadowOf(app).getNextStartedActivity();
		About page = Robolectric.buildActivity(About.class, about).setup().get();
		WebView web = page.findViewById(R.id.aboutWebView);
		assertEquals("http://news.example/about/banner.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void popularBarSwitchesTheThreeFeeds() throws Exception {
		Drip drip = openMainScreen();
		// Switching to the second tab and idling lets its activity start and show the bar before
		// Categories is read.
		drip.getTabHost().setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		Categories popular = (Categories) tab(drip, R.string.popular);
		assertEquals(View.VISIBLE, Drip.pop_bar.getVisibility());
		// the first run opens the highlights
		assertTrue(popular.b3.isSelected());
		// The site_name extra of tab intent 6 is the highlights feed query, so its first page must
		// match the highlights table exactly.
		assertEquals(feedItems(Drip.tabs.get(6).getIntent().getStringExtra("site_name")), rows(ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI));

		// a tapped feed loads off the main thread
		List<Thread> writers = new CopyOnWriteArrayList<>();
		// With no handler, onChange runs on the thread that sent the notification, so the list
		// ends up holding the threads that wrote weekly rows.
		app.getContentResolver().registerContentObserver(ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI, false, new ContentObserver(null) {
			public void onChange(boolean self) {
				writers.add(Thread.currentThread());
			}
		});
		tap(R.id.weekly);
		// Passes only if at least one weekly change arrived and none of them came from the main
		// thread.
		assertFalse(writers.isEmpty() || writers.contains(Looper.getMainLooper().getThread()));
		assertTrue(popular.b1.isSelected());
		// Tab intent 4 carries the weekly feed; both the table and the adapter must hold exactly
		// its first page.
		int weekly = feedItems(Drip.tabs.get(4).getIntent().getStringExtra("site_name"));
		assertEquals(weekly, rows(ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI));
		assertEquals(weekly, popular.FollowtabAdapter.getCount());

		tap(R.id.monthly);
		assertEquals(feedItems(Drip.tabs.get(5).getIntent().getStringExtra("site_name")), popular.FollowtabAdapter.getCount());
		// The monthly first page is full, so the end-of-feed flag stays clear.
		assertTrue(!Categories.no_more_items);

		// a finished thumbnail refreshes the list
		final int[] changes = { 0 };
		popular.FollowtabAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		// Refilling the items starts thumbnail loads, and each finished one must notify the
		// adapter's observers at least once.
		popular.fillItems();
		assertTrue(idleUntil(() -> changes[0] > 0));

		// back to Latest: the bar hides
		drip.getTabHost().setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving the popular tab hides the bar again.
		assertEquals(View.GONE, Drip.pop_bar.getVisibility());
		assertNotNull(tab(drip, R.string.latest));
	}
}
