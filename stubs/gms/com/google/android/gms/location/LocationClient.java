// Stand-in for Google Play services' LocationClient, which no registry here serves. It hands on to
// the fused provider of Android's LocationManager, and reports a failed connection when the app has
// no location permission.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private static final int NO_PERMISSION = 1;

	private final Context context;

	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

	private LocationManager locationManager;

	private android.location.LocationListener updates;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/**
	 * This stub calls onConnected or onConnectionFailed before connect returns, unlike Play
	 * services, whose connect returns at once and reports the outcome through the callbacks later.
	 */
	public void connect() {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			failedListener.onConnectionFailed(new ConnectionResult(NO_PERMISSION));
			return;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		callbacks.onConnected(null);
	}

	public void disconnect() {
		if (updates != null)
			locationManager.removeUpdates(updates);
		updates = null;
		locationManager = null;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		updates = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.getInterval(), 0, updates);
	}

}
