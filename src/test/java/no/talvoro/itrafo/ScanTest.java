/*
 * Tests MainActivity's location handling, nearby scan, trafo list and check-in screen under
 * PhoneRunner. Each test starts from Phone.install() and the three trafos placed in setUp, then
 * sets a location fix, stored preferences or permissions, starts the activity and moves time on
 * with Phone.run before reading the views it built. Trafo buttons are picked out by id, and the
 * tests look up the other views by the fixed ids 995 to 1000. The last test checks
 * TrafoUtils.gcDistance on its own.
 */
package no.talvoro.itrafo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Location, the nearby scan and the trafo list. */
@RunWith(PhoneRunner.class)
public class ScanTest {

	// Where the worker stands: T2 lies 71 m away, T1 126 m, and T3 521 m, though its box holds this place.
	private static final double LAT = 63.4310;

	private static final double LNG = 10.3960;

	@Before
	public void setUp() throws Exception {
		Phone.install();
		Phone.addTrafo(1, "T1", 63.4318, 10.3978);
		Phone.addTrafo(2, "T2", 63.4305, 10.3951);
		Phone.addTrafo(3, "T3", 63.4296, 10.4060);
	}

	/**
	 * Returns the button texts in layout order, so a list compare also checks nearest-first order.
	 * The id range 1 to 994 leaves out views with no id (-1) and the fixed views from 995 up, such
	 * as the check-in button 998.
	 */
	private static List<String> trafoButtons(MainActivity activity) {
		List<String> texts = new ArrayList<String>();
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			if (view instanceof Button && view.getId() > 0 && view.getId() < 995)
				texts.add(((Button) view).getText().toString());
		}
		return texts;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyTrafosGetButtonsNearestFirst() {
		// The last argument is the fix's age: 0 here, while 200 in staleFixGivesNoButtons gets the
		// fix refused.
		Phone.fix(LocationManager.GPS_PROVIDER, LAT, LNG, 0);
		MainActivity activity = Phone.start();
		Phone.run(2);

		// T3, 521 m away, gets no button even though its box holds the position.
		assertEquals(List.of("T2", "T1"), trafoButtons(activity));
		// One line per trafo, as name, " : ", then the distance in metres to one decimal.
		assertEquals("T2 : 71.4 m\nT1 : 126.2 m\n", text(activity, R.id.labelInfo));
		// Age and time change from run to run, so they are matched only as digits.
		assertTrue(text(activity, R.id.labelStatus).matches(" Accuracy: 5.0 , Age: \\d+, Time: \\d+, Prov: gps"));
	}

	/** The scans that run in the given seconds, counted in the app's log. */
	private static int scansIn(int seconds) {
		// Clearing first makes only the "Trafocount" lines logged within this window count.
		ShadowLog.clear();
		Phone.run(seconds);
		int scans = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iTrafo"))
			if (item.msg.startsWith("Trafocount"))
				scans++;
		return scans;
	}

	@Test
	public void oneScanLoopRunsAfterARotationAResumeAndACheckOut() {
		Phone.fix(LocationManager.GPS_PROVIDER, LAT, LNG, 0);
		Phone.preferences().edit().putString("checked_in", "T1").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.recreate();
		controller.pause().resume();
		// The check-out service clears the check-in.
		Phone.preferences().edit().putString("checked_in", "").commit();
		// Gives the loop time to see the cleared check-in before any scans are counted.
		Phone.run(20);

		// One scan every 20 s.
		assertEquals(3, scansIn(60));
		assertEquals(List.of("T2", "T1"), trafoButtons(controller.get()));
	}

	@Test
	public void storedEmptyCheckInScans() {
		// An empty check-in as a restarted app reads it from the file: equal to "", but another object.
		Phone.preferences().edit().putString("checked_in", new String("")).commit();
		Phone.fix(LocationManager.GPS_PROVIDER, LAT, LNG, 0);
		MainActivity activity = Phone.start();
		Phone.run(2);

		// No view 1000 and two trafo buttons show that the app read this check-in as empty.
		assertNull(activity.findViewById(1000));
		assertEquals(List.of("T2", "T1"), trafoButtons(activity));
	}

