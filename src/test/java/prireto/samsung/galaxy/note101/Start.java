/*
 * Runs the whole app against the stub server as a start command. It builds the launcher, polls
 * until the launcher starts its next activity, then builds the main screen from that intent. It
 * prints each Latest row's excerpt and date and draws the window into a PNG. The server is stopped
 * in the finally block even when the main screen never opens.
 */
package prireto.samsung.galaxy.note101;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (see README): runs the server from stubs/ and the app from its launcher,
 * prints what the Latest tab lists and saves a picture of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
public class Start {
	@Test
	public void run() throws Exception {
		StubServer.start();
		try {
			Robolectric.buildActivity(splash.class).setup();
			Intent next = null;
			// Each round sleeps 50 ms of real time so that background threads can progress, then
			// idles the looper for 500 ms; 600 rounds allow about 30 s of real time before giving
			// up.
			for (int i = 0; i < 600 && next == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
				next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next == null) {
				System.out.println("The app did not open its main screen.");
				return;
			}
			Activity drip = Robolectric.buildActivity(Drip.class, next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// The tab activity is looked up by the string of its label, which the main screen uses
			// as the tab id.
			Activity latest = ((Drip) drip).getLocalActivityManager().getActivity(getString(drip, R.string.latest));
			ListView list = latest.findViewById(android.R.id.list);
			RTLAdapter rows = ((Lead) latest).tabAdapter;
			System.out.println("Latest lists " + rows.getCount() + " rows:");
			for (int i = 0; i < rows.getCount(); i++) {
				// Rows are built directly from the adapter, so off-screen rows are printed too.
				View row = rows.getView(i, null, list);
				System.out.println("  " + ((TextView) row.findViewById(R.id.excerpt)).getText()
						+ "  (" + ((TextView) row.findViewById(R.id.date)).getText() + ")");
			}
			View screen = drip.getWindow().getDecorView();
			// The decor view has no size until measured and laid out; 800 by 1280 matches the
			// configured screen at mdpi, where one dp is one pixel.
			screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 800, 1280);
			Bitmap bitmap = Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888);
			screen.draw(new android.graphics.Canvas(bitmap));
			File png = new File("target/start-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen saved to " + png.getAbsolutePath());
		} finally {
			StubServer.stop();
		}
	}

	private static String getString(Activity a, int id) {
		return a.getString(id);
	}
}
