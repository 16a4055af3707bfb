/*
 * Singleton that loads or creates each user-info holder by key, queues their query fragments when
 * they change, and sends them to the server with backoff. Holders are read from per-key files.
 * When a holder reports a change, onDataChangedListener stores its toString in serverQueue, writes
 * the queue to its file, resets the delay and rearms the alarm. syncWithServer sends the full
 * state as one URL on a background thread, and an "OK" reply leads to serverHasSynced, which
 * clears the queue. syncWithServer and isSynced reload the queue from its file before using it.
 */
package prireto.samsung.galaxy.note101;

import android.util.SparseArray;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class UserData {
	/**
	 * These keys are also the file-name suffixes and the queue keys; each holder's getUniqueKey
	 * returns one of them.
	 */
	public static final int LocaleInfo = 0;
	public static final int AppsPreferencesInfo = 1;
	public static final int C2DMInfo = 2;
	public static final int AppVersionInfo = 3;
	public static final int StatsInfo = 4;
	public static final int DeviceInfo = 5;
	
	
	private static UserData instance = null;
	private UpdateServerAlarm updateAlarm;
	private SerializableSparseArray<String> serverQueue = null;
	private ArrayList<OnDataUpdated> listenersActivities;
	/**
	 * Current backoff in milliseconds; reset to serverDelay on every data change.
	 */
	private int serverCurrentDelay;

	private static final String BASE_PRIRETO_C2DM = "http://api.example:8086/client.php?api=YOUR_API_KEY";
	/**
	 * Backoff starts at 2 s and each retry multiplies it by 5: 10 s, 50 s, 250 s, and so on.
	 * Sending stops, and the delay stops growing, once it reaches a DAY.
	 */
	private static final int serverDelay = 2 * 1000;
	private static final int serverDelayMultiplier = 5;
	
	private UserData(){
		serverCurrentDelay = serverDelay;
		
	}
	
	/**
	 * Created lazily; initialize and loadServerQueue must run before the alarm, listener list or
	 * queue is used.
	 */
	public static UserData getInstance(){
		if(instance == null)
		{
			instance = new UserData();
			
			instance.initialize();	
			instance.loadServerQueue();
		}
		
		
		return instance;
	}
	
	private void initialize(){
		updateAlarm = new UpdateServerAlarm();
		listenersActivities = new ArrayList<UserData.OnDataUpdated>();
	}

	
	@SuppressWarnings("unchecked")
	public <T extends UserInfoHolder<?>> T getUserData(int key, boolean updateData){

		// A stored holder is reused with the listener reattached, while a new holder syncs in its
		// own constructor; an unknown key returns null.
		UserInfoHolder<?> toReturn = loadObject(key);
		if(toReturn == null)
		{
			switch (key) {
			case UserData.LocaleInfo:
				toReturn = new UserLocaleInfo(onDataChangedListener);
				break;
			case UserData.AppsPreferencesInfo:
				toReturn = new UserAppsPreferencesInfo(onDataChangedListener);
				break;
			case UserData.C2DMInfo:
				toReturn = new UserC2DMInfo(onDataChangedListener);
				break;
			case UserData.AppVersionInfo:
				toReturn = new UserAppVersionInfo(onDataChangedListener);
				break;
			case UserData.StatsInfo:
				toReturn = new UserStatsInfo(onDataChangedListener);
				break;
			case UserData.DeviceInfo:
				toReturn = new UserDeviceInfo(onDataChangedListener);
				break;
			default:
				break;
			}
		}
		else
		{
			toReturn.setOnDataChangedListener(onDataChangedListener);
			// Passing false skips the refresh unless the stored holder has no data.
			if(updateData || toReturn.data == null)
				toReturn.syncData();
		}
		
		return (T) toReturn;
	}
	
	public <T extends UserInfoHolder<?>> T getUserData(int key){
		return this.getUserData(key, true);
	}
	
	
	private UserInfoHolder<?> loadObject(int uniqueKey) {
		UserInfoHolder<?> holder = null;
		FileInputStream fis = null;
		try {
			// Same file name that UserInfoHolder.saveObject writes for this key.
			fis = new FileInputStream(Prireto.getContext().getFilesDir() + "Localization" + uniqueKey + ".dat");
			ObjectInputStream in;
			in = new ObjectInputStream(fis);
			holder = (UserInfoHolder<?>) in.readObject();
			in.close();
		} catch (Exception e) {
			try { fis.close(); } catch (Exception e2) { }
		}
		return holder;
	}
	
	
	private Boolean userHaveUniqeID(){
		UserC2DMInfo userC2DMInfo= getUserData(C2DMInfo);
		return userC2DMInfo.hasValidRegistrationID();
	}
	
	
	/**
	 * Unsynced C2DM state only backs off. Otherwise it sends when an id exists, the queue is
	 * non-empty and the delay is below a DAY, and schedules a retry anyway, which serverHasSynced
	 * cancels on success.
	 */
	private void syncWithServer(){
		synchronized (instance) {
			loadServerQueue();
			UserC2DMInfo userC2DMInfo= getUserData(C2DMInfo);
			if(!userC2DMInfo.isSynced())
				retry();
			else if(userHaveUniqeID() && serverQueue.size() > 0 && instance.serverCurrentDelay < UserInfoHolder.DAY)
			{
				new Thread(new Runnable() {
					public void run() {
						serverCom scom = new serverCom();
						String url = BASE_PRIRETO_C2DM + getServerQueue();
			            try {
			            	// Any reply other than OK, or an IOException, leaves the queue for the
			            	// next alarm.
			            	if(scom.getAns(url, "", "").equalsIgnoreCase("OK"))
			            		instance.serverHasSynced();
						} catch (IOException e) {}
					}
				}).start();
				
				retry();
			}
		}
	}


	/**
	 * Starting from 2000 ms, after seven steps the delay is 156,250,000 ms, above DAY, so it stops
	 * growing and the alarm keeps that interval.
	 */
	private void retry(){
		if(instance.serverCurrentDelay < UserInfoHolder.DAY)
			instance.serverCurrentDelay *= serverDelayMultiplier;
		instance.updateAlarm.setUpdateAlarm(instance.serverCurrentDelay);
	}


	/**
	 * Clears and saves the queue, cancels the alarm, and lets the C2DM holder drop its ids after
	 * an unregistration.
	 */
	public void serverHasSynced(){
		synchronized (instance) {
			serverQueue.clear();
			saveServerQueue();
			updateAlarm.CancelUpdateAlarm();
			((UserC2DMInfo)getUserData(C2DMInfo)).notifyServerHasSynced();
		}
	}
	
	
	
	/**
	 * getUserData already syncs each holder; fetch then runs again, which for C2DM sends the
	 * register or unregister intent once more.
	 */
	public void fetchAllData(){
		getUserData(LocaleInfo).fetch();
		getUserData(AppsPreferencesInfo).fetch();
		getUserData(C2DMInfo).fetch();
		getUserData(AppVersionInfo).fetch();
		getUserData(StatsInfo).fetch();
		getUserData(DeviceInfo).fetch();

	}
	

	/**
	 * A key counts as unsynced while its fragment still waits in the queue.
	 */
	public boolean isSynced(int key){
		loadServerQueue();
		int length = serverQueue.size();
		for (int i = 0; i < length; i++) {
			if(serverQueue.keyAt(i) == key)
				return false;
		}
		return true;
	}
	
	/**
	 * Does not save, so the file keeps the key until the next saveServerQueue.
	 */
	public void removeServerQueue(int key){
		int index = serverQueue.indexOfKey(key);
		if(index > -1)
			serverQueue.removeAt(index);
	}
	
	/**
	 * Built from the live holders, not from the queued strings, so every fragment is sent each
	 * time; StatsInfo is read without a refresh.
	 */
	public String getServerQueue(){
		String toServerData = "";
		toServerData += getUserData(DeviceInfo).toString();
		toServerData += getUserData(C2DMInfo).toString();
		toServerData += getUserData(LocaleInfo).toString();
		toServerData += getUserData(AppsPreferencesInfo).toString();
		toServerData += getUserData(AppVersionInfo).toString();
		toServerData += getUserData(StatsInfo, false).toString();
		return toServerData;
	}
	
	private UserInfoHolder.OnDataChangedListener onDataChangedListener = new UserInfoHolder.OnDataChangedListener() {
		
		@Override
		public void onDataChange(UserInfoHolder<?> userInfo) {
			// put replaces an earlier fragment for the same key, so only the latest value per key
			// is queued.
			serverQueue.put(userInfo.getUniqueKey(), userInfo.toString());
			saveServerQueue();
			
			instance.serverCurrentDelay = serverDelay;
	    	updateAlarm.setUpdateAlarm(serverCurrentDelay);
	        
			// Exceptions from a listener are swallowed so the remaining listeners still run.
			for (UserData.OnDataUpdated onDataUpdated : listenersActivities) {
				if(onDataUpdated != null)
					try {
						onDataUpdated.dataUpdated(userInfo.getUniqueKey());
					} catch (Exception e) {}
			}
		}
	};
	
	

	

	public void addDataListener(OnDataUpdated onDataUpdated){
		if(onDataUpdated != null && !listenersActivities.contains(onDataUpdated))
			listenersActivities.add(onDataUpdated);
	}
	
	public void removeDataListener(OnDataUpdated onDataUpdated){
		if(onDataUpdated != null && listenersActivities.contains(onDataUpdated))
			listenersActivities.remove(onDataUpdated);
	}
	
	/**
	 * -1 keeps the current backoff.
	 */
	public void syncNow(int delay){
		if(delay != -1)
			instance.serverCurrentDelay = delay;
		instance.syncWithServer();
	}
	
	public interface OnDataUpdated{
		public void dataUpdated(int key);
	}
	
	/**
	 * A missing or unreadable file yields an empty queue.
	 */
	private synchronized void loadServerQueue(){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(Prireto.getContext().getFilesDir() + "ServerQueue.dat");
			ObjectInputStream in;
			in = new ObjectInputStream(fis);
			serverQueue = (SerializableSparseArray<String>) in.readObject();
			in.close();
		} catch (Exception e) {
			try { fis.close(); } catch (Exception e2) { }
			serverQueue = new SerializableSparseArray<String>();
		}
	}
	
	private synchronized void saveServerQueue(){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(Prireto.getContext().getFilesDir() + "ServerQueue.dat");
			ObjectOutputStream out;
			out = new ObjectOutputStream(fos);
			out.writeObject(serverQueue);
		    out.flush();
			out.close();
		} catch (IOException e) {
			try { fos.close(); } catch (Exception e2) { }
		}
	}
	
	/**
	 * SparseArray is not Serializable, so writeObject and readObject store the size followed by
	 * key/value pairs.
	 */
	private class SerializableSparseArray<E> extends SparseArray<E> implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
			stream.writeInt(this.size());
		    for (int i = 0; i < this.size(); i++) {
		    	stream.writeInt(this.keyAt(i));
		    	stream.writeObject(this.valueAt(i));
		    }
		}

		private void readObject(java.io.ObjectInputStream stream) throws IOException , ClassNotFoundException{
			int size = stream.readInt();
			for(int i = 0 ; i < size ; i++)
				this.put(stream.readInt(), (E)stream.readObject());
		}
	}
}
