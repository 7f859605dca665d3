package no.talvoro.itrafo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Checks the worker out by itself once a fresh fix lies beyond the scan radius from the check-in
 * position. It stops itself when the stored check-in is cleared.
 */
public class CheckOutService extends Service {

	// The fused location interval.
	private static final long INTERVAL = 1000 * 60;

	// The scan loop's limits: a fix older than 180 s is not used, and trafos within 500 m are near.
	private static final long MAX_AGE = 180;

	private static final double RADIUS = 500;

	private Handler handler = new Handler();

	private GPSTracker gps;

	private Runnable check = new Runnable() {
		@Override
		public void run() {
			String station = TrafoUtils.readCheckedIn(CheckOutService.this);
			if (station.equals("")) {
				stopSelf();
				return;
			}
			Location location = gps.getLocation();
			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
			if (location != null && gps.getAge() <= MAX_AGE) {
				double lat = Double.parseDouble(settings.getString("lat", "0"));
				double lng = Double.parseDouble(settings.getString("lng", "0"));
				if (TrafoUtils.gcDistance(lat, lng, location.getLatitude(), location.getLongitude()) > RADIUS) {
					String request = TrafoUtils.concatRequest("out", station, -1.0, -1.0, -1.0, -1, "",
							settings.getString("user_id", ""), "auto");
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					Log.i("iTrafo", "Auto check-out: " + station);
					SmsManager.getDefault().sendTextMessage(settings.getString("sms_no", ""), null,
							request + "&ssn=" + tm.getSimSerialNumber(), null, null);
					TrafoUtils.writePreference(CheckOutService.this, "checked_in", "");
					stopSelf();
					return;
				}
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		gps = new GPSTracker(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(check);
		handler.postDelayed(check, INTERVAL);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
