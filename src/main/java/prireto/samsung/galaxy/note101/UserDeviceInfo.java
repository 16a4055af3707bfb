/*
 * Holder whose value is a fixed id string sent as the "&gen_nid=" fragment; with a hundred-year
 * invalidTime it is fetched once and later read back from its file.
 */
package prireto.samsung.galaxy.note101;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UserDeviceInfo extends UserInfoHolder<String>{

	private static final String DEVICE_FLAG = "&gen_nid=";

	private static final long serialVersionUID = 1L;
	
	public UserDeviceInfo() {
		this(null);
	}
	
	public UserDeviceInfo(OnDataChangedListener listener) {
		super(listener);
	}

	@Override
	public double invalidTime() {
		return 100 * YEAR;
	}

	@Override
	protected String fetch() {
		return "230244";
	}

	@Override
	public int getUniqueKey() {
		return UserData.DeviceInfo;
	}

	@Override
	public String toString() {
		return DEVICE_FLAG + data;
	}

	@Override
	protected void wObject(ObjectOutputStream out) throws IOException {
		// The timestamp is stored so isSynced still reports fresh after a reload.
		out.writeObject(data);
		out.writeDouble(timeStampLastSynced);
	}

	@Override
	protected void rObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		data = (String)in.readObject();
		timeStampLastSynced = in.readDouble();
		
	}

	@Override
	public String getData() {
		return new String(data);
	}
}
