/*
 * Drives MainActivity and CheckOutService on a Robolectric phone set up by the Phone helper. Each
 * test installs the app, seeds trafo T1 with an SMS number and a user id, then acts through the
 * views and checks the SMS sent, the preferences and the widgets. Time is advanced with Phone.run,
 * location fixes are injected with Phone.fix, and the radio's send result is played back with
 * Phone.radioAnswers. A check-in or button check-out completes only after that playback.
 */
package no.talvoro.itrafo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Check-in, check-out, automatic check-out and SMS receipt. */
@RunWith(PhoneRunner.class)
public class CheckInTest {

	private static final String SMS_NO = "+4790000000";

	@Before
	public void setUp() throws Exception {
		Phone.install();
		// T1's box spans ±0.006° latitude and ±0.012° longitude, so the test fixes at 63.4310 and
		// 63.4319 fall inside it.
		Phone.addTrafo(1, "T1", 63.4305, 10.3951);
		Phone.preferences().edit().putString("sms_no", SMS_NO).putString("user_id", "a12345").commit();
	}

	/** With a fix beside T1, the scan shows its button, and the worker taps it. */
	private static void tapT1(MainActivity activity) {
		// This fix lies about 55 m north and 45 m east of T1, inside its box. The two seconds that
		// follow let the scan put up the button with view id 1.
		Phone.fix(LocationManager.GPS_PROVIDER, 63.4310, 10.3960, 0);
		Phone.run(2);
		activity.findViewById(1).performClick();
	}

	/** Taps T1's button, picks the companions and taps "Sjekk inn T1". Returns T1's request. */
	private static String checkIn(MainActivity activity, int companions) {
		tapT1(activity);
		((NumberPicker) activity.findViewById(995)).setValue(companions);
		String request = (String) activity.findViewById(998).getTag();
		activity.findViewById(998).performClick();
		return request;
	}

	@Test
	public void checkInSendsTheRequestAndShowsCheckOut() {
		MainActivity activity = Phone.start();
		String request = checkIn(activity, 2);

		// The request carries the fix as Double.toString prints it (63.4310 becomes 63.431), the 5
		// m accuracy that Phone.fix sets, and type butt for a button press. The age is only
		// checked to be digits.
		assertTrue(request.matches("\\?io=in&st=T1&lat=63\\.431&lng=10\\.396&acc=5\\.0&age=\\d+&prov=gps&uid=a12345&type=butt"));
		assertEquals(SMS_NO, Phone.lastSms().getDestinationAddress());
		// The SMS text is the tag's request with the companion count and the SIM serial appended.
		assertEquals(request + "&ant=2&ssn=" + Phone.SIM_SERIAL, Phone.lastSms().getText());
		// The check-in position is stored before any radio answer; it is what the check-out
		// service later measures distance from.
		assertEquals("63.431", Phone.preferences().getString("lat", null));

		// Only after the radio reports RESULT_OK does the app record checked_in, show check-out
		// button 1000 and start CheckOutService.
		Phone.radioAnswers(Activity.RESULT_OK);
		assertEquals("Sjekk ut\nT1", ((Button) activity.findViewById(1000)).getText().toString());
		assertEquals("T1", Phone.preferences().getString("checked_in", null));
		Intent service = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(CheckOutService.class.getName(), service.getComponent().getClassName());
		// Its receiver has done its work, and the next send gets its own.
		for (ShadowApplication.Wrapper wrapper : shadowOf(Phone.app()).getRegisteredReceivers())
			assertFalse(wrapper.getIntentFilter().hasAction("sent"));
	}

