// Stand-in for Google Play services' LocationRequest, which no registry here serves: the interval
// that LocationClient asks of Android's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

	private long interval = 60 * 60 * 1000;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

}
