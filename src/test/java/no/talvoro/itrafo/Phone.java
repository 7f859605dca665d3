package no.talvoro.itrafo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's part in the tests and the launcher: the install, the SIM, the GPS, the radio and
 * the clock.
 */
final class Phone {

	static final String SIM_SERIAL = "89470000000000000001";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants the permissions that the manifest asks for, as an install does (targetSdkVersion 19). */
	static void install() throws Exception {
		Application app = app();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setReadPhoneStatePermission(true);
		shadowOf(telephony).setSimSerialNumber(SIM_SERIAL);
		shadowOf(telephony).setLine1Number("+4791234567");
		// SmsManager.getDefault() outlives a test: its last message is cleared.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Types into the login dialog and presses its positive button. */
	static void login(String username, String password) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(username);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void run(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A fix of the given provider, taken the given seconds ago. */
	static void fix(String provider, double lat, double lng, int ageSeconds) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis() - ageSeconds * 1000L);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The radio's answer to the last SMS: the "sent" broadcast with its result code. */
	static void radioAnswers(int resultCode) {
		app().sendOrderedBroadcast(shadowOf(lastSms().getSentIntent()).getSavedIntent(), null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An SMS arrives: an ordered SMS_RECEIVED broadcast with a GSM deliver PDU from an alphanumeric sender. */
	static void smsArrives(String sender, String body) throws Exception {
		byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, (byte) ((address.length - 1) * 2), (byte) 0xD0 });
		pdu.write(address, 1, address.length - 1);
		// Protocol, coding and time stamp (2026-12-18 00:00:00).
		pdu.write(new byte[] { 0x00, 0x00, 0x62, 0x21, (byte) 0x81, 0x00, 0x00, 0x00, 0x00 });
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		app().sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences preferences() {
		return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	/** A trafo whose box reaches about 650 m from it. */
	static void addTrafo(int id, String merking, double lat, double lng) {
		Trafo trafo = new Trafo();
		trafo.setID(id);
		trafo.setMerking(merking);
		trafo.setLat(lat);
		trafo.setLng(lng);
		trafo.setMinLat(lat - 0.006);
		trafo.setMaxLat(lat + 0.006);
		trafo.setMinLng(lng - 0.012);
		trafo.setMaxLng(lng + 0.012);
		TrafoDBHandler db = new TrafoDBHandler(app());
		db.addTrafo(trafo);
		db.close();
	}

}
