/*
 * Tracks one user's app usage: install time, last open time and visit count, held in a StatsInfo
 * that the UserInfoHolder superclass keeps as data. fetchOlderValue seeds these values from a
 * stored open counter and an analytics custom variable. fetch builds each new snapshot from a copy
 * of the current data, and counts a visit only when no user action was recorded within
 * invalidTime. updateLastActionTime marks activity, and wObject and rObject persist the data
 * together with the last action time in a fixed field order.
 */
package prireto.samsung.galaxy.note101;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UserStatsInfo extends UserInfoHolder<UserStatsInfo.StatsInfo> {
	private static final String APP_VISITS_COUNT = "&visit_count=";
	private static final String APP_LAST_OPEN = "&last_run=";
	private static final String APP_INSTALL_TIME = "&first_run=";

	private static final long serialVersionUID = 1L;

	/**
	 * Plain value holder whose install and last-open times are set by fetch in Unix seconds; clone
	 * copies all four fields so a snapshot can be changed without touching the held data.
	 */
	public class StatsInfo implements Cloneable {
		public long mInstallTime;
		public long mLastOpen;
		public long mVisitCount;
		public long mPreviousVersionsVisitCount;
		
		public StatsInfo() {
			mInstallTime = 0;
			mLastOpen = 0;
			mVisitCount = 0;
			mPreviousVersionsVisitCount = 0;
		}
		
		@Override
		protected StatsInfo clone() {
			StatsInfo ti = new StatsInfo();
			ti.mInstallTime = this.mInstallTime;
			ti.mLastOpen = this.mLastOpen;
			ti.mVisitCount = this.mVisitCount;
			ti.mPreviousVersionsVisitCount = this.mPreviousVersionsVisitCount;
			return ti;
		}
		
		public boolean equals(Object o) {
			StatsInfo other = (StatsInfo) o;			
			return this.mInstallTime == other.mInstallTime && this.mLastOpen == other.mLastOpen && this.mVisitCount == other.mVisitCount && this.mPreviousVersionsVisitCount == other.mPreviousVersionsVisitCount;
		}
	}
	
	/**
	 * Wall-clock milliseconds of the last updateLastActionTime call; it is 0 until then, so the
	 * gap that fetch measures starts as the full current epoch time.
	 */
	private long lastUserActionTime;
	
	public UserStatsInfo(OnDataChangedListener listener) {
		super(listener);
		lastUserActionTime = 0;
	}
	
	public UserStatsInfo() {
		this(null);
	}
	
	protected void fetchOlderValue() {
		if (data == null) {
			data = new StatsInfo();
		} 
		
		try {
			Settings settings = new Settings("AppOpenCounter");
			String value = settings.ReadSettings(Prireto.getContext());
			// Any failure here, such as a missing setting or a non-numeric value, is swallowed and
			// leaves the visit count as it was.
			data.mVisitCount = Long.decode(value);
		} catch (java.lang.Exception e) {
		}
		
		// Load installation timestamp from last open version
		String installFromAnlytics = SafeGoogleAnalyticsTracker.getInstance().getVisitorCustomVar(2);
		if (installFromAnlytics != null) {
			try {
				data.mInstallTime = Long.decode(installFromAnlytics);
			} catch (NumberFormatException nfe) {
				//If we here that means that for some reason, returned value is not a number.
			}
		}
		
		
		saveObject();
		
		super.fetchOlderValue();
	}
	
	@Override
	protected StatsInfo fetch() {
		long now = System.currentTimeMillis();
		long currentUnixTime = now / 1000;

		// Changes go to a clone while the checks below read the held data; the result is returned,
		// not stored in this method.
		StatsInfo si = getData();
		
		// Update previous versions counter.
		if (data.mPreviousVersionsVisitCount > 0) {
			si.mVisitCount += data.mPreviousVersionsVisitCount;
			si.mPreviousVersionsVisitCount = 0;
		}
		
		if (data.mInstallTime == 0) {
			//  First load of this device
			si.mInstallTime = currentUnixTime;
		}
		
		si.mLastOpen = currentUnixTime;

		// Example: if invalidTime() is 1,800,000 and the last action was 1,000,000 ms ago, no
		// visit is added; if it was 2,000,000 ms ago, the count grows by one.
		if (now - lastUserActionTime > invalidTime()) {
			// No user action within the invalid time, count a new visit.
			si.mVisitCount++;
		}
		
		return si;
	}
	
	/**
	 * Recording activity and persisting it keeps fetch from counting a new visit until invalidTime
	 * passes without another call.
	 */
	public void updateLastActionTime() {
		lastUserActionTime = System.currentTimeMillis();
		saveObject();
	}

	@Override
	public int getUniqueKey() {
		return UserData.StatsInfo;
	}

	/**
	 * Omits the previous-versions count and the last action time; for example install 100, last
	 * open 200 and 3 visits give &first_run=100&last_run=200&visit_count=3.
	 */
	@Override
	public String toString() {
		// Create a string containing all three values
		return APP_INSTALL_TIME + data.mInstallTime
				+ APP_LAST_OPEN + data.mLastOpen
				+ APP_VISITS_COUNT + data.mVisitCount;
	}
	
	@Override
	protected void wObject(ObjectOutputStream out) throws IOException {
		// rObject reads in exactly this order and with these types, so any change here must be
		// mirrored there or stored data will be misread.
		out.writeDouble(timeStampLastSynced);
		out.writeLong(data.mInstallTime);
		out.writeLong(data.mLastOpen);
		out.writeLong(data.mVisitCount);
		out.writeLong(data.mPreviousVersionsVisitCount);
		out.writeLong(lastUserActionTime);
	}

	@Override
	protected void rObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		data = new StatsInfo();
		timeStampLastSynced = in.readDouble();
		data.mInstallTime = in.readLong();
		data.mLastOpen = in.readLong();
		data.mVisitCount = in.readLong();
		data.mPreviousVersionsVisitCount = in.readLong();
		lastUserActionTime = in.readLong();
	}

	/**
	 * Returns a copy, so callers can edit the result without altering the held data.
	 */
	public StatsInfo getData() {
		return data.clone();
	}

	@Override
	public double invalidTime() {
		return 30 * MIN;
	}

	
}
