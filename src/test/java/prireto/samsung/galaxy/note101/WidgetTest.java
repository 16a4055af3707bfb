/*
 * Places the home-screen widget, runs its update service and checks that the shown article rotates
 * over looper time, pauses while the screen is off and opens the right article when tapped. The
 * widget view is fetched again after each idle period, since updates replace it. Without a server
 * the widget shows a no-articles message; the server is restarted afterward so later tests can
 * reach it.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubserver.StubServer;

/** The home-screen widget rotates the widget articles and opens the one shown. */
public class WidgetTest extends AppTest {

	/** Places the widget as a home screen does and runs the service it starts. */
	private View placeWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, DripWidget.class);
		widgets.addInstalledProvider(info);
		// Creating the widget sends the provider its update, which starts the update service read
		// next.
		int id = widgets.createWidget(DripWidget.class, R.layout.dripplerwidgetlayout);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DripWidget.UpdateService.class.getName(), service.getComponent().getClassName());
		// The service is not run by the framework here, so it is created and started by hand with
		// start id 1.
		Robolectric.buildService(DripWidget.UpdateService.class, service).create().startCommand(0, 1);
		return widgets.getViewFor(id);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void rotatesWidgetArticlesAndOpensTheOneShown() {
		placeWidget();
		View widget = null;
		// Eight seconds of looper time bring the first article; each further eight seconds brings
		// the next one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(DripWidget.WidgetId[0]);
		assertEquals("Galaxy Note 10.1 gets its first firmware update with performance fixes", text(widget, R.id.WidgetText));
		// The widget shows the date with slashes, unlike the dotted form in the Latest list.
		assertEquals("8/20/2012", text(widget, R.id.WidgetPostTime));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(DripWidget.WidgetId[0]);
		String second = text(widget, R.id.WidgetText);
		assertEquals("Galaxy Note 10.1 vs. the new iPad: specs compared", second);

		// with the screen off it stays; on again, the service starts
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// While the screen is off, eight more seconds leave the same article.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(second, text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(DripWidget.WidgetId[0]), R.id.WidgetText));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStartedService());

		// a tap opens that article
		widget.findViewById(R.id.WidgetCon).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Home.ORIGIN_WIDGET, open.getIntExtra("origin", 0));
		Home home = Robolectric.buildActivity(Home.class, open).setup().get();
		android.support.v4.view.ViewPager pager = home.findViewById(R.id.awesomepager);
		boolean shown = false;
		// The pager keeps several pages as children; the article counts as shown if any page's
		// loaded data holds its title.
		for (int i = 0; i < pager.getChildCount(); i++)
			shown |= shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data.contains(second);
		assertTrue(shown);
	}

	@Test
	public void saysSoWhenThereAreNoArticles() {
		// Stopped before the widget is placed so that its update finds no articles; restarted in
		// finally so later tests can reach the server.
		StubServer.stop();
		try {
			View widget = placeWidget();
			assertEquals("No articles are available at this time.", text(widget, R.id.WidgetText));
		} finally {
			StubServer.start();
		}
	}
}
