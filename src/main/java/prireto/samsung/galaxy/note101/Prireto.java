/*
 * Application class that starts ACRA crash reporting and keeps the application context in a static
 * field, for code that has no context of its own. It also opens a mail chooser for feedback.
 */
package prireto.samsung.galaxy.note101;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: starts crash reporting and keeps the application context for the classes that
 * have none of their own.
 */
@ReportsCrashes(formKey = "")
public class Prireto extends Application {
	private static final boolean DEMO = false;
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		// getContext returns null until this line has run.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isDemo() {
		return DEMO;
	}

	/**
	 * Both the mail intent and the chooser carry NEW_TASK, so callers can pass a context that is
	 * not an activity, such as the application context.
	 */
	public static void StartContactUsActivity(Context ctx) {
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ctx.getString(R.string.mailto_address)));
		email.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " feedback");
		email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(Intent.createChooser(email, "Contact us").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
