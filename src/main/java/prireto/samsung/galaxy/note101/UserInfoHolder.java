/*
 * Base for user-info values kept in memory and in a per-key file, and refreshed when stale.
 * Construction runs fetchOlderValue and then syncData. syncData calls fetch only when isSynced is
 * false, and saveNewData stores the result, records the time, writes the file and notifies the
 * listener if the value changed. Java serialization goes through writeObject and readObject, which
 * hand subclass fields to wObject and rObject and append the fetchedOlderValue flag.
 */
package prireto.samsung.galaxy.note101;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public abstract class UserInfoHolder<T> implements Serializable{

	protected static final int SEC = 1000;
	protected static final int MIN = SEC*60;
	protected static final int HOUR = MIN*60;
	protected static final int DAY = HOUR*24;
	protected static final long WEEK = DAY * 7;
	/**
	 * YEAR uses 364 days and is a long, so 100 * YEAR does not overflow int.
	 */
	protected static final long YEAR = DAY * 364L;
	
	protected T data = null;
	protected double timeStampLastSynced = 0;
	private OnDataChangedListener onDataChangedListener = null;
	private boolean fetchedOlderValue = false;
	
	public abstract int getUniqueKey();
	public abstract double invalidTime();
	protected abstract T fetch();
	public abstract T getData();

	@Override
	public abstract String toString();
	

	public UserInfoHolder(){
		this(null);
	}
	
	public UserInfoHolder(OnDataChangedListener listener){
		setOnDataChangedListener(listener);
		// Deserialization does not run this constructor, so migration happens only for newly built
		// holders.
		if(!fetchedOlderValue)
			fetchOlderValue();
		
		syncData();
	}

	protected void fetchOlderValue(){
		fetchedOlderValue = true;
	}
	
	
	public void syncData(){
		if(!isSynced()){
			T newData = fetch();
			if(newData != null)
				saveNewData(newData);
		}
	}


	public boolean isSynced() {
		// Stale when never synced or older than invalidTime milliseconds; with WEEK, for example,
		// a value synced eight days ago is fetched again.
		if(timeStampLastSynced == 0 || (new Date().getTime() - timeStampLastSynced) > invalidTime())
			return false;
		return true;
	}
	
	public void saveNewData(T newData){
		T lastData = data;
		data = newData;
		timeStampLastSynced = new Date().getTime();
		saveObject();
		// The listener fires on the first value, when the value becomes null, or when equals
		// reports a difference.
		if(lastData == null || lastData != null && data == null || !lastData.equals(data)){
			if(onDataChangedListener != null)
				onDataChangedListener.onDataChange(this);
		}
	}

	public void setOnDataChangedListener(
			OnDataChangedListener onDataChangedListener) {
		this.onDataChangedListener = onDataChangedListener;
	}
	
	protected void saveObject()
	{
		FileOutputStream fos;
		try {
			// An IOException is swallowed, leaving the value only in memory.
			fos = new FileOutputStream(Prireto.getContext().getFilesDir() + "Localization" + getUniqueKey() + ".dat");
			ObjectOutputStream out;
			out = new ObjectOutputStream(fos);
			out.writeObject(this);
            out.flush();
			out.close();
		} catch (IOException e) { }
		
	}
	
	
	/**
	 * Any exception is swallowed; rObject must read fields in the order wObject writes them,
	 * followed by the flag.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		try {
			wObject(out);
			out.writeBoolean(fetchedOlderValue);
		} catch (Exception e) { }
	}

	protected abstract void wObject(java.io.ObjectOutputStream out) throws IOException;
	
	
	
	
	private void readObject(java.io.ObjectInputStream in) throws IOException , ClassNotFoundException{
		try {
			rObject(in);
			fetchedOlderValue = in.readBoolean();
		} catch (Exception e) { }
	}

	protected abstract void rObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException  ;
	

	
	
	public interface OnDataChangedListener {
		public void onDataChange(UserInfoHolder<?> userInfo);
	}
	
	
	
}
