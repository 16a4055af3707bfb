/*
 * Holds the installed app's version name as a UserInfoHolder entry under UserData.AppVersionInfo.
 * fetch reads the name from the package manager, and toString formats it as a query parameter.
 * wObject and rObject serialize the sync timestamp followed by the string, in that order.
 */
package prireto.samsung.galaxy.note101;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UserAppVersionInfo extends UserInfoHolder<String> {

	private final static String APP_VERSION_FLAG = "&app_ver=";
	private static final long serialVersionUID = 1;
	
	
	public UserAppVersionInfo(){
		this(null);
	}
	public UserAppVersionInfo(OnDataChangedListener listener) {
		super(listener);
	}
	
	@Override
	protected String fetch() {
		
		// Falls back to "0" if the package lookup throws NameNotFoundException.
		String versionName = "0";
		try {
			versionName = Prireto.getContext().getPackageManager().getPackageInfo(Prireto.getContext().getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) {
		}
		return versionName; 
	}
	
	@Override
	public int getUniqueKey() {

		return UserData.AppVersionInfo;
	}

	@Override
	public String toString() {

		// For example, version 1.2 yields "&app_ver=1.2".
		return APP_VERSION_FLAG + data;
	}


	@Override
	protected void wObject(ObjectOutputStream objOut) throws IOException {

		objOut.writeDouble(timeStampLastSynced);
		objOut.writeObject(data);		
	}

	@Override
	protected void rObject(ObjectInputStream objIn) throws IOException,
			ClassNotFoundException {

		// Reads the fields in the same order that wObject writes them.
		timeStampLastSynced = objIn.readDouble();
		data = (String) objIn.readObject();
		
	}


	@Override
	public double invalidTime() {
		return 0;
	}

		
	@Override
	public String getData()
	{
		return new String(data);  
	}
}
