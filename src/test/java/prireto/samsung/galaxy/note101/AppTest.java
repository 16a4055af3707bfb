package prireto.samsung.galaxy.note101;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Base of the tests: the server of stubs/ runs, and the app starts as from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected ActivityController<Drip> mainScreen;

	@Before
	public void setUpApp() {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// each test starts as a new process would: the lists from their first page
		Lead.page = 1;
		Lead.no_more_items = false;
		Categories.no_more_items = false;
	}

	/** Lets the main looper and background work run until the condition holds. */
	protected static boolean idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Runs the launcher activity until it starts the next activity, and returns that intent. */
	protected Intent startFromLauncher() {
		Robolectric.buildActivity(splash.class).setup();
		final Intent[] next = new Intent[1];
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			next[0] = shadowOf(app).getNextStartedActivity();
			return next[0] != null;
		});
		return next[0];
	}

	/** Starts the app and opens its main screen with the tabs. */
	protected Drip openMainScreen() {
		mainScreen = Robolectric.buildActivity(Drip.class, startFromLauncher()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return mainScreen.get();
	}

	protected static Activity tab(Drip drip, int name) {
		return drip.getLocalActivityManager().getActivity(drip.getString(name));
	}
}
