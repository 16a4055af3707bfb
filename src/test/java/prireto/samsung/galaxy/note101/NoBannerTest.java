/*
 * Points the stub config at a file with no banner and checks that the banner place stays gone at
 * start and after a round trip through the tabs.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.io.File;

import org.junit.Test;

/** With no banner image and ADMOB_ENABLED 0 in the config, no banner place shows. */
public class NoBannerTest extends AppTest {
	@Test
	public void bannerPlaceHides() {
		// Set before the main screen opens so that start-up uses this config; cleared in the
		// finally so that later tests get the default one.
		System.setProperty("stub.config", new File("target/test-classes/config-no-banner.xml").getAbsolutePath());
		try {
			Drip drip = openMainScreen();
			assertEquals(View.GONE, Drip.banner_place.getVisibility());
			drip.getTabHost().setCurrentTab(2);
			drip.getTabHost().setCurrentTab(0);
			assertEquals(View.GONE, Drip.banner_place.getVisibility());
		} finally {
			System.clearProperty("stub.config");
		}
	}
}
