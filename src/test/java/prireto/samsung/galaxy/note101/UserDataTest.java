/*
 * Tests how user data reaches the server and the holders behind it. Saving changed data marks it
 * unsynced and schedules an alarm. The alarm receiver sends one query, built from every holder, to
 * the client endpoint of the stub server. The saved alarm delay grows five times per retry: 2000,
 * 10000, then 50000 ms. C2DM query strings, the mapping of preference levels, and the stats
 * holder's visit counting after 30 idle minutes are also covered.
 */
package prireto.samsung.galaxy.note101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;

import stubserver.StubServer;

/** User-data sync and the holders it rests on. */
public class UserDataTest extends AppTest {

	private int alarmDelay() {
		// -1 means no delay has been saved yet.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt("alarm_delay", -1);
	}

	@Test
	public void changedDataGoesToClientPhpWhenTheAlarmFires() {
		new Settings("C2DMRegistrationId").WriteSettings(app, "registration-1234");
		// as at the app's start, the holders are made once before they are synced
		UserData.getInstance().getServerQueue();
		UserAppsPreferencesInfo apps = UserData.getInstance().getUserData(UserData.AppsPreferencesInfo);
		UserAppsPreferencesInfo.AppsPreferencesInfo data = apps.getData();
		data.games = 0;
		apps.saveNewData(data);

		assertFalse(UserData.getInstance().isSynced(UserData.AppsPreferencesInfo));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
		// The first retry waits 2000 ms.
		assertEquals(2000, alarmDelay());

		// Runs the receiver directly instead of waiting for the alarm.
		new UpdateServerAlarm().onReceive(app, new Intent(app, UpdateServerAlarm.class));
		assertTrue(idleUntil(() -> UserData.getInstance().isSynced(UserData.AppsPreferencesInfo)));
		// The newest query is the one this sync sent.
		String query = StubServer.clientQueries().get(StubServer.clientQueries().size() - 1);
		assertTrue(query, query.contains("&gen_nid=230244") && query.contains("&client_id=registration-1234&type=REGISTER&level=2")
				&& query.contains("&games_opt=0") && query.contains("&app_ver=1.0"));
		// the retry was set before the answer came, five times later
		assertEquals(10000, alarmDelay());
	}

	@Test
	public void withoutRegistrationIdOnlyRetriesWithBackoff() {
		UserAppsPreferencesInfo apps = UserData.getInstance().getUserData(UserData.AppsPreferencesInfo);
		UserAppsPreferencesInfo.AppsPreferencesInfo data = apps.getData();
		data.games = 1;
		apps.saveNewData(data);
		int sent = StubServer.clientQueries().size();

		// With no registration id nothing is sent; each call only multiplies the delay by five,
		// 10000 and then 50000 ms.
		UserData.getInstance().syncNow(-1);
		assertEquals(10000, alarmDelay());
		UserData.getInstance().syncNow(-1);
		assertEquals(50000, alarmDelay());
		assertEquals(sent, StubServer.clientQueries().size());
		assertFalse(UserData.getInstance().isSynced(UserData.AppsPreferencesInfo));
	}

	@Test
	public void c2dmReportsRegisterAndUnregister() {
		new Settings("C2DMRegistrationId").WriteSettings(app, "abcdef");
		UserC2DMInfo c2dm = new UserC2DMInfo();
		// The query is built from the saved id, type and level, preference 3 mapping to level 2.
		assertEquals("&client_id=abcdef&type=REGISTER&level=2", c2dm.toString());
		UserC2DMInfo.C2DMInfo info = c2dm.getData();
		info.registrationId = "ghijkl";
		info.level = 5;
		c2dm.saveNewData(info);
		// Changing the id adds the previous one as old_id, so the server can replace it.
		assertEquals("&client_id=ghijkl&type=REGISTER&level=5&old_id=abcdef", c2dm.toString());
		assertTrue(c2dm.hasValidRegistrationID());

		c2dm.unregister();
		// Unregister keeps the id but drops the level and starts the push unregister service.
		assertEquals("&client_id=ghijkl&type=UNREGISTER", c2dm.toString());
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		c2dm.notifyServerHasSynced();
		// Once the server has the unregister, there is nothing to send and the id no longer counts
		// as valid.
		assertNull(c2dm.toString());
		assertFalse(c2dm.hasValidRegistrationID());
	}

	@Test
	public void notificationLevelMapping() {
		// Preferences 0 to 5 map to these display labels and stored levels; both 3 and 5 give 2,
		// and 0 is off (-1).
		String[] levels = { "Off", "5", "3", "2", "0", "2" };
		int[] stored = { -1, 5, 3, 2, 0, 2 };
		for (int pref = 0; pref <= 5; pref++) {
			assertEquals(levels[pref], splash.getNotificationLevel(pref));
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notificationLevel", pref).commit();
			assertEquals(stored[pref], (int) new UserC2DMInfo().getData().level);
		}
		// first run: the legacy setting "0" turns notifications off
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("notificationLevel").commit();
		// With no level preference saved, the older "C2DMEnabled" setting of "0" means off.
		new Settings("C2DMEnabled").WriteSettings(app, "0");
		assertEquals(-1, (int) new UserC2DMInfo().getData().level);
		// The legacy value is moved into the preference as level 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("notificationLevel", -9999));
	}

	@Test
	public void holdersAreSavedAndRefetchedOnlyWhenStale() {
		UserStatsInfo stats = UserData.getInstance().getUserData(UserData.StatsInfo);
		assertEquals(1, stats.getData().mVisitCount);
		assertTrue(stats.getData().mInstallTime > 0);
		// read back from its file, still fresh: no new fetch
		assertEquals(1, UserData.getInstance().<UserStatsInfo>getUserData(UserData.StatsInfo).getData().mVisitCount);

		// Backdated 31 minutes, past the 30-minute limit, so the next read with updating treats
		// the data as stale.
		stats.timeStampLastSynced = System.currentTimeMillis() - 31 * 60 * 1000;
		stats.saveObject();
		// stale, but asked not to update
		assertEquals(1, UserData.getInstance().<UserStatsInfo>getUserData(UserData.StatsInfo, false).getData().mVisitCount);
		// stale and no action for 30 minutes: a new visit
		UserStatsInfo refetched = UserData.getInstance().getUserData(UserData.StatsInfo);
		assertEquals(2, refetched.getData().mVisitCount);

		// stale, but with a recent action: the same visit
		refetched.updateLastActionTime();
		refetched.timeStampLastSynced = System.currentTimeMillis() - 31 * 60 * 1000;
		refetched.saveObject();
		// A recent action keeps stale data in the same visit, so the count stays at 2.
		assertEquals(2, UserData.getInstance().<UserStatsInfo>getUserData(UserData.StatsInfo).getData().mVisitCount);
	}
}
