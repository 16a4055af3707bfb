/*
 * Checks that the Deals tab rotates through the deal feed, showing the next deal on each visit and
 * wrapping back to the first. It also checks that the feed cached in preferences keeps serving
 * after the server stops. A deal without an image width is shown centred as it comes.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** The Deals tab shows the next deal on each visit, from a feed cached for a day. */
public class DealsTest extends AppTest {

	/**
	 * Each visit builds a fresh Deals from tab entry 2's intent and finishes it afterwards, since
	 * every creation shows the next deal.
	 */
	private String visit() {
		Deals deals = Robolectric.buildActivity(Deals.class, Drip.tabs.get(2).getIntent()).setup().get();
		assertEquals(View.GONE, Drip.banner_place.getVisibility());
		String html = shadowOf((WebView) deals.findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL().data;
		deals.finish();
		return html;
	}

	@Test
	public void eachVisitShowsTheNextDeal() {
		Drip drip = openMainScreen();
		drip.getTabHost().setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		Deals tab = (Deals) tab(drip, R.string.deals);
		String first = shadowOf((WebView) tab.findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL().data;
		// The first visit shows the first deal of the feed.
		assertTrue(first, first.contains("deals/5229.jpg"));
		// the deal image is scaled to the screen: 300 of 480
		int width = drip.getWindowManager().getDefaultDisplay().getWidth() * 300 / 480;
		assertTrue(first.contains("width=\"" + width + "\""));
		// the feed's markup shows, and no script of it runs
		assertFalse(((WebView) tab.findViewById(R.id.aboutWebView)).getSettings().getJavaScriptEnabled());
		assertEquals(View.GONE, Drip.pop_bar.getVisibility());

		assertTrue(visit().contains("deals/5220.jpg"));
		// within a day the cached feed serves
		StubServer.stop();
		try {
			assertTrue(visit().contains("deals/5214.jpg"));
			assertTrue(visit().contains("deals/5206.jpg"));
			// The feed holds four deals, so the fifth visit wraps back to the first.
			assertTrue(visit().contains("deals/5229.jpg"));
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void dealWithoutAWidthShowsAsItIs() {
		openMainScreen();
		// The cache key is the feed URL with slashes turned into underscores. The feed sits under
		// that key, and its save time sits under the key plus T.
		String key = Drip.tabs.get(2).getIntent().getStringExtra("site_name").replaceAll("/", "_");
		app.getSharedPreferences(key, 0).edit().putString(key, "<rss><item><title>Case</title><link>http://news-site.example/c.html</link>"
				+ "<description><p>A folio case for the Note 10.1</p></description></item></rss>").commit();
		// Stamping the cache with Drip.t's time makes the planted feed count as fresh, so no
		// download replaces it.
		app.getSharedPreferences(key + "T", 0).edit().putLong(key + "T", Drip.t.getTime()).commit();
		assertTrue(visit().contains("<center><p>A folio case for the Note 10.1</p></center>"));
	}
}
