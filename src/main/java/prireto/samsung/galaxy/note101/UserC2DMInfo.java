/*
 * Holds the push-messaging registration state, a level and a registration id, and turns it into
 * the query fragment sent to the server. On first construction, fetchOlderValue migrates the level
 * and id from preferences and Settings. fetch then starts a C2DM register or unregister service
 * call, depending on whether the level is negative. saveNewData keeps the previous id in
 * oldRegistrationId whenever the id changes, so toString can send both ids. notifyServerHasSynced
 * drops the ids once an unregistration has been acknowledged. The isSynced flag replaces the base
 * class's timestamp check and is written to the file each time setIsSynced sets it.
 */
package prireto.samsung.galaxy.note101;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UserC2DMInfo extends UserInfoHolder<UserC2DMInfo.C2DMInfo>{

	
	private static final long serialVersionUID = 1L;

	private static final String C2DM_LEVEL_FLAG = "&level=";
	private static final String CLIENT_ID_FLAG = "&client_id=";
	private static final String CLIENT_OLD_ID_FLAG = "&old_id=";
	private static final String TYPE_FLAG = "&type=";
	
	public static final String emailOfSender = "sender@mail.example";
	private boolean isSynced = false;

	private String oldRegistrationId = null;
	/**
	 * Value compared by equals in saveNewData to decide whether listeners hear about a change; a
	 * negative level means unregistered.
	 */
	public class C2DMInfo implements Cloneable{
		public String registrationId = null;
		public Integer level = 2;

		@Override
		protected C2DMInfo clone(){
			C2DMInfo toReturn = new C2DMInfo();
			toReturn.level = (this.level == null ? null : this.level.intValue());
			toReturn.registrationId = (this.registrationId != null ? new String(this.registrationId) : null);
			return toReturn;
		}
		
		@Override
		public boolean equals(Object o){
			C2DMInfo other = (C2DMInfo)o;
			// Registration ids count as equal when both are null or both hold equal strings.
			return (this.level == other.level &&
				     !(this.registrationId == null && other.registrationId != null) &&
					 !(this.registrationId != null && other.registrationId == null) &&
					 !(this.registrationId != null && other.registrationId != null && !this.registrationId.equals(other.registrationId	)));
		}
		
	}


	public UserC2DMInfo(OnDataChangedListener listener) {
		super(listener);
	}

	public UserC2DMInfo() {
		this(null);
	}
	
	@Override
	protected void fetchOlderValue() {
		C2DMInfo oldData = new C2DMInfo();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Prireto.getContext());
		// -9999 is a sentinel meaning the preference has never been written.
		int notificationLevel = sp.getInt("notificationLevel", -9999);
		if(notificationLevel == -9999)
		{
			
			// With no stored preference, a Settings value other than "0" stores preference 3 and
			// keeps the default level 2, while "0" stores 0 and sets level -1.
			if (!new Settings("C2DMEnabled").ReadSettings(Prireto.getContext()).equalsIgnoreCase("0"))
			{
				sp.edit().putInt("notificationLevel", 3).commit();
			}
			else
			{
				oldData.level = -1;
				sp.edit().putInt("notificationLevel", 0).commit();
			}
			
		}
		else
		{
			// Maps preference 0..4 to levels -1, 5, 3, 2, 0; for example, stored 2 gives level 3,
			// and any other value keeps the default 2.
			switch (notificationLevel) {
			case 0:
				oldData.level = -1;
				break;
			case 1:
				oldData.level = 5;
				break;
			case 2: 
				oldData.level = 3;
				break;
			case 3:
				oldData.level = 2;
				break;
			case 4:
				oldData.level = 0;
				break;

			}
		}
		
		oldData.registrationId = new Settings("C2DMRegistrationId").ReadSettings(Prireto.getContext());
		// An empty id with a non-negative level means registration is still pending, so the state
		// is marked unsynced.
		if(oldData.registrationId.equals("") && oldData.level >= 0)
			setIsSynced(false);
		else
			setIsSynced(true);
		
		// When notifications are off and there is no id, null is stored so toString has nothing to
		// send.
		if(oldData.registrationId.equals("") &&  oldData.level < 0)
			oldData.registrationId = null;
		
		data = oldData;
		
		saveObject();
		super.fetchOlderValue();
	}
	
	@Override
	protected C2DMInfo fetch() {
		// fetch always returns null, so syncData never calls saveNewData from here; its only
		// effect is the register or unregister call.
		if(data == null)
			data = new C2DMInfo();
		if(data.level >= 0)
			register();
		else
			unregister();

		return null;
	}

	@Override
	public int getUniqueKey() {
		return UserData.C2DMInfo;
	}

	@Override
	public String toString() {
		// Returns null when there is nothing to send. For example, level 2, id "abc" and old id
		// "xyz" give "&client_id=abc&type=REGISTER&level=2&old_id=xyz".
		String toReturn = null;
		if(this.data.registrationId != null || oldRegistrationId != null)
		{
			toReturn = "";
			if(data.level >= 0)
			{	
				if(data.registrationId != null)
				{	
					toReturn += CLIENT_ID_FLAG + this.data.registrationId.toString();	
					toReturn += TYPE_FLAG + "REGISTER" + C2DM_LEVEL_FLAG + this.data.level;
					if(oldRegistrationId != null)
						toReturn += CLIENT_OLD_ID_FLAG + oldRegistrationId;
				}
				else
					toReturn = null;
			}
			else
			{
				// With a negative level, only the old id is sent, tagged UNREGISTER.
				if(oldRegistrationId != null)
				{
					toReturn += CLIENT_ID_FLAG + oldRegistrationId.toString();
					toReturn += TYPE_FLAG + "UNREGISTER";
				}
				else
					toReturn = null;
			}
		}
		return toReturn;
	}

	/**
	 * The ids are cleared only after an unregistration (level -1) is confirmed; a confirmed
	 * registration keeps both.
	 */
	public void notifyServerHasSynced() {
		if(data.level == -1)
		{
			oldRegistrationId = null;
			data.registrationId = null;
			saveObject();
		}
	}

	@Override
	protected void wObject(ObjectOutputStream out) throws IOException {
		// The field order here must match the read order in rObject.
		out.writeInt(this.data.level);
		out.writeObject(this.data.registrationId);
		out.writeObject(oldRegistrationId);
		out.writeBoolean(isSynced);

	}

	@Override
	protected void rObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		data = new C2DMInfo();
		this.data.level = in.readInt();
		this.data.registrationId = (String)in.readObject(); 
		oldRegistrationId = (String)in.readObject();
		isSynced = in.readBoolean();
	}

	@Override
	public void saveNewData(C2DMInfo newData) {
		// With no current id there is nothing to remember as the old one.
		if(data == null || data.registrationId == null)
		{
			super.saveNewData(newData);
			return;
		}
		// If the id changes, or the new data is null or has no id, the current id is copied into
		// oldRegistrationId for toString to report.
		if(!(newData != null && 
			 newData.registrationId != null && 
			 newData.registrationId.equals(data.registrationId)))
			oldRegistrationId = new String(data.registrationId);
		super.saveNewData(newData);
	}

	@Override
	public C2DMInfo getData() {
		// Returns a copy, so callers can edit it and pass it back through saveNewData.
		return data.clone();
	}
	
	public void register(){
		// The flag is cleared before asking the C2DM service for an id; the intent carries a
		// broadcast PendingIntent under "app" and the sender address.
		this.setIsSynced(false);
	    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    // sets the app name in the intent
	    registrationIntent.putExtra("app", PendingIntent.getBroadcast(Prireto.getContext(), 0, new Intent(), 0));
	    registrationIntent.putExtra("sender", emailOfSender);
	    Prireto.getContext().startService(registrationIntent);
	}
	public void unregister(){
		this.setIsSynced(false);
		// Saving level -1 through saveNewData moves the current id into oldRegistrationId, which
		// toString then sends with type UNREGISTER.
		C2DMInfo newC2DMInfo = getData();
	    newC2DMInfo.level = -1;
	    newC2DMInfo.registrationId = null;
	    saveNewData(newC2DMInfo);
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	    unregIntent.putExtra("app", PendingIntent.getBroadcast(Prireto.getContext(), 0, new Intent(), 0));
	    Prireto.getContext().startService(unregIntent);
	}
	
	public void setIsSynced(Boolean isSynced){
		this.isSynced = isSynced;
		this.saveObject();
	}

	@Override
	public boolean isSynced() {
		return isSynced;
	}
	
	/**
	 * Requires an id longer than 5 characters: the current id when the level is non-negative,
	 * otherwise the old id.
	 */
	public boolean hasValidRegistrationID()
	{
		if(data == null)
			return false;
		else
			if(!(data.level < 0))
			{
				if(data.registrationId != null && data.registrationId.length() > 5)
					return true;
				return false;
			}else if (oldRegistrationId != null && oldRegistrationId.length() > 5)
			{
				return  true;
			}
			
		return false;
	}

	@Override
	public double invalidTime() {
		// The isSynced override ignores timestamps, so this value is not consulted by it.
		return 100 * YEAR;
	}
}
