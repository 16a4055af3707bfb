// Replacement for the ip2c library: reads the app's res/raw/ip_to_country file, one range a line
// ("first-ip last-ip CC", dotted quads, '#' starts a comment), and answers the country of the range
// that holds an address, or null when none does.
package net.firefang.ip2c;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class IP2Country {
	private final String path;

	public IP2Country(String path, int cacheMode) throws IOException {
		this.path = path;
	}

	public Country getCountry(String ip) throws IOException {
		long address = toLong(ip.trim());
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] range = line.trim().split("\\s+");
				if (range.length < 3 || range[0].startsWith("#"))
					continue;
				if (toLong(range[0]) <= address && address <= toLong(range[1]))
					return new Country(range[2]);
			}
		} finally {
			reader.close();
		}
		return null;
	}

	private static long toLong(String ip) throws IOException {
		String[] parts = ip.split("\\.");
		if (parts.length != 4)
			throw new IOException("Not an IPv4 address: " + ip);
		long value = 0;
		for (String part : parts)
			value = value * 256 + Integer.parseInt(part);
		return value;
	}
}
