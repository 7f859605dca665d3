/*
 * Static helpers shared across the app: haversine distance in metres, the SMS request string, and
 * reads and writes of the private preferences file named preferences, which holds keys such as
 * checked_in, lat and lng. isNetworkAvailable is the one instance method and needs an object to
 * call it.
 */
package no.talvoro.itrafo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TrafoUtils {

	private static final String PREFERENCES = "preferences";

	private static final double EARTH_RADIUS = 6371000;

	/**
	 * Great-circle distance in metres between two positions given in degrees.
	 */
	public static double gcDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// Haversine: a is the squared half-chord and atan2 turns it into the central angle.
		// Example: 63.4310 to 63.4319 at the same longitude is 0.0009°, about 0.0000157 rad, and
		// times 6 371 000 m that gives about 100 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The request sent by SMS. It starts with "?", by which onClick tells a trafo button's tag.
	 */
	public static String concatRequest(String inout, String station, double lat, double lng, double accuracy,
			long age, String provider, String userid, String type) {
		// Doubles are joined with Java's default formatting, so -1.0 prints as "-1.0" and 63.4310
		// as "63.431". Values are joined as they are, with no encoding.
		return "?io=" + inout + "&st=" + station + "&lat=" + lat + "&lng=" + lng + "&acc=" + accuracy
				+ "&age=" + age + "&prov=" + provider + "&uid=" + userid + "&type=" + type;
	}

	public static void writePreference(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously and returns only after the change is stored, so a read right
		// after this call sees the new value.
		editor.commit();
	}

	public static void writePreference(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static String readCheckedIn(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("checked_in", "");
	}

	/**
	 * Stores the request's position as "lat" and "lng", where CheckOutService reads it.
	 */
	public static void writeLatLng(Context context, String request) {
		// substring(1) drops the leading '?', and each lat= or lng= parameter is stored under its
		// first three characters with its value kept as a string. Example:
		// "?io=in&st=T1&lat=63.431&lng=10.396&..." stores lat "63.431" and lng "10.396". A request
		// without them writes nothing.
		for (String param : request.substring(1).split("&")) {
			if (param.startsWith("lat=") || param.startsWith("lng="))
				writePreference(context, param.substring(0, 3), param.substring(4));
		}
	}

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null active network, as when there is no connection at all, counts as unavailable.
		return info != null && info.isConnected();
	}

}
