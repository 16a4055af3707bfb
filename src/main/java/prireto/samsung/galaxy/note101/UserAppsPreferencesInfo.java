/*
 * Stores whether the user wants game-related drips, as a UserInfoHolder entry under
 * UserData.AppsPreferencesInfo. The value lives in the nested AppsPreferencesInfo. It is set
 * through saveNewData, which is called from the dialog in fetchManually. getData hands out clones.
 * Saving a changed games value shows a toast. getFilter turns the games value into a one-element
 * app-type filter. wObject and rObject persist the timestamp and then both ints.
 */
package prireto.samsung.galaxy.note101;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UserAppsPreferencesInfo extends UserInfoHolder<UserAppsPreferencesInfo.AppsPreferencesInfo> {

	
	/**
	 * A mutable pair of preference values, both -1 until assigned. The dialog sets games to 1 or
	 * 0.
	 */
	public class AppsPreferencesInfo implements Cloneable {
		public Integer games = -1;
		public Integer apps = -1;
		
		@SuppressWarnings("null")
		@Override
		protected AppsPreferencesInfo clone() {
			
			AppsPreferencesInfo toReturn = new AppsPreferencesInfo();
			
			
			// Copies each field and keeps null as null.
			toReturn.games = games == null ? null : Integer.valueOf(games);
			toReturn.apps = apps != null ? Integer.valueOf(apps) : null;
			
		
			return toReturn;
		}
		
		@Override
		public boolean equals(Object o) {
			AppsPreferencesInfo other = (AppsPreferencesInfo) o; 
			return 	(games == other.games) && (apps == other.apps);
		}
		
	}
	
	private final static String GAMES_FLAG = "&games_opt=";
	private static final long serialVersionUID = 1;

	//APP_TYPE_NO_APPS, APP_TYPE_MIX, APP_TYPE_APP, APP_TYPE_GAME
	public static final int APP_TYPE_NO_APPS = 0;
	public static final int APP_TYPE_MIX = 1;
	public static final int APP_TYPE_APP = 2;
	public static final int APP_TYPE_GAME = 3;
	public static final int APP_TYPE_UNKOWN = 254;
	
	
	public UserAppsPreferencesInfo(){
		this(null);
	}
	public UserAppsPreferencesInfo(OnDataChangedListener listener) {
		super(listener);
		
		// Creating default data the first time we run
		if (data == null)
			data = new AppsPreferencesInfo();
	}

	@Override
	public double invalidTime() {
	
		// About a hundred years in milliseconds, so the preference practically never expires
		return 100 * YEAR;
	}

	@Override
	protected AppsPreferencesInfo fetch() {
		
		// Returns null; the value is supplied through saveNewData instead of being fetched.
		return null;
	}

	@Override
	public int getUniqueKey() {
		return UserData.AppsPreferencesInfo;
	}

	@Override
	public String toString() {

		// For example, games 0 gives "&games_opt=0".
		return GAMES_FLAG + data.games.toString();
	}
	
	@Override
	public void saveNewData(AppsPreferencesInfo _data) {
		
		// Check if there is a new preference for the user from when we last synced and notify user
		if (data == null || data.games != _data.games)
			showToastMessage(Prireto.getContext(), _data.games);
		
		super.saveNewData(_data);
	}

	/**
	 * 0 means the user opted out; any other value, including -1, gets the opt-in message.
	 */
	public void showToastMessage(Context context, int should_show_games){
		if (should_show_games == 0)
			Toast.makeText(context, "OK, we won't show you drips about games anymore", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, "Got it, now displaying drips about games", Toast.LENGTH_LONG).show();
	}
	
	public void fetchManually(final Context context) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Works on a clone, so the stored value changes only when a button calls saveNewData.
		final AppsPreferencesInfo newData = getData();
		builder.setTitle("Personalize Your Drips");
		builder.setMessage("You can always change your preferences on the settings menu");
		builder.setPositiveButton("I Like Games", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				SafeGoogleAnalyticsTracker.getInstance().trackEvent("Personalization Popup","Game personalization","I Like Games",1);
				SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).setCustomVar(4,"Game level", "1", 1);
				
				newData.games = 1;
				saveNewData(newData);
			}
		
		});
		
		builder.setNegativeButton("I Don't Like Games", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				SafeGoogleAnalyticsTracker.getInstance().trackEvent("Personalization Popup","Game personalization","I Don't Like Games",1);
				SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).setCustomVar(4,"Game level", "0", 1);
				
				newData.games = 0;				
				saveNewData(newData);
			}
		
		});
		
		AlertDialog aDialog = builder.show();
		// With cancelable false, the back key can't dismiss the dialog, so the user has to pick
		// one of the two buttons.
		aDialog.setCancelable(false);
		TextView oldTextView = (TextView)aDialog.findViewById(android.R.id.message);
		Spannable span = new SpannableString(oldTextView.getText());
		// Shrinks the whole message text to 70% of its size. The message view is looked up after
		// show() so that it exists.
		span.setSpan(new RelativeSizeSpan(0.7f), 0, oldTextView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		oldTextView.setText(span);
		
	}

	@Override
	protected void wObject(ObjectOutputStream objOut) throws IOException {

		objOut.writeDouble(timeStampLastSynced);
		// Writes in the order timestamp, games, apps, and rObject reads in the same order.
		objOut.writeInt(data.games);
		objOut.writeInt(data.apps);
	}

	@Override
	protected void rObject(ObjectInputStream objIn) throws IOException,ClassNotFoundException {

		// Builds a fresh holder before filling it from the stream.
		data = new AppsPreferencesInfo();
		timeStampLastSynced = objIn.readDouble();
		data.games = objIn.readInt();
		data.apps = objIn.readInt();
		
	}

	@Override
	public AppsPreferencesInfo getData() {
		return data.clone();
	}
	
	public String[] getFilter() {
		String[] toReturnStrs; 
		UserAppsPreferencesInfo userApps = UserData.getInstance().getUserData(UserData.AppsPreferencesInfo);
		// Reads the shared instance from UserData rather than this object. Any value other than 0
		// (1 or the unset -1) maps to APP_TYPE_UNKOWN (254). Only an explicit 0 narrows the filter
		// to APP_TYPE_APP (2).
		if( userApps.getData().games != 0 /*1,-1*/ ) {
			toReturnStrs = new String[1];
			toReturnStrs[0] = String.valueOf(UserAppsPreferencesInfo.APP_TYPE_UNKOWN);
		}else {
			toReturnStrs = new String[1];
			toReturnStrs[0] = String.valueOf(UserAppsPreferencesInfo.APP_TYPE_APP);	
		}
		
		return toReturnStrs;
	}
}
