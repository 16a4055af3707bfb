/*
 * Holds the user's two-letter country code, refreshed weekly. fetch prefers the SIM's country ISO
 * and falls back to a public-IP lookup in the bundled IP-to-country database, which is copied to
 * the cache directory. The public IP is requested from two services at most once a week, tracked
 * by the stored lastIpRequest. The code is sent as the "&locale=" fragment and tested by
 * isInLocale.
 */
package prireto.samsung.galaxy.note101;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

import net.firefang.ip2c.Country;
import net.firefang.ip2c.IP2Country;

public class UserLocaleInfo extends UserInfoHolder<String> {

	private static final String LOCALE_FLAG = "&locale=";
	private static final long serialVersionUID = 1L;
	private long lastIpRequest;

	public UserLocaleInfo(OnDataChangedListener listener) {
		super(listener);
	}
	
	public UserLocaleInfo() {
		this(null);
	}
	
	@Override
	protected void fetchOlderValue() {
		// The first construction takes the value from the "UserLocale" setting; the timestamp
		// stays 0, so the constructor's syncData still fetches.
		data = new Settings("UserLocale").ReadSettings(Prireto.getContext());
		saveObject();
		super.fetchOlderValue();
	}

	@Override
	public double invalidTime() {
		return WEEK;
	}

	@Override
	protected String fetch() {
		try {
			TelephonyManager tm = (TelephonyManager) Prireto.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountryIso = tm.getSimCountryIso();
			
			// An empty ISO string means the SIM gives no country, so the IP lookup is tried.
			if(simCountryIso.length() > 0)
				return simCountryIso;
			
			String ip = getPublicIpAddress();
			// Null when this week's IP lookup already ran or failed; syncData then keeps the old
			// value.
			if(ip == null)
				return null;
			String filePath = createCacheFile(Prireto.getContext(), R.raw.ip_to_country, "ipdatabase");

			if (filePath != null) {
				IP2Country ip2c = new IP2Country(filePath, 0);

				Country c = ip2c.getCountry(ip);

				if (c != null)
				{
					// A "zz" result is stored as an empty string, which isInLocale never matches.
					if(c.get2cStr().equalsIgnoreCase("zz"))
						return "";
					return c.get2cStr().toLowerCase(Locale.US);
				}
			}

		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public int getUniqueKey() {
		return UserData.LocaleInfo;
	}

	@Override
	public String toString() {
		// Null data gives just the flag.
		return data == null ? LOCALE_FLAG : LOCALE_FLAG + data;
	}

	public boolean isInLocale(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			// Empty entries are skipped, and null data never matches because
			// equalsIgnoreCase(null) is false.
			if (!strings[i].equals("") && strings[i].equalsIgnoreCase(data))
				return true;
		}
		return false;
	}

	@Override
	protected void wObject(ObjectOutputStream out) throws IOException {
		out.writeDouble(timeStampLastSynced);
		out.writeObject(data);
		out.writeLong(lastIpRequest);
	}

	@Override
	protected void rObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		timeStampLastSynced = in.readDouble();
		data = (String) in.readObject();
		lastIpRequest = in.readLong();
	}

	private String createCacheFile(Context context, int resource, String name) {
		// The copy is made only when the file is newly created; an existing file is reused, and a
		// failed copy deletes it so the next call retries.
		File file = new File(context.getCacheDir(), name);
		try {
			if (file.createNewFile()) {
				InputStream is = context.getResources().openRawResource(
						resource);
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[512 * 1024];
				int read;
				while ((read = is.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, read);
				}
				fos.close();
				is.close();
			}
			return file.getPath();
		} catch (Exception e) {
			file.delete();
		}
		return null;
	}

	public String getPublicIpAddress() {
		String ip = null;
		
		long timeNow = new Date().getTime();
			
		// lastIpRequest is set before the requests, so a failed lookup also waits a week; starting
		// from 0, the first call always tries.
		if((timeNow - lastIpRequest) > WEEK)
		{
			lastIpRequest = timeNow;
			
			ip = getIPFromURL("http://api.externalip.net/ip/");
			
			if(ip == null)
				ip = getIPFromURL("http://automation.whatismyip.com/n09230945.asp");

			if(ip != null)
				return ip;
		
		}

			return null;
	}

	/**
	 * Reads only the first line of the response with a one-second read timeout, returning null on
	 * any failure.
	 */
	private String getIPFromURL(String urlAddress) {
		String ip = null;
		try {
			URL whatismyip = new URL(urlAddress);
			URLConnection urlconnection = whatismyip.openConnection();
			urlconnection.addRequestProperty("Protocol", "Http/1.1");
			urlconnection.addRequestProperty("Connection", "keep-alive");
			urlconnection.addRequestProperty("Keep-Alive", "1000");
			urlconnection.addRequestProperty("User-Agent", "Web-Agent");
			urlconnection.setReadTimeout(1000);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlconnection.getInputStream()));
			ip = in.readLine();
			in.close();
		} catch (Exception e) {
      	}
		return ip;
	}

	@Override
	public String getData() {
		// Returns a copy of the stored string, or null when there is none.
		return data == null ? null : new String(data);
	}
}
