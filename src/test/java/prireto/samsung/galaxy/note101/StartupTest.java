/*
 * Follows the launcher from its first splash to the main screen, then checks what start-up left
 * behind: the parsed config, latest articles in the provider, the banner, the second splash and
 * the rate state. A second test calls splash.setOnline directly with a server reply that has the
 * rate threshold blanked, to show that an empty value leaves the default in place.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher loads the config and the first page, shows the second splash, opens Drip. */
public class StartupTest extends AppTest {

	@Test
	public void launcherLoadsConfigAndFirstPageThenOpensTheMainScreen() {
		splash launcher = Robolectric.buildActivity(splash.class).setup().get();
		ImageView image = launcher.findViewById(R.id.SplashImg);
		// The launcher swaps in the second splash before it moves on, and at that point no
		// activity has been started yet.
		assertTrue(idleUntil(() -> image.getDrawable() == splash.sMap));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The main screen opens only once SPLASH_DELAY seconds of looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(splash.SPLASH_DELAY));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Drip.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		assertTrue(splash.online_config.contains("</SETTINGS>"));
		// The late feed item count arrives from the config as a string.
		assertEquals(10, Integer.parseInt(splash.late_feed_item));
		Cursor rows = app.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, null, null, null);
		assertTrue(rows.getCount() > 0);
		rows.close();
		// banner and second splash, downloaded where the app reads them
		assertNotNull(splash.bMap);
		assertTrue(new File(app.getCacheDir(), "thumbnails/splash2.png").exists());
		// The second splash was decoded from the downloaded file, which is 480 pixels wide.
		assertEquals(480, ((BitmapDrawable) splash.sMap).getBitmap().getWidth());
		// the rate popup may show: nothing was saved
		assertEquals(4, (int) splash.rateAction);
	}

	@Test
	public void emptyRatePopupValueKeepsItsDefault() {
		serverCom scom = new serverCom() {
			@Override
			public String getAns(String url, String name, String val) throws IOException {
				// Blanks only the value between the RATE_POPUP_ARTICLES tags, leaving the rest of
				// the answer unchanged.
				return super.getAns(url, name, val).replace("<RATE_POPUP_ARTICLES>3<", "<RATE_POPUP_ARTICLES><");
			}
		};
		// Both false flags are passed straight through; the call must still report ALLRIGHT.
		assertEquals(splash.ALLRIGHT, splash.setOnline(app, scom, false, false));
		assertEquals(3, splash.rateAppThreshold);
	}
}
