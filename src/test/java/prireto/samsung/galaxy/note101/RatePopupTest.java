/*
 * Checks when the rate popup appears on a return to the Latest list, and what its buttons save.
 * installed rewrites the saved stats to fake an install age and a visit count. popupOnReturn runs
 * the main screen from pause back to resume and reports a dialog only if a new one is showing. The
 * "AppRated" setting records the outcome: 3 once the popup has shown, 1 after Rate and 2 after
 * Feedback.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate popup on return to a list, its Rate and Feedback buttons. */
public class RatePopupTest extends AppTest {

	private void installed(long daysAgo, long visits) {
		UserStatsInfo stats = UserData.getInstance().getUserData(UserData.StatsInfo);
		UserStatsInfo.StatsInfo info = stats.getData();
		// Install time is in seconds; subtracting whole days plus one minute puts it just past the
		// day mark, e.g. daysAgo 2 gives 172,860 seconds ago.
		info.mInstallTime = System.currentTimeMillis() / 1000 - daysAgo * 86400 - 60;
		info.mVisitCount = visits;
		stats.saveNewData(info);
	}

	/** Leaves the main screen and comes back to the Latest list; answers the popup shown, if any. */
	private AlertDialog popupOnReturn() {
		Dialog before = ShadowAlertDialog.getLatestDialog();
		// The full pause-to-resume cycle is what triggers the check on return; two seconds of
		// looper time let any popup post and show.
		mainScreen.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Dialog after = ShadowAlertDialog.getLatestDialog();
		// Compared by identity with the dialog seen before, so an older dialog still on screen is
		// not mistaken for a new popup.
		return after != before && after.isShowing() ? (AlertDialog) after : null;
	}

	private AlertDialog rateDialogAfterThreeArticles() {
		Drip drip = openMainScreen();
		installed(2, 2);
		Lead lead = (Lead) tab(drip, R.string.latest);
		// Three item clicks count as three viewed articles, enough for the popup with the default
		// threshold of 3.
		for (int i = 0; i < 3; i++)
			lead.getListView().performItemClick(null, i, 0);
		AlertDialog dialog = popupOnReturn();
		assertEquals("Like our app?", shadowOf(dialog).getTitle().toString());
		assertEquals("3", new Settings("AppRated").ReadSettings(app));
		return dialog;
	}

	/** Presses a button of the rate dialog and returns the first activity it started with the action. */
	private Intent pressAndFindStarted(int button, String action) {
		rateDialogAfterThreeArticles().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		// Skips other started activities, such as the articles opened by the clicks, until one
		// carries the wanted action.
		while (!action.equals(started.getAction()))
			started = shadowOf(app).getNextStartedActivity();
		return started;
	}

	@Test
	public void rateOpensTheMarket() {
		Intent market = pressAndFindStarted(DialogInterface.BUTTON_POSITIVE, Intent.ACTION_VIEW);
		assertEquals("market://details?id=prireto.samsung.galaxy.note101", market.getDataString());
		assertEquals("1", new Settings("AppRated").ReadSettings(app));
	}

	@Test
	public void feedbackSendsAnEmail() {
		Intent chooser = pressAndFindStarted(DialogInterface.BUTTON_NEUTRAL, Intent.ACTION_CHOOSER);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + app.getString(R.string.mailto_address), mail.getDataString());
		assertEquals("2", new Settings("AppRated").ReadSettings(app));
	}

	@Test
	public void popupWaitsForItsConditions() {
		Drip drip = openMainScreen();
		splash.articlesViewed = 3;
		// Each of the first three returns lacks one condition: installed today, then a single
		// visit, then only two articles viewed.
		installed(0, 2);
		assertFalse(popupOnReturn() != null);
		installed(2, 1);
		assertFalse(popupOnReturn() != null);
		installed(2, 2);
		splash.articlesViewed = 2;
		assertFalse(popupOnReturn() != null);
		// shown once: after it, the saved 3 keeps it away
		splash.articlesViewed = 3;
		// With all conditions met the popup shows once; the 3 it saves keeps the next return
		// silent.
		assertTrue(popupOnReturn() != null);
		assertFalse(popupOnReturn() != null);
		assertTrue(drip != null);
	}
}
