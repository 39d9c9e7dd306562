// Plain stand-in for the Baidu location SDK in this project: a fix, made by LocationClient from the place it is
// given (province, city, latitude, longitude).
package com.baidu.location;

public class BDLocation {
	/**
	 * Fewer than four fields make these getters throw; the SDK's never do.
	 */
	private final String[] place;

	BDLocation(String[] place) {
		this.place = place;
	}

	public String getProvince() {
		return place[0];
	}

	public String getCity() {
		return place[1];
	}

	public double getLatitude() {
		return Double.parseDouble(place[2]);
	}

	public double getLongitude() {
		return Double.parseDouble(place[3]);
	}
}
