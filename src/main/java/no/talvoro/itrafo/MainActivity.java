/*
 * Main screen of an app that checks a user in and out of nearby stations (trafos) by SMS. On first
 * run, when the local database has no station names, it asks for a login and downloads a JSON
 * config over HTTPS with basic auth into the database and preferences (GetTrafoDataHttp). A
 * self-rescheduling scanLoop on the shared handler reads a location (fused updates once one has
 * arrived, else GPSTracker), shows stations within 500 m as buttons and adds a searchable list of
 * all names. Picking a station opens a companion-count picker, and confirming sends a check-in
 * SMS. The station name is kept in checked_in and in the "checked_in" preference; while it is set,
 * checkoutable polls that preference and hands back to scanLoop once it is cleared.
 */
package no.talvoro.itrafo;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.Time;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements LoginDialog.LoginDialogListener, View.OnClickListener,
	AdapterView.OnItemClickListener, GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	public static final String EXTRA_MESSAGE = "no.talvoro.itrafo.BUTTON_CAPTION";

	public static final String REFRESH_SMS_DATA_INTENT = "no.talvoro.itrafo.REFRESH_SMS_DATA_INTENT";

    /**
     * Passed as urls[0] to GetTrafoDataHttp; loadTrafoDb parses the response as JSON only because
     * this URL contains ".json".
     */
    private static final String CONFIG_URL = "https://config-server.example/data/config.json";

    /**
     * Credentials are scoped to this host on port 443, so the client answers a Basic challenge
     * only from that host and port.
     */
    private static final String HOST_NAME = "config-server.example";
	
    /**
     * Preference key for the station count given by the config; scanLoop builds the dropdown only
     * when it equals the number of loaded names.
     */
    private static final String TRAFO_COUNT = "trafo_count";

    /**
     * Charset for decoding the HTTP response, the same one set for encoding the credentials.
     */
    private static final String ENCODING = "ISO-8859-1";
	
	/**
	 * Action word for a check-in request; check-out requests use "out" instead.
	 */
	private static final String CHECK_IN = "in";
	
	private static final String STATUS_INNSJEKKET = "Innsjekket";

	/**
	 * The check-out button is found by this id, so setCheckout never adds a second one.
	 */
	private static final int BUTTON_CHECKOUT_ID = 1000;

    private static final int BUTTON_CANCEL_CHECKIN_ID = 997;

    private static final int BUTTON_DO_CHECKIN_ID = 998;

    /**
     * clearLedsagerView removes every id from 995 to 998 as a range, so the picker, its label, the
     * cancel button and the confirm button must keep these consecutive ids.
     */
    private static final int NUMBERPICKER_LEDSAGERE_ID = 995;
    
    private static final int VIEW_LEDSAGER_TEXT_ID = 996;

    private static final int VIEW_SELECTTRAFO_ID = 999;

    /**
     * Passed to concatRequest to mark a request made from a nearby-station button, as opposed to
     * TYPE_LIST for the dropdown.
     */
    private static final String TYPE_BUTT = "butt";

    private static final String TYPE_LIST = "list";

	/**
	 * Fallback location source, used until the fused client has delivered its first update.
	 */
	private GPSTracker gps = new GPSTracker(this);

	/**
	 * View ids of the station buttons now in the layout, which are the station database ids;
	 * emptied each time the buttons are removed.
	 */
	private List<Integer> trafoViewIds = new ArrayList<Integer>();
	
	/**
	 * Name of the station the user is checked in to; empty means not checked in. Mirrors the
	 * "checked_in" preference.
	 */
	private String checked_in = "";

	/**
	 * Direction of the last sendSMS call, "in" or "out", read later by its sent-result receiver.
	 */
	private String in_out;

	/**
	 * True while an SMS has been handed to SmsManager and its sent result has not arrived.
	 */
	private boolean transmission_pending = false;

	/**
	 * True while the companion picker is shown; scanLoop defers to checkoutable so it does not
	 * redraw station buttons under the picker.
	 */
	private boolean dialog_progress = false;

    /**
     * Set by the first onLocationChanged, cleared on disconnect or connection failure.
     */
    private boolean isFusedLocationConnected = false;
    
    /**
     * Static list of station names backing the dropdown; set from the database in onCreate and
     * replaced by loadTrafoDb after a download.
     */
    private static String trafonames[];

    private Location mCurrentLocation;

    private LocationRequest locationrequest;

    private LocationClient locationclient;

    private int trafocount = 0;
	
	/**
	 * Static handler that writes the body of an incoming SMS, delivered by SmsListener as the
	 * "SMS" bundle string, into statusLabel.
	 */
	static Handler smsUpdater = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		String smsstr = bundle.getString("SMS");
	      statusLabel.setText("SMS: "+smsstr);
	    }

	};

    private String userid;

	/**
	 * Static so smsUpdater can reach it; reassigned in onResume and on each scan to the current
	 * screen's label.
	 */
	static TextView statusLabel;

	public SmsListener smsListener;
	
	/**
	 * Single main-thread handler that runs both scanLoop and checkoutable, so they never run at
	 * the same time.
	 */
	private Handler handler = new Handler();

	/**
	 * Polls every 10 s while checked in or while a send is pending, and returns control to
	 * scanLoop once the preference shows the user checked out.
	 */
	private Runnable checkoutable = new Runnable() {
		
		@Override
		public void run() {

			// Only one copy of this loop is kept queued.
			handler.removeCallbacks(this);
			// While a send is pending the preference may not show its outcome yet, so it is not
			// read and the poll simply repeats.
			if (!transmission_pending) {
				SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
				checked_in = settings.getString("checked_in", "");
				if (checked_in.equals("")) {
					setCheckout();
					// setCheckout has just posted scanLoop at 3 s; this second post at 10 s is
					// dropped when the first run calls removeCallbacks, so only one scan chain
					// remains.
					handler.postDelayed(scanLoop, 10000);
					return;
				}
			}
			handler.postDelayed(this, 10000);
		}
	};
	
	private Runnable scanLoop = new Runnable() {
		@Override
		public void run() {
			
			// Only one copy of this loop is kept queued.
			handler.removeCallbacks(this);
			// While checked in or while the picker is open, scanning pauses and checkoutable polls
			// instead.
			if (!checked_in.equals("") || dialog_progress) {
				handler.postDelayed(checkoutable, 10000);
			} else {
				Location location = null;
	            if (isFusedLocationConnected) {
                    location = mCurrentLocation;
	            } else {
                    location = gps.getCurrentLocation();
	            }
				// Without a location these stay at -1 for accuracy and age and 0 for the
				// coordinates; the proximity query still runs with them, but the distance loop is
				// skipped below.
				float accuracy = -1;
				long age = -1;
				double lat = 0;
				double lng = 0;
				String provider = "";
				if (location != null) {
					accuracy = location.getAccuracy();
					long now = System.currentTimeMillis();
					long locage = location.getTime();
					// Location time is in milliseconds; e.g. now = 1,000,000 and location time =
					// 940,000 give an age of 60 s.
					age = (now - locage) / 1000;
					lat = location.getLatitude();
					lng = location.getLongitude();
					provider = location.getProvider();
				}
				TrafoDBHandler db = new TrafoDBHandler(MainActivity.this);
				// The database returns candidate stations for the position; the exact 500 m cut is
				// made by the great-circle distance below.
				List<Trafo> trafos = db.getProximityTrafos(lat,lng);
				db.close();

				// Orders found stations by distance so Collections.sort puts the nearest first.
				class FoundTrafo implements Comparable<Object> {
					private int id;
					private String driftsmerking;
					private double distance;

					public FoundTrafo(int id, String driftsmerking, double distance) {
						this.id = id;
						this.driftsmerking = driftsmerking;
						this.distance = distance;
					}

					@Override
					public int compareTo(Object o) {
						FoundTrafo f = (FoundTrafo) o;
						return (this.distance > f.distance ? 1 : -1);
					}
				
				}

                List<FoundTrafo> res = new ArrayList<FoundTrafo>();
				int delay = 5;
				LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
				statusLabel = (TextView)findViewById(R.id.labelStatus);
				// Age is in seconds and accuracy in metres. Without a usable fix, or with no
				// location at all, the next scan comes after 5 s instead of 20 s.
				if (location == null || age > 180 || accuracy > 1200) {
					statusLabel.setText("Ingen tilgjengelig posisjon.");
				} else {
					for (int i = 0; i < trafos.size(); i++) {
						Trafo trafo = trafos.get(i);
						double distance = TrafoUtils.gcDistance(lat, lng, trafo.getLat(), trafo.getLng());
						// Distance is compared to 500 and shown with the unit m, so it is taken as
						// metres.
						if (distance < 500) {
							FoundTrafo foundTrafo = new FoundTrafo(trafo.getID(), trafo.getMerking(), distance);
							res.add(foundTrafo);
						}
					}
	
					Collections.sort(res);
					delay = 20;
				}
				
                // delete old trafo buttons
                for (Integer i : trafoViewIds) {
                    View button = findViewById(i);
                    layout.removeViewInLayout(button);
                }
                trafoViewIds.clear();

                // Create DropDown list with all trafos
                Log.i("iTrafo", "Trafocount: " + String.valueOf(trafocount) + ", Length: " + String.valueOf(trafonames.length));
                // Example: the config said 120 stations and the database holds 120 names, so the
                // list is built; while trafocount is still 0 the count is reread from preferences
                // for the next pass.
                if (trafocount != 0 && trafonames.length == trafocount) {
                    // The id lookup keeps the dropdown from being added again on later scans.
                    if (findViewById(VIEW_SELECTTRAFO_ID) == null) {
                	
                	AutoCompleteTextView trafoSelect = new AutoCompleteTextView(MainActivity.this);
                	trafoSelect.setHint(R.string.trafo_list);
                	trafoSelect.setId(VIEW_SELECTTRAFO_ID);
                	// Suggestions appear after one typed character.
                	trafoSelect.setThreshold(1);
                	    
                	    trafoSelect.setOnItemClickListener(MainActivity.this);

                	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.select_dialog_item, trafonames);
                	    trafoSelect.setAdapter(adapter);

                	    layout.addView(trafoSelect);
                    }
                } else {
                    SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
                    trafocount = settings.getInt(TRAFO_COUNT, 0);
                }
                
                String result = "";
				for (FoundTrafo foundTrafo : res) {
					// Each line reads "name : distance m", e.g. a station 42.37 m away is shown as
					// "42.4 m" (decimal mark per default locale).
					result += foundTrafo.driftsmerking + " : " + String.format("%.1f",foundTrafo.distance) + " m\n";
					Log.i("iTrafo", "ID: " + foundTrafo.id + ", Name: " + foundTrafo.driftsmerking);

					// The list was just emptied, so this only skips a station id seen twice in
					// this pass.
					if (!trafoViewIds.contains(foundTrafo.id)) {
                        Button buttonTrafo = new Button(MainActivity.this);
                        buttonTrafo.setText(foundTrafo.driftsmerking);
                        buttonTrafo.setId(foundTrafo.id);
                        // The tag carries the ready-made request; onClick sends a tag that begins
                        // with "?" to doCheckIn.
                        String tag = TrafoUtils.concatRequest(CHECK_IN, foundTrafo.driftsmerking, lat, lng, accuracy, age, provider, userid, TYPE_BUTT);
                        buttonTrafo.setTag(tag);
                        trafoViewIds.add(foundTrafo.id);
                        layout.addView(buttonTrafo);
                        buttonTrafo.setOnClickListener(MainActivity.this);
                    }
				}
                // With no station in range the info label keeps its previous text.
                if (result != "") {
                    TextView labelInfo = (TextView)findViewById(R.id.labelInfo);
                    labelInfo.setText(result);
                }
				
				Time now = new Time();
				now.setToNow();
				// Example status line: " Accuracy: 15.0 , Age: 4, Time: 37, Prov: gps", where Time
				// is the current seconds value.
				result = String.format(" Accuracy: %.1f ",accuracy);
				result += String.format(", Age: %d",age);
				result += String.format(", Time: %d",now.second);
				result += String.format(", Prov: %s",provider);

				// Only a usable fix (delay 20) replaces the notice written above.
				if (delay == 20)
					statusLabel.setText(result);

				// Reschedules itself after 20 s with a usable location or 5 s without one.
				handler.postDelayed(this, delay * 1000);
			}
		}
	};

	/**
	 * Keeps onCreate from opening a second login dialog while one is open.
	 */
	private boolean login_inprogress = false;

	public void showLoginDialog() {
	    DialogFragment dialog = new LoginDialog();
	    dialog.show(getSupportFragmentManager(), "LoginDialog");
	}
	
	/**
	 * Accepts a username of at least 5 characters whose first letter is a, e or s in either case
	 * and whose remainder parses as an int; e.g. "A1234" passes, "b1234" and "e12" fail, and a
	 * remainder too large for an int fails.
	 */
	private boolean validUsername(String username) {
	    boolean valid = false;
		
	    if (username.length() >= 5) {
	    	if ("aes".contains(username.substring(0,1).toLowerCase(Locale.ENGLISH))) {
	    		try {
	    			// the rest of the username must be numeric
					Integer.parseInt(username.substring(1, username.length()));
	    			valid = true;
	    		} catch (NumberFormatException e) {
	    			// do nothing
	    		}
	    	}
	    }
		return valid;
		
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
	    // User touched the dialog's positive button
    	Dialog dialogView = dialog.getDialog();
    	// An invalid username does nothing: the dialog result is ignored and login_inprogress
    	// stays true.
    	EditText usernameField = (EditText) dialogView.findViewById(R.id.username);
    	String username = usernameField.getText().toString();
    	if (validUsername(username)) {
	    	EditText passwordField = (EditText) dialogView.findViewById(R.id.password);
	    	String password = passwordField.getText().toString();
		    TrafoUtils.writePreference(this, "user_id", username);
		    userid = username;
		    
		    // Three parameters tell doInBackground to use the username and password as
		    // credentials.
		    String[] urls = new String[] { CONFIG_URL, username, password };
		    new GetTrafoDataHttp(getApplicationContext()).execute(urls);
		    TextView labelInfo = (TextView) findViewById(R.id.labelInfo);
		    labelInfo.setText("Henter konfigurasjonsdata .... ");
		    login_inprogress = false;
    	}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	    // User touched the dialog's negative button
	    TextView labelInfo = (TextView)findViewById(R.id.labelInfo);
	    labelInfo.setText("Applikasjonen mangler konfigurasjonsdata.");
	    login_inprogress = false;
	}
	
	/**
	 * Layout is set first because everything below uses findViewById; then stored names decide
	 * whether to ask for a login, the saved state is restored and setCheckout starts either
	 * check-out polling or scanning.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		TrafoDBHandler dbHandler = new TrafoDBHandler(this); 
		trafonames = dbHandler.getTrafoNames();
		if (trafonames.length == 0) {
			// No names in the database means the stored count is stale, so it is reset before any
			// download.
			TrafoUtils.writePreference(this, TRAFO_COUNT, 0);
			
	        TrafoUtils trafoUtils = new TrafoUtils();
	        if (trafoUtils.isNetworkAvailable(this)) {
	            if (!login_inprogress) {
	                login_inprogress = true;
	                showLoginDialog();
	            }
	        } else {
	        	String msg = getResources().getString(R.string.init_missing_info);
				Toast.makeText(getApplicationContext(), msg ,Toast.LENGTH_LONG).show();
	        }
		}

		dbHandler.close();
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		checked_in = settings.getString("checked_in", "");
		userid = settings.getString("user_id", "");
		trafocount = settings.getInt(TRAFO_COUNT, 0);

		setCheckout();
		
		TextView privacyLink =(TextView)findViewById(R.id.privacyPolicyLink);
		Linkify.addLinks(privacyLink, Linkify.WEB_URLS);

		// Created here but connected only in onStart and disconnected in onStop, following the
		// screen's visibility.
		locationclient = new LocationClient(this, this, this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		locationclient.connect();
	}

	@Override
	protected void onStop() {
		locationclient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The loops end with the screen. A new screen starts them again in onCreate and onResume.
		handler.removeCallbacks(scanLoop);
		handler.removeCallbacks(checkoutable);
		super.onDestroy();
	}
	
	/**
	 * With a station checked in, adds the check-out button once, starts checkoutable immediately
	 * and starts CheckOutService; otherwise removes the button and starts scanning after 3 s.
	 */
	private void setCheckout() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
		if (!checked_in.equals("")) {
			Button buttonCheckout = (Button)findViewById(BUTTON_CHECKOUT_ID);
			if (buttonCheckout == null) {
				buttonCheckout = new Button(this);
				buttonCheckout.setText("Sjekk ut\n" + checked_in);
				// onClick's final case builds the check-out request from checked_in, the same name
				// stored in this tag.
				buttonCheckout.setTag(checked_in);
				buttonCheckout.setId(BUTTON_CHECKOUT_ID);
				layout.addView(buttonCheckout);
				buttonCheckout.setOnClickListener(this);
				handler.postDelayed(checkoutable, 0);

		        // Start the check-out service
				Context context = getApplicationContext();
		        Intent service = new Intent(context, CheckOutService.class);
		        context.startService(service);
			}
		} else {
			Button buttonCheckout = (Button)findViewById(BUTTON_CHECKOUT_ID);
			if (buttonCheckout != null) {
				buttonCheckout.setVisibility(View.INVISIBLE);
				layout.removeView(buttonCheckout);
			}
			handler.postDelayed(scanLoop, 3000);
		}
		
	}
	
	/**
	 * Warns once about the position: age over 180 s gives the age notice; otherwise accuracy over
	 * 1000 m gives the accuracy notice.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		statusLabel = (TextView)findViewById(R.id.labelStatus);
		if (!checked_in.equals(""))
			statusLabel.setText(STATUS_INNSJEKKET);

    	gps.getLocation();
		
        if(!gps.canGetLocation()){
        	gps.showSettingsAlert();
        }

        long locationAge = gps.getAge();
		float locationAccuracy = gps.getAccuracy();

		String msg = "";
		if (locationAge > 180) {
		 	msg += "Posisjonen er gammel.\n";
		} else if (locationAccuracy > 1000) {
			msg += "Posisjonen er (for) uøyaktig.\n";
		}
		if (msg != "")
			Toast.makeText(getApplicationContext(), msg ,Toast.LENGTH_LONG).show();

		// Extra posts made here are collapsed by removeCallbacks at the start of each scanLoop
		// run.
		handler.postDelayed(scanLoop, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Clears the check-in state in the field and the preference, restarts scanning and shows the
	 * current location from a fresh GPSTracker, or the settings alert when no location source is
	 * enabled.
	 */
	public void sendSjekkInnUt(View view) {

		checked_in = "";
	    SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("checked_in", checked_in);
	    editor.commit();

		handler.postDelayed(scanLoop, 0);
		
	    // create class object
	    GPSTracker gps = new GPSTracker(this);

	    // check if GPS enabled		
	    if(gps.canGetLocation()){
	         
	        double latitude = gps.getLatitude();
	        double longitude = gps.getLongitude();
	        float accuracy = gps.getAccuracy();
	        long age = gps.getAge();
	         
	        // \n is for new line
	        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	        String mPhoneNumber = "";
	        try {
	        	// The line number is only logged; failures and null fall back to an empty string.
	        	mPhoneNumber = manager.getLine1Number();
	        } catch (Exception exception) {
	        	// do nothing
	        }
	        if (mPhoneNumber == null)
	        	mPhoneNumber = "";
	        Log.i("iTrafo","Phoneno: "+mPhoneNumber.toString());
	        Log.i("iTrafo","LEN: "+String.valueOf(mPhoneNumber.toString().length()));
	        Toast.makeText(getApplicationContext(), "Your Location is - \nLat: " 
	                        + latitude + "\nLong: " + longitude + "\nAccuaracy: " + accuracy + "\nAge: " + age, Toast.LENGTH_LONG).show();
               
	    } else {
	        // can't get location		
	        // GPS or Network is not enabled		
	        // Ask user to enable GPS/network in settings		
	        gps.showSettingsAlert();
	    }
	}
    
	/**
	 * Sends a request by SMS to the number stored as "sms_no" by the config download, appending
	 * the SIM serial as "&ssn=". A receiver registered per call handles the sent result once and
	 * then unregisters itself.
	 */
	private void sendSMS(String request, final String inout) {

        // This stays true until the sent-broadcast result arrives or the send fails, which keeps
        // checkoutable from acting on a half-finished check-in or check-out.
        transmission_pending = true;
        in_out = inout;
        Toast.makeText(getApplicationContext(), "Sender melding ....", Toast.LENGTH_LONG).show();
	    SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    String destPhoneNum = settings.getString("sms_no", "");
	    Log.i("iTrafo", "Phone: " + destPhoneNum);
	    TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(TELEPHONY_SERVICE);
	    String tmSerial = "" + tm.getSimSerialNumber();

	    try {
	        String SENT = "sent";

	        Intent sentIntent = new Intent(SENT);
	        //Create Pending Intents
	        PendingIntent sentPI = PendingIntent.getBroadcast(
	        		getApplicationContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        //Register receiver for SMS sent event
	        registerReceiver(new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context context, Intent intent) {
					// On success a check-out clears the name, while a check-in (name already set
					// in onClick) shows the check-out button; the result is then saved to
					// preferences.
					if (getResultCode() == RESULT_OK) {
						if (in_out.equals("out"))
							checked_in = "";
						else
							setCheckout();
						TrafoUtils.writePreference(getApplicationContext(), "checked_in", checked_in);
	                } else {
		                // Just reset these parameters in any event
						checked_in = TrafoUtils.readCheckedIn(getApplicationContext());
                        Toast.makeText(getApplicationContext(), "Feil ved sending av SMS (1)", Toast.LENGTH_LONG).show();
						if (in_out.equals("out"))
							setCheckout();
	                }

                    handler.postDelayed(scanLoop, 0);

                    transmission_pending = false;
                    unregisterReceiver(this);
	            }
	        }, new IntentFilter(SENT));
	        //Get the default instance of SmsManager
	        SmsManager smsManager = SmsManager.getDefault();
	        smsManager.sendTextMessage(destPhoneNum, 
	        		null, 
	        		request + "&ssn=" + tmSerial,
	        		sentPI, null);

	        // Runs only when sendTextMessage did not throw.
	        TrafoUtils.writeLatLng(getApplicationContext(), request);
	    } catch (Exception e) {
			// Same recovery as a failed sent result, for an exception raised while sending.
			checked_in = TrafoUtils.readCheckedIn(getApplicationContext());
	        Toast.makeText(getApplicationContext(), "Feil ved sending av SMS (1)", Toast.LENGTH_LONG).show();
	        transmission_pending = false;
	        if (inout.equals("out"))
	        	setCheckout();
	    }

	}

    /**
     * Adds a 0 to 30 picker on API 11 and up and returns true; on older versions adds nothing and
     * returns false.
     */
    @TargetApi(11)
    private boolean addNumberPicker(LinearLayout layout) {

    	boolean result = false;
        final int OLD = 11;
    	if (Build.VERSION.SDK_INT >= OLD) {
	        final int minnum = 0; 
	        final int maxnum = 30;
	        // 31 labels; the loop starts at minnum, which is 0, so each index equals the value it
	        // labels.
	        String nums[] = new String[maxnum - minnum + 1];
	        for (int i = minnum; i < nums.length; i++)
	        	nums[i] = Integer.toString(i);
	        
	        NumberPicker np = new NumberPicker(this);
	        np.setId(NUMBERPICKER_LEDSAGERE_ID);
	        np.setMinValue(minnum);
	        np.setMaxValue(maxnum);
	        np.setWrapSelectorWheel(false);
	        np.setDisplayedValues(nums);
	
	        layout.addView(np);

	        result = true;
    	}
    	return result;
    }
    
    /**
     * Builds the check-in confirmation: a heading, the companion picker, a confirm button tagged
     * with the request and a cancel button. dialog_progress pauses station scanning meanwhile.
     */
    private void showLedsagereDialog(LinearLayout layout, String params, String station) {
    	dialog_progress = true;
        TextView tv = new TextView(MainActivity.this);
        tv.setId(VIEW_LEDSAGER_TEXT_ID);
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.ledsager_for);
        layout.addView(tv);

    	// The fallback text view takes the picker's id so onClick still finds a view under that
    	// id.
    	if (!addNumberPicker(layout)) {
            TextView notAvailable = new TextView(MainActivity.this);
            notAvailable.setId(NUMBERPICKER_LEDSAGERE_ID);
            notAvailable.setGravity(Gravity.CENTER);
            notAvailable.setText("Ikke implementert");
            layout.addView(notAvailable);
    	}

    	Button buttonDoCheckin = new Button(this);
        buttonDoCheckin.setId(BUTTON_DO_CHECKIN_ID);
        buttonDoCheckin.setText("Sjekk inn " + station);
        buttonDoCheckin.setTag(params);
        buttonDoCheckin.setOnClickListener(this);
        layout.addView(buttonDoCheckin);

    	Button buttonCancelCheckin = new Button(this);
        buttonCancelCheckin.setId(BUTTON_CANCEL_CHECKIN_ID);
        buttonCancelCheckin.setText("Avbryt");
        buttonCancelCheckin.setTag("CancelCheckin");
        buttonCancelCheckin.setOnClickListener(this);
        layout.addView(buttonCancelCheckin);
    
    }
    
    /**
     * Removes the station buttons and the dropdown before showing the picker for the chosen
     * station.
     */
    private void doCheckIn(String params, String station) {
    	
        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
        // delete old trafo buttons
        for (Integer i : trafoViewIds) {
            View button = findViewById(i);
            button.setVisibility(View.INVISIBLE);
            layout.removeViewInLayout(button);
        }
        trafoViewIds.clear();
        
        // Delete trafo list
        View selectTrafo = findViewById(VIEW_SELECTTRAFO_ID);
        if (selectTrafo != null) {
            selectTrafo.setVisibility(View.INVISIBLE);
            layout.removeViewInLayout(selectTrafo);
       }
        
        showLedsagereDialog(layout, params, station);
        
    }

    /**
     * Removes the four picker views by walking their consecutive ids, then clears dialog_progress
     * so scanning can resume when scanLoop is next posted.
     */
    private void clearLedsagerView() {
        
    	LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
        for (int id = NUMBERPICKER_LEDSAGERE_ID; id <= BUTTON_DO_CHECKIN_ID; id++){
        	View view = findViewById(id);
        	view.setVisibility(View.INVISIBLE);
        	layout.removeView(view);
        }
        
        dialog_progress = false;
        
    }
    
    /**
     * Downloads the config on a worker thread; doInBackground fetches and loads it, and
     * onPostExecute reports on the UI thread, where an empty result means success.
     */
    private class GetTrafoDataHttp extends AsyncTask<String,Void,String> {

        private String _url;
        private final Context mContext;

        public GetTrafoDataHttp(Context context) {
            this.mContext = context;
        }

        /**
         * Reads the arrays "trafos", "phone" and "count" from the JSON, writes each station to the
         * database, and stores the first SMS number and station count as preferences, or "" and 0
         * when missing. Returns "" for a .json URL, else the raw response.
         */
        private String loadTrafoDb(String response) {

            if (_url.indexOf(".json") >= 0) {
                JSONObject jobj = null;
                try  {
                    jobj = new JSONObject(response);
                } catch (JSONException e1) {
                    Log.e("iTrafo",e1.toString());
                }
 
                JSONArray trafos;
                // One Trafo instance is filled and passed to addTrafo for every row.
                Trafo trafo = new Trafo();
                TrafoDBHandler db = new TrafoDBHandler(mContext);
                try {
                    trafos = jobj.getJSONArray("trafos");
                    String names[] = new String[ trafos.length() ];
                    for (int i = 0; i < trafos.length(); i++) {
                    	JSONObject jtrafo = trafos.getJSONObject(i);
                        trafo.setID(jtrafo.getInt("id"));
                        trafo.setMerking(jtrafo.getString("merk"));
                        trafo.setLat(jtrafo.getDouble("lat"));
                        trafo.setLng(jtrafo.getDouble("lng"));
                        trafo.setMinLat(jtrafo.getDouble("minlat"));
                        trafo.setMinLng(jtrafo.getDouble("minlng"));
                        trafo.setMaxLat(jtrafo.getDouble("maxlat"));
                        trafo.setMaxLng(jtrafo.getDouble("maxlng"));
                        db.addTrafo(trafo);
                        names[i] = trafo.getMerking();
                    }
                    db.close();
                    // The static name list is replaced only when the whole "trafos" array parsed
                    // without error.
                    trafonames = names;
                } catch (JSONException e) {
                    db.close();
                    Log.e("iTrafo",e.toString());
                }

                JSONArray config;
                JSONObject jconfig;
                String sms_no = "";
                try {
                    config = jobj.getJSONArray("phone");
                    if ( config.length() > 0 ) {
                    	jconfig = config.getJSONObject(0);
                        sms_no = jconfig.getString("sms_no");
                    }
	            } catch (JSONException e) {
	                Log.e("iTrafo",e.toString());
	            }
                TrafoUtils.writePreference(MainActivity.this, "sms_no", sms_no);

                int trafo_count = 0;
                try {
                    config = jobj.getJSONArray("count");
                    if ( config.length() > 0 ) {
                    	jconfig = config.getJSONObject(0);
                        trafo_count = jconfig.getInt("trafo_count");
                    }
                } catch (JSONException e) {
                    Log.e("iTrafo",e.toString());
                }
                TrafoUtils.writePreference(MainActivity.this, TRAFO_COUNT, trafo_count);
                
                response = "";
            }
            return response;
        }
                
        /**
         * Takes the URL and, with exactly three parameters, a username and password for Basic auth
         * on HOST_NAME:443. Any exception message is appended to the result and shown to the user.
         */
        @Override
        protected String doInBackground(String... urls) {

            String response = "";
            
            if (urls != null) {
                // urls comes from the execute() call: urls[0] is the url.
                String url = urls[0];
                _url = url;
                String username = "";
                String password = "";
                // Include username and password in case of authentication
                if (urls.length == 3) {
                    username = urls[1];
                    password = urls[2];
                }
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    // Add user name and password
                    AuthParams.setCredentialCharset(client.getParams(),"ISO-8859-1");
                    client.getCredentialsProvider().setCredentials(
                            new AuthScope(HOST_NAME, 443, AuthScope.ANY_REALM, "Basic"),
                            new UsernamePasswordCredentials(username, password));
                    httpGet.setHeader("Content-Type", "text/html; charset=ISO-8859-1");
                    // Execute HTTP GET request
                    HttpResponse execute = client.execute(httpGet);
                    InputStream content = execute.getEntity().getContent();
        
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content, ENCODING));
                    String s = ""; 
                    // readLine strips line breaks, so the lines are joined without separators
                    // before JSON parsing.
                    while ((s = buffer.readLine()) != null) {
                       response += s;
                    } 
                    response = loadTrafoDb(response);
                } catch (Exception e) {
                    Log.i("iTrafo","HTTPError: "+e.getMessage());
                    if (e.getMessage() != null)
                        response += e.getMessage();
                }
            }
            return response;
        }
        
        /**
         * An empty result shows the success text; anything else, such as an error message, is
         * rendered as HTML.
         */
        @Override
        protected void onPostExecute(String result) {
        	
	    	TextView labelInfo = (TextView)findViewById(R.id.labelInfo);
	    	if (result == "")
	    	    labelInfo.setText("Data hentet fra server.");
	    	else
	    	    labelInfo.setText(Html.fromHtml(result));
	    
        }
    }

    /**
     * Handles four kinds of click: confirm check-in, cancel, a station button (tag beginning with
     * "?") and, as the remaining case, the check-out button.
     */
    @Override
    @TargetApi(11)
	public void onClick(View v) {

		String params = v.getTag().toString();

		int id = v.getId();
		int ledsager_antall = 0;
		if (id == BUTTON_DO_CHECKIN_ID) {
			if (Build.VERSION.SDK_INT >= 11) {
	            NumberPicker np = (NumberPicker)findViewById(NUMBERPICKER_LEDSAGERE_ID);
	            // On older versions the fallback is a plain text view; if its text does not parse,
	            // the count stays 0 and the error is logged.
	            ledsager_antall = np.getValue();
			} else {
				TextView nt = (TextView)findViewById(NUMBERPICKER_LEDSAGERE_ID);
				try {
					ledsager_antall = Integer.parseInt(nt.getText().toString());
				} catch (NumberFormatException nfe) {
					Log.i("iTrafo","NFE: "+nfe);
				}
			}
			clearLedsagerView();
			// The confirm button reads "Sjekk inn " + station, which is 10 characters before the
			// name, so substring(10) yields the station name.
			checked_in = String.valueOf(((Button)v).getText()).substring(10);
			sendSMS(params + "&ant=" + String.valueOf(ledsager_antall), "in");
		} else if (id == BUTTON_CANCEL_CHECKIN_ID) {
			clearLedsagerView();
			checked_in = "";
			// Scanning restarts at once instead of waiting for checkoutable.
			handler.postDelayed(scanLoop, 0);
		} else if (params.indexOf("?") == 0) {
	    	String station = String.valueOf(((Button)v).getText());
		    doCheckIn(params, station);
		} else {
	        // A check-out carries no location, so -1 is sent for coordinates, accuracy and age.
	        params = TrafoUtils.concatRequest("out", checked_in, -1.0, -1.0, -1.0, -1, "", userid, TYPE_BUTT);
	        checked_in = "";
	        v.setVisibility(View.INVISIBLE);
	        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
	        layout.removeView(v);
	        sendSMS(params, "out");
		}
	}

    /**
     * Starts a check-in for a station chosen from the dropdown, using GPSTracker for the position
     * and TYPE_LIST as the source.
     */
    @Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    	String station = (String)adapterView.getItemAtPosition(position);
    	String params = TrafoUtils.concatRequest(CHECK_IN, station, gps.getLatitude(), gps.getLongitude(), gps.getAccuracy(), gps.getAge(), gps.getProvider(), userid, TYPE_LIST);

        InputMethodManager inputManager = 
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 

        doCheckIn(params, station);
	    
	}

	/**
	 * Receives incoming SMS, and for each message part whose sender address begins with "iTrafo"
	 * passes the body to the status label. Parsing errors are caught and logged.
	 */
	public static class SmsListener extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
	     if(action.equals("android.provider.Telephony.SMS_RECEIVED")){
	         Bundle bundle = intent.getExtras();           //---get the SMS message passed in---
	         SmsMessage[] msgs = null;
	         
	         if (bundle != null){
	             //---retrieve the SMS message received---
	             try{
	                 // Each entry in "pdus" is one message part as a byte array; parts are handled
	                 // one by one.
	                 Object[] pdus = (Object[]) bundle.get("pdus");
	                 msgs = new SmsMessage[pdus.length];            
	                 for(int i=0; i<msgs.length; i++){
	                 	msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
	                     String msg_from = msgs[i].getOriginatingAddress();
	                     Log.i("iTrafo",msg_from);
	                     if(msg_from.indexOf("iTrafo") == 0){
	                    	 
		                     String msgBody = msgs[i].getMessageBody();
		                     onReceiveExecute(context,msgBody);
		                     
	                     }
	                 }
	             }catch(Exception e){
	                 Log.d("Exception caught",e.getMessage());
	             }
	         }
	     }
		}
	
		
			
		/**
		 * Passes the body to smsUpdater in a bundle under "SMS", then aborts the broadcast, which
		 * takes effect only for an ordered broadcast.
		 */
		protected void onReceiveExecute(Context context, String msgBody) {
			
	        Log.i("iTrafo",msgBody);
            new Intent(REFRESH_SMS_DATA_INTENT).putExtra("SMS", msgBody);
            
            
            Message msg = new Message();

            Bundle data = new Bundle();
            data.putString("SMS", msgBody);
            msg.setData(data);
            smsUpdater.sendMessage(msg);

            this.abortBroadcast();
		}
	
	}
	
	/**
	 * scanLoop falls back to GPSTracker once this flag is false; the error code is shown in the
	 * status label.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		isFusedLocationConnected = false;
		TextView labelStatus = (TextView)findViewById(R.id.labelStatus);
		labelStatus.setText("Fused location error code: " + String.valueOf(connectionResult.getErrorCode()));
			
	}

	/**
	 * Asks for fused updates every 60 s; the connected flag is set only when the first update
	 * arrives.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	    // Connected
	      locationrequest = LocationRequest.create();
	      locationrequest.setInterval(1000 * 60);
	      locationclient.requestLocationUpdates(locationrequest, this);
	}

	@Override
	public void onDisconnected() {
		isFusedLocationConnected  = false;
	}

    /**
     * Stores the latest fused location for scanLoop and marks the fused source as usable.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i("iTrafo", "Changed");
        isFusedLocationConnected = true;
        mCurrentLocation = location;
    }

}
