/*
 * Shows a titled dialog whose HTML body has tappable links, and when the dialog ends, by OK or by
 * being dismissed, it may start a manual fetch of the user's apps preferences. showAlert builds
 * and shows the dialog, and fetchGamesPreference decides from the title and the stored preference
 * data whether that fetch happens.
 */
package prireto.samsung.galaxy.note101;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class Alerts {	

	public static void showAlert(final String title, final String body, final Context ctx){

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(title);
		builder.setIcon(R.drawable.icon);

		TextView input = new TextView(ctx);
		
		input.setCompoundDrawablePadding(50);
		input.setPadding(10, 0, 10, 0);
		input.setTextColor(ctx.getResources().getColor(R.color.white));
		
		SpannableString s = new SpannableString(body);

		Linkify.addLinks(s, Linkify.WEB_URLS);
		// The body is parsed as HTML, so anchor tags turn into link spans, and the movement method
		// on the next line makes them respond to taps.
		input.setText(Html.fromHtml(body));
		input.setMovementMethod(LinkMovementMethod.getInstance());

		builder.setView(input);		
		// Both OK and cancel call fetchGamesPreference, so back-press dismissal gets the same follow-up as
		// confirming.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fetchGamesPreference(title, ctx);
			}

		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
						fetchGamesPreference(title, ctx);
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}
	private static void fetchGamesPreference(String title, Context ctx) {
		
		// The title test ignores case, so "what's new" also matches; the fetch runs only when that
		// holds and the stored games value equals -1.
		if(title.equalsIgnoreCase("What's New") && ((UserAppsPreferencesInfo)UserData.getInstance()
			.getUserData(UserData.AppsPreferencesInfo)).getData().games == -1){

			((UserAppsPreferencesInfo)UserData.getInstance()
					.getUserData(UserData.AppsPreferencesInfo)).fetchManually(ctx);
		
	}
	}
	
}
