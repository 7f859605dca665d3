/*
 * Tracks the device position for callers such as the check-out scan. getLocation registers this
 * listener with each enabled provider in a fixed order (GPS, then network) and folds in each
 * provider's last-known fix, and later updates arrive through onLocationChanged. Both paths go
 * through keepNewest, so the single stored location only moves to a fix with an equal or later
 * timestamp, whichever provider sent it. The accessors all read that one field and return 0, -1 or
 * an empty string while no fix has arrived.
 */
package no.talvoro.itrafo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Keeps the newest fix of the GPS and network providers.
 */
public class GPSTracker implements LocationListener {

	/**
	 * Updates are requested at most every 10 000 ms (10 s) and only after 10 m of movement; both
	 * values go straight to requestLocationUpdates.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 10;

	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context mContext;

	private boolean canGetLocation = false;

	private Location location;

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	/**
	 * Requests updates from the enabled providers and keeps the newest last-known fix. Before the
	 * context is attached, or without permission, canGetLocation stays false.
	 */
	public Location getLocation() {
		try {
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// Reset before the loop so that it ends true only if at least one provider was enabled
			// on this call. With every provider off, it reports false but the old fix is still
			// returned.
			canGetLocation = false;
			for (String provider : PROVIDERS) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					// getLastKnownLocation may give null for a provider that has never had a fix,
					// and keepNewest ignores a null.
					keepNewest(locationManager.getLastKnownLocation(provider));
					canGetLocation = true;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing permission, is logged and turns canGetLocation
			// false, but the fix kept so far is still returned below.
			Log.i("iTrafo", "GPSTracker: " + e);
			canGetLocation = false;
		}
		return location;
	}

	private void keepNewest(Location newLocation) {
		// On a tie the newer arrival wins. Example: with a stored time of 1000, a GPS fix at 1000
		// replaces it and a network fix at 900 does not.
		if (newLocation != null && (location == null || newLocation.getTime() >= location.getTime()))
			location = newLocation;
	}

	public Location getCurrentLocation() {
		return location;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	public float getAccuracy() {
		return location == null ? -1 : location.getAccuracy();
	}

	/**
	 * Seconds since the fix was taken.
	 */
	public long getAge() {
		// Integer division truncates, so a fix taken 179 999 ms ago gives 179. With no fix it
		// gives -1, which also passes a check such as age <= 180, so callers test the location for
		// null as well.
		return location == null ? -1 : (System.currentTimeMillis() - location.getTime()) / 1000;
	}

	public String getProvider() {
		return location == null ? "" : location.getProvider();
	}

	/**
	 * Shows a two-button dialog. The positive button opens the system location source settings,
	 * and the negative one only cancels the dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Posisjon");
		alertDialog.setMessage("Posisjon er ikke slått på. Vil du gå til innstillingene?");
		alertDialog.setPositiveButton("Innstillinger", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		keepNewest(newLocation);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