	@Test
	public void failedSendShowsAnErrorAndNoCheckOut() {
		MainActivity activity = Phone.start();
		checkIn(activity, 0);
		Phone.radioAnswers(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

		// The toast shows the radio's code, 1 for RESULT_ERROR_GENERIC_FAILURE, and nothing is
		// recorded as checked in.
		assertEquals("Feil ved sending av SMS (1)", ShadowToast.getTextOfLatestToast());
		assertNull(activity.findViewById(1000));
		assertEquals("", Phone.preferences().getString("checked_in", ""));
	}

	@Test
	public void cancelReturnsToScanning() {
		MainActivity activity = Phone.start();
		tapT1(activity);
		// View 997 is the panel's cancel button; clicking it removes the whole panel.
		activity.findViewById(997).performClick();

		for (int id = 995; id <= 998; id++)
			assertNull(activity.findViewById(id));
		// One more second lets the scan redraw T1's button from the fix it still holds.
		Phone.run(1);
		assertEquals("T1", ((Button) activity.findViewById(1)).getText().toString());
	}

	@Test
	public void checkOutSendsTheOutRequestAndClearsTheCheckIn() {
		Phone.preferences().edit().putString("checked_in", "T1").commit();
		MainActivity activity = Phone.start();
		activity.findViewById(1000).performClick();

		// A button check-out sends no position: the numbers are -1, the provider is empty and the
		// type is butt.
		assertEquals("?io=out&st=T1&lat=-1.0&lng=-1.0&acc=-1.0&age=-1&prov=&uid=a12345&type=butt&ssn=" + Phone.SIM_SERIAL,
				Phone.lastSms().getText());
		Phone.radioAnswers(Activity.RESULT_OK);
		// As with check-in, the stored check-in is cleared only once the radio answers OK.
		assertEquals("", Phone.preferences().getString("checked_in", null));
		assertNull(activity.findViewById(1000));
	}

	@Test
	public void checkOutThatCannotBeSentKeepsTheCheckIn() {
		// No SMS number is stored, so the send throws.
		Phone.preferences().edit().remove("sms_no").putString("checked_in", "T1").commit();
		MainActivity activity = Phone.start();
		activity.findViewById(1000).performClick();

		assertEquals("Feil ved sending av SMS (1)", ShadowToast.getTextOfLatestToast());
		assertEquals("Sjekk ut\nT1", ((Button) activity.findViewById(1000)).getText().toString());
		// Polling goes on: once the check-out service clears the check-in, scanning returns.
		Phone.preferences().edit().putString("checked_in", "").commit();
		Phone.run(20);
		assertNull(activity.findViewById(1000));
	}

	@Test
	public void serviceChecksOutOnlyFarFromTheCheckIn() {
		// lat and lng are stored as strings, as writeLatLng stores them, because the service
		// parses them with Double.parseDouble.
		Phone.preferences().edit().putString("checked_in", "T1").putString("lat", "63.431").putString("lng", "10.396").commit();
		// startCommand posts the first check one minute ahead, so each Phone.run(60) below brings
		// exactly one pass.
		Robolectric.buildService(CheckOutService.class).create().startCommand(0, 1);

		// 100 m north of the check-in: the worker is still there.
		Phone.fix(LocationManager.GPS_PROVIDER, 63.4319, 10.3960, 0);
		// This is inside the service's 500 m radius, so the pass sends nothing and posts itself
		// again for the next minute.
		Phone.run(60);
		assertNull(Phone.lastSms());
		assertEquals("T1", Phone.preferences().getString("checked_in", null));

		// 1 km north.
		Phone.fix(LocationManager.GPS_PROVIDER, 63.4400, 10.3960, 0);
		// 0.009° of latitude from the check-in is about 1000 m, beyond 500 m. This pass therefore
		// sends a check-out of type auto and clears checked_in without waiting for a radio answer.
		Phone.run(60);
		assertEquals(SMS_NO, Phone.lastSms().getDestinationAddress());
		assertEquals("?io=out&st=T1&lat=-1.0&lng=-1.0&acc=-1.0&age=-1&prov=&uid=a12345&type=auto&ssn=" + Phone.SIM_SERIAL,
				Phone.lastSms().getText());
		assertEquals("", Phone.preferences().getString("checked_in", null));
	}

	@Test
	public void smsFromITrafoShowsInTheStatus() throws Exception {
		MainActivity activity = Phone.start();
		TextView status = (TextView) activity.findViewById(R.id.labelStatus);

		Phone.smsArrives("iTrafo", "Innsjekk registrert");
		assertEquals("SMS: Innsjekk registrert", status.getText().toString());
		// The label keeps the iTrafo text, so a message from any other sender leaves it unchanged.
		Phone.smsArrives("Reklame", "Tilbud");
		assertEquals("SMS: Innsjekk registrert", status.getText().toString());
	}

}
