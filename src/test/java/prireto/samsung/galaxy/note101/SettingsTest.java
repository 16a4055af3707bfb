/*
 * Covers the settings screen, the What's New alert and the games popup, and the effect each has on
 * the Latest list. Settings take effect when the settings activity pauses. That sends a push
 * register or unregister request, stores the mapped level in the C2DM user data, and a games
 * opt-out drops game articles from the list. lastC2dmRequest drains the started services, so each
 * call sees only the requests made since the previous drain.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, the games popup and the What's New alert; the lists follow. */
public class SettingsTest extends AppTest {

	private int latestRows(Drip drip) {
		return ((Lead) tab(drip, R.string.latest)).tabAdapter.getCount();
	}

	/** The last register or unregister request sent. */
	private String lastC2dmRequest() {
		String action = null;
		// Drains every started service and keeps the action of the last one in the push namespace;
		// null when none was started since the last drain.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;)
			if (service.getAction() != null && service.getAction().startsWith("com.google.android.c2dm"))
				action = service.getAction();
		return action;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void notificationLevelRegistersAndGamesFilterTheLists() {
		Drip drip = openMainScreen();
		int allRows = latestRows(drip);
		ActivityController<SettingsMenu> settings = Robolectric.buildActivity(SettingsMenu.class).setup();
		// A fresh install defaults to level 3.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("notificationLevel", -1));
		// Clears requests made during start-up so that only the pause below is counted.
		shadowOf(app).clearStartedServices();

		// level 0 is off: unregistered
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notificationLevel", 0).commit();
		// Pausing is what applies the changed level.
		settings.pause();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", lastC2dmRequest());
		// Preference level 0 is stored as -1, meaning off.
		assertEquals(-1, (int) UserData.getInstance().<UserC2DMInfo>getUserData(UserData.C2DMInfo).getData().level);

		// still off, once the server has it: nothing more to send
		UserData.getInstance().<UserC2DMInfo>getUserData(UserData.C2DMInfo, false).setIsSynced(true);
		shadowOf(app).clearStartedServices();
		settings.resume();
		settings.pause();
		// Already off and synced, so the resume and pause round sends nothing.
		assertEquals(null, lastC2dmRequest());

		// back on at level 1 (the server's 5): registered again
		settings.resume();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notificationLevel", 1).commit();
		((CheckBoxPreference) settings.get().findPreference("setting_gamer")).setChecked(false);
		settings.pause();
		assertEquals("com.google.android.c2dm.intent.REGISTER", lastC2dmRequest());
		// Preference level 1 is stored as server level 5.
		assertEquals(5, (int) UserData.getInstance().<UserC2DMInfo>getUserData(UserData.C2DMInfo).getData().level);

		// no games: the game articles leave the list
		assertEquals("OK, we won't show you drips about games anymore", ShadowToast.getTextOfLatestToast());
		// The list drops game articles only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(latestRows(drip) < allRows);
	}

	@Test
	public void whatsNewAsksForGamesOnFirstRun() {
		Drip drip = openMainScreen();
		int allRows = latestRows(drip);
		// On first run the latest dialog is the What's New alert.
		AlertDialog whatsNew = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("What's New", shadowOf(whatsNew).getTitle().toString());
		click(whatsNew, DialogInterface.BUTTON_POSITIVE);

		AlertDialog games = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Personalize Your Drips", shadowOf(games).getTitle().toString());
		// The negative answer saves games as 0 and at once shrinks the Latest list.
		click(games, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, (int) UserData.getInstance().<UserAppsPreferencesInfo>getUserData(UserData.AppsPreferencesInfo).getData().games);
		assertTrue(latestRows(drip) < allRows);

		// another alert, or games already chosen: no games popup
		Alerts.showAlert("What's New", "<b>Again</b>", drip);
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		click(again, DialogInterface.BUTTON_POSITIVE);
		// The latest dialog is still the one just answered, so no games popup followed a second
		// alert.
		assertEquals(again, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void gamesPopupOnALaterVisitToAnArticle() {
		Drip drip = openMainScreen();
		UserStatsInfo stats = UserData.getInstance().getUserData(UserData.StatsInfo);
		UserStatsInfo.StatsInfo info = stats.getData();
		// A visit count of 2 makes the article open count as a later visit, when the games popup
		// may show.
		info.mVisitCount = 2;
		stats.saveNewData(info);
		((Lead) tab(drip, R.string.latest)).getListView().performItemClick(null, 0, 0);
		// Building Home from the intent the item click started opens the article, where the popup
		// appears.
		Robolectric.buildActivity(Home.class, shadowOf(app).getNextStartedActivity()).setup();

		AlertDialog games = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Personalize Your Drips", shadowOf(games).getTitle().toString());
		click(games, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, (int) UserData.getInstance().<UserAppsPreferencesInfo>getUserData(UserData.AppsPreferencesInfo).getData().games);
	}
}
