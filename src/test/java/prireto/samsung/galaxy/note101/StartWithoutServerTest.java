/*
 * Runs the launcher with no stub server started, expecting the "Can't connect" toast and the
 * launcher to finish on its own; it borrows only idleUntil from AppTest.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** With no server: the "Can't connect" toast, and the launcher finishes. */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {
	@Test
	public void showsCantConnectAndFinishes() {
		splash launcher = Robolectric.buildActivity(splash.class).setup().get();
		assertTrue(AppTest.idleUntil(() -> launcher.isFinishing()));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't connect to our servers."));
	}
}
