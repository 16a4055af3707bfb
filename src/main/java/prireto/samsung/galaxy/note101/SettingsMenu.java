package prireto.samsung.galaxy.note101;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsMenu extends PreferenceActivity {
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
	    SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
	    addPreferencesFromResource(R.xml.settings_menu);
	    
	    CheckBoxPreference notificationSoundCB = (CheckBoxPreference) findPreference("notificationSound");
	    
	    notificationSoundCB.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		        // Compared by reference against Boolean.FALSE, which only holds because the
		        // checkbox passes the boxed Boolean constant.
		        if(newValue == Boolean.FALSE)
		        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings","Notifications","Sound Off",1);
		        else
		        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings","Notifications","Sound On",1);
		       return true;
		}  });
	    
	    CheckBoxPreference gamer = (CheckBoxPreference) findPreference("setting_gamer");
	    Integer gamerLevel;
		// Key 1 in UserData is the apps preferences holder; games is -1 until a choice has been
		// made, 0 for no games, and above 0 for games.
		gamerLevel =  (((UserAppsPreferencesInfo)UserData.getInstance().getUserData(UserData.AppsPreferencesInfo)).getData().games);
			
	    // At -1 the checkbox keeps whatever state the stored preference already has.
	    if( gamerLevel != -1 )
	    {
		    if( gamerLevel > 0)
		    	gamer.setChecked(true);
		    else
		    	gamer.setChecked(false);
	    }
	    
	    gamer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		        if(newValue == Boolean.FALSE)
		        	SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).trackEvent("Settings","Gamer level","Uncomment gamer mode",1);
		        else
		        	SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).trackEvent("Settings","Gamer level","Comment gamer mode",1);
		       return true;
		}  });
	   
	       
	}
	
	/**
	 * Settings are applied when the screen is left, so each change is compared with the saved
	 * state here rather than in the listeners.
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    
	    UserC2DMInfo userC2DMInfo = UserData.getInstance().getUserData(UserData.C2DMInfo);
	    UserC2DMInfo.C2DMInfo c2DMInfo = userC2DMInfo.getData();
	    
	    SharedPreferences syncPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        
	    // -9999 marks a missing key; splash.getNotificationLevel turns the raw value into a level
	    // string or "Off".
	    int notificationLevel = syncPrefs.getInt("notificationLevel", -9999); 
	    
	    
	    String newC2DMLevel = splash.getNotificationLevel(notificationLevel);
	    // The stored level is compared as text, so the new string must match String.valueOf of the
	    // int, for example "2" against 2; a negative level is "Off".
	    String oldC2DMLevel = c2DMInfo.level < 0 ? "Off" : String.valueOf(c2DMInfo.level);
	   
	    if( !oldC2DMLevel.equalsIgnoreCase(newC2DMLevel))
	    {
	    	//set the level of c2dm as in settings
	    	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings","Notifications","Set Level: " + newC2DMLevel,1);
	    	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Settings","Notifications","Unset Level: " + oldC2DMLevel,1);
	    	
	    	// Turning notifications off unregisters, which saves level -1.
	    	if( newC2DMLevel.equalsIgnoreCase("Off"))
	    	{
	    		userC2DMInfo.unregister();
	    	}
	    	else
	    	{
	    		boolean regNow = false ;
	    		//if the level we asking to set currently off 
	    		if(c2DMInfo.level == -1)
	    			regNow = true;
	    		
	    		// Integer.valueOf throws on any string other than "Off" that is not a number.
	    		c2DMInfo.level = Integer.valueOf(newC2DMLevel);
	    		userC2DMInfo.saveNewData(c2DMInfo);
	    		//if we have set the level from off to new level 
	    		if( regNow )
	    			userC2DMInfo.register();
	    	}
	    }//oldC2DMLevel 
	   
	    //default value in case the key is not set  
	    boolean isGamer = syncPrefs.getBoolean("setting_gamer", true);
	    UserAppsPreferencesInfo userAppsPrefs = UserData.getInstance().getUserData(UserData.AppsPreferencesInfo);
	    UserAppsPreferencesInfo.AppsPreferencesInfo data = userAppsPrefs.getData();
	    
		if( isGamer )
		{
			data.games = 1;
			
			//Set GA custom variable with 1 for gamer
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).setCustomVar(4,"Game level", "1", 1);
		}
		else
		{
			data.games = 0;
			
			//Set GA custom variable with 0 for not gamer
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).setCustomVar(4,"Game level", "0", 1);
		}
		
		// saveNewData shows a toast whenever games differs from the stored value.
		userAppsPrefs.saveNewData(data);
			
	}
}
