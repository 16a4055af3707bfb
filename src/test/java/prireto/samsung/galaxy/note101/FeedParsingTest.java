/*
 * Loads the Latest feed through splash.setOnline and Lead.loadItems, then reads the stored rows
 * back through the content provider. The tests cover the locale filter, column values, paging and
 * the end-of-feed flag, rewritten widget and space values, connection reuse after failures, the
 * games filter and the locale lookup from the public IP. Lead keeps its paging state in static
 * fields, which the before-method resets so tests do not depend on their order.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** The feed rules that the Latest and Popular lists rest on. */
public class FeedParsingTest extends AppTest {

	@Before
	public void firstPage() {
		Lead.page = 1;
		Lead.no_more_items = false;
	}

	/**
	 * Rows are keyed by post_id, with every column read as a string. A later duplicate id would
	 * replace an earlier one.
	 */
	private Map<String, Map<String, String>> latestRows() {
		Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
		Cursor c = app.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, null, null, "_id ASC");
		while (c.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.put(c.getColumnName(i), c.getString(i));
			rows.put(row.get("post_id"), row);
		}
		c.close();
		return rows;
	}

	@Test
	public void firstPageIsParsedForTheUsersLocale() {
		// The SIM country sets the user's locale, which decides which locale-bound items are
		// stored.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		assertEquals(splash.ALLRIGHT, splash.setOnline(app, new serverCom(), true, false));

		Map<String, Map<String, String>> rows = latestRows();
		// ten items on the page; 5223 is for "gb" only
		assertEquals(9, rows.size());
		assertFalse(rows.containsKey("5223"));
		// Loading page 1 moves the pager on to page 2.
		assertEquals(2, Lead.page);

		Map<String, String> apps = rows.get("5228");
		assertEquals("1", apps.get("app_type"));
		assertEquals("Marco Bellini, Droid Daily", apps.get("post_credit"));
		assertEquals("5228.jpg", apps.get("fileName"));
		// The thumbnail is fetched through the resizer, with the image's URL encoded into its
		// query.
		assertEquals("http://resizer.example/s/140/?url=http%3A%2F%2Fimages.example%2Fthumbs%2F5228.jpg", apps.get("thumb_url"));
		assertEquals("3", rows.get("5221").get("app_type"));
		assertEquals("5222.png", rows.get("5222").get("fileName"));
		// An item without an image stores None as the file name and none as the URL.
		assertEquals("None", rows.get("5224").get("fileName"));
		assertEquals("none", rows.get("5224").get("thumb_url"));
		assertEquals("1", rows.get("5230").get("widget"));
		assertEquals("2", rows.get("5230").get("flag"));
		assertTrue(rows.get("5230").get("desc").startsWith("<![CDATA["));

		SQLiteDatabase db = new ArticlesDatabase(app).getReadableDatabase();
		// Item 5228's three apps are stored apart from the article row and read back by post id.
		assertEquals(3, new AppsOfDripsProvider().getApplication("5228", db).size());
		db.close();

		// 5216 is for "us": shown
		Lead.loadItems(app, new downloadMan(), new serverCom(), false);
		assertTrue(latestRows().containsKey("5216"));
	}

	@Test
	public void pagingSkipsDuplicatesAndEndsAtAShortPage() {
		serverCom scom = new serverCom();
		splash.setOnline(app, scom, true, false);
		int firstPage = latestRows().size();
		Lead.loadItems(app, new downloadMan(), scom, false);
		int twoPages = latestRows().size();
		assertTrue(twoPages > firstPage);
		assertFalse(Lead.no_more_items);

		// page 2 again: every item is there already
		Lead.page = 2;
		// Page 2 is loaded a second time, so page moves to 3 and the next call reads the third
		// page.
		Lead.loadItems(app, new downloadMan(), scom, false);
		assertEquals(twoPages, latestRows().size());

		// the third page holds 6 of 10 items: the last one
		Lead.loadItems(app, new downloadMan(), scom, false);
		assertTrue(Lead.no_more_items);
		// Page counts 2, then 3, 3 again and 4: each load advances it by one, even when it adds
		// nothing.
		assertEquals(4, Lead.page);

		// a page-1 refresh replaces the list with the first page and keeps the paging state
		Lead.loadItems(app, new downloadMan(), scom, true);
		assertEquals(firstPage, latestRows().size());
		assertEquals(4, Lead.page);
		assertTrue(Lead.no_more_items);
	}

	@Test
	public void wordWidgetValueAndNoBreakSpaces() {
		serverCom scom = new serverCom() {
			@Override
			public String getAns(String url, String name, String val) throws IOException {
				// The raw feed is rewritten before parsing, so the parser sees a word as the
				// widget value and a numeric no-break space inside a title.
				return super.getAns(url, name, val).replace("<widget>1<", "<widget>yes<").replace("Five drawing", "Five&#160;drawing");
			}
		};
		assertEquals(splash.ALLRIGHT, splash.setOnline(app, scom, true, false));
		// A widget value that is not a number is stored as 0.
		assertEquals("0", latestRows().get("5230").get("widget"));
		// The no-break space is stored as an ordinary space.
		assertEquals("Five drawing apps that make the most of the S Pen", latestRows().get("5228").get("item"));
	}

	@Test
	public void failedAnswersFreeTheirConnection() throws Exception {
		// one client: two failed GETs and two failed POSTs, then the feed still loads
		serverCom scom = new serverCom();
		FutureTask<String> calls = new FutureTask<String>(() -> {
			for (int i = 0; i < 2; i++) {
				scom.getAns(Drip.PHP_URL, "", "");
				scom.postAns(Drip.PHP_URL, "post", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
			}
			return scom.getAns(splash.BASE_FEED_URL, "", "");
		});
		new Thread(calls).start();
		// If the failed calls kept their connections, the final GET on the same client would hang.
		// The ten-second limit turns such a hang into a failure.
		assertTrue(calls.get(10, TimeUnit.SECONDS).contains("<item>"));
	}

	@Test
	public void gamesPreferenceSetsTheFilter() {
		UserAppsPreferencesInfo prefs = UserData.getInstance().getUserData(UserData.AppsPreferencesInfo);
		// With games allowed the filter's bound is 254. Turning games off narrows it to 2, the
		// bound the provider test's app_type <= ? filter uses.
		assertEquals("254", prefs.getFilter()[0]);
		UserAppsPreferencesInfo.AppsPreferencesInfo data = prefs.getData();
		data.games = 0;
		prefs.saveNewData(data);
		assertEquals("2", prefs.getFilter()[0]);
		data.games = 1;
		prefs.saveNewData(data);
		assertEquals("254", prefs.getFilter()[0]);
	}

	@Test
	public void localeFromThePublicIpWhenThereIsNoSim() {
		// this machine's address is in a reserved range: "zz", which counts as no locale
		UserLocaleInfo locale = UserData.getInstance().getUserData(UserData.LocaleInfo);
		assertEquals("", locale.getData());
		assertTrue(new java.io.File(app.getCacheDir(), "ipdatabase").exists());
		// A locale of "" matches nothing, not even "".
		assertFalse(locale.isInLocale(new String[] { "" }));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
		// Once a SIM country is present, fetch returns it instead of the IP lookup's result.
		assertEquals("gb", locale.fetch());
	}
}