	@Test
	public void staleFixGivesNoButtons() {
		Phone.fix(LocationManager.GPS_PROVIDER, LAT, LNG, 200);
		MainActivity activity = Phone.start();
		Phone.run(2);

		assertEquals(List.of(), trafoButtons(activity));
		assertEquals("Ingen tilgjengelig posisjon.", text(activity, R.id.labelStatus));
	}

	@Test
	public void fusedFixIsTheOneTheScanUses() {
		MainActivity activity = Phone.start();
		Phone.fix(LocationManager.FUSED_PROVIDER, LAT, LNG, 0);
		Phone.run(2);

		assertEquals(List.of("T2", "T1"), trafoButtons(activity));
		assertTrue(text(activity, R.id.labelStatus).endsWith("Prov: fused"));
	}

	@Test
	public void fusedClientWithoutPermissionShowsItsErrorCode() {
		// The fused client then fails to connect and reports error code 1, which becomes the
		// status text.
		shadowOf(Phone.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = Phone.start();

		assertEquals("Fused location error code: 1", text(activity, R.id.labelStatus));
	}

	@Test
	public void trafoListAppearsOnceTheCountMatches() {
		// With three trafos added in setUp, a stored count of 4 keeps the list out; storing 3
		// brings it in by the next scan, within 20 s.
		Phone.preferences().edit().putInt("trafo_count", 4).commit();
		MainActivity activity = Phone.start();
		Phone.run(2);
		assertNull(activity.findViewById(999));

		Phone.preferences().edit().putInt("trafo_count", 3).commit();
		Phone.run(20);
		assertNotNull(activity.findViewById(999));
	}

	@Test
	public void pickingFromTheListOpensTheCompanionView() {
		Phone.fix(LocationManager.GPS_PROVIDER, LAT, LNG, 0);
		Phone.preferences().edit().putInt("trafo_count", 3).commit();
		MainActivity activity = Phone.start();
		Phone.run(2);
		AutoCompleteTextView list = (AutoCompleteTextView) activity.findViewById(999);
		// The worker types in the list, which then has the focus.
		shadowOf(activity).setCurrentFocus(list);
		list.setText("T3");
		list.showDropDown();
		// Idling lets the drop-down filter on "T3" before the first row is picked.
		shadowOf(Looper.getMainLooper()).idle();
		list.setListSelection(0);
		list.performCompletion();
		shadowOf(Looper.getMainLooper()).idle();

		// Picking a trafo replaces the list and the trafo buttons with the check-in view: a label
		// at 996, a picker at 995, the check-in button at 998 and cancel at 997.
		assertNull(activity.findViewById(999));
		assertEquals(List.of(), trafoButtons(activity));
		assertEquals(activity.getString(R.string.ledsager_for), text(activity, 996));
		assertEquals(30, ((NumberPicker) activity.findViewById(995)).getMaxValue());
		assertEquals("Sjekk inn T3", text(activity, 998));
		// The tag is the check-in query built from the fix; LAT 63.4310 shows as 63.431 because
		// Java's double-to-string drops trailing zeros.
		assertTrue(((String) activity.findViewById(998).getTag()).startsWith("?io=in&st=T3&lat=63.431&lng=10.396&acc=5.0&age="));
		assertEquals("Avbryt", text(activity, 997));
	}

	@Test
	public void sjekkInnUtButtonClearsTheStoredCheckIn() {
		Phone.preferences().edit().putString("checked_in", "T1").commit();
		// Many phones give no line-1 number.
		shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		MainActivity activity = Phone.start();
		assertNotNull(activity.findViewById(1000));

		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			if (view instanceof Button && activity.getString(R.string.sjekk_inn_ut).equals(((Button) view).getText().toString()))
				view.performClick();
		}
		// The click clears the check-in at once; the view at 1000 goes only after time has passed.
		assertEquals("", Phone.preferences().getString("checked_in", null));
		Phone.run(10);
		assertNull(activity.findViewById(1000));
	}

	@Test
	public void gcDistanceMatchesKnownDistances() {
		// One degree along a meridian, and one degree along the 60th parallel.
		assertEquals(111195, TrafoUtils.gcDistance(59, 10, 60, 10), 1);
		assertEquals(55597, TrafoUtils.gcDistance(60, 0, 60, 1), 1);
	}

}
