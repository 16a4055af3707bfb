// Replacement for the ip2c library's country record: the two-letter code of a range.
package net.firefang.ip2c;

public class Country {
	private final String code;

	Country(String code) {
		this.code = code;
	}

	public String get2cStr() {
		return code;
	}
}
