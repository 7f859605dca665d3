/*
 * Tests the login dialog and config download against a local HTTPS server that each test starts
 * from stubs/config.json with one accepted username and password. A valid login fills the trafo
 * table and stores the SMS number, trafo count and user id, and later requests carry that id. A
 * wrong password or a malformed username stores nothing, and cancelling or having no network
 * leaves the app without config. The server is stopped after each test, which frees the port for
 * the next one.
 */
package no.talvoro.itrafo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import configserver.ConfigServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login and config download, against the config server stand-in. */
@RunWith(PhoneRunner.class)
public class LoginTest {

	private static final String FETCHING = "Henter konfigurasjonsdata .... ";

	private HttpsServer server;

	@Before
	public void setUp() throws Exception {
		Phone.install();
		server = ConfigServer.start(443, Files.readAllBytes(Paths.get("stubs/config.json")), "a12345", "hemmelig");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs the main looper until the download has ended, for at most 30 s. */
	private static String labelInfoAfterDownload(MainActivity activity) throws InterruptedException {
		TextView labelInfo = (TextView) activity.findViewById(R.id.labelInfo);
		// Each round sleeps 100 ms of real time and then drains the main looper, so results posted
		// back from the download get handled. The 300 rounds cap the wait at about 30 s, after
		// which the label is returned as it stands.
		for (int i = 0; i < 300 && labelInfo.getText().toString().equals(FETCHING); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return labelInfo.getText().toString();
	}

	@Test
	public void validLoginStoresTheConfig() throws Exception {
		MainActivity activity = Phone.start();
		Phone.login("a12345", "hemmelig");

		assertEquals("Data hentet fra server.", labelInfoAfterDownload(activity));
		// The names come back in id order because getTrafoNames sorts by id.
		assertArrayEquals(new String[] { "T101 Torvet", "T102 Kongens gate", "T103 Bakklandet", "T104 Ila", "T105 Lade" },
				new TrafoDBHandler(activity).getTrafoNames());
		assertEquals("+4790000000", Phone.preferences().getString("sms_no", null));
		assertEquals(5, Phone.preferences().getInt("trafo_count", 0));
		assertEquals("a12345", Phone.preferences().getString("user_id", null));
		// The requests that follow carry the username.
		Phone.fix(LocationManager.GPS_PROVIDER, 63.4310, 10.3960, 0);
		// Twenty seconds let the scan run on this fix and put up button 101, whose tag is its
		// request.
		Phone.run(20);
		assertTrue(((String) activity.findViewById(101).getTag()).endsWith("&uid=a12345&type=butt"));
	}

	@Test
	public void wrongPasswordStoresNothing() throws Exception {
		MainActivity activity = Phone.start();
		Phone.login("a12345", "feil");

		String result = labelInfoAfterDownload(activity);
		// The exact failure text is not pinned down; the test only requires that the download
		// ended without reporting success.
		assertFalse(result.equals(FETCHING) || result.equals("Data hentet fra server."));
		// An empty table gives a zero-length array, which shows that no trafo row was written.
		assertEquals(0, new TrafoDBHandler(activity).getTrafoNames().length);
		assertNull(Phone.preferences().getString("sms_no", null));
	}

	@Test
	public void invalidUsernamesFetchNothing() {
		// Too short, a wrong first letter, and a rest that is not a number.
		for (String username : new String[] { "a123", "b12345", "a12x45" }) {
			MainActivity activity = Phone.start();
			Phone.login(username, "hemmelig");
			// Each of these usernames is turned away before any download starts: the info label
			// stays empty and no user id is stored.
			assertEquals("", ((TextView) activity.findViewById(R.id.labelInfo)).getText().toString());
			assertNull(Phone.preferences().getString("user_id", null));
		}
	}

	@Test
	public void cancelLeavesTheAppWithoutConfig() {
		MainActivity activity = Phone.start();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// With the login cancelled, the info label reports that config data is missing.
		assertEquals("Applikasjonen mangler konfigurasjonsdata.",
				((TextView) activity.findViewById(R.id.labelInfo)).getText().toString());
	}

	@Test
	public void noNetworkGivesANoticeInsteadOfTheDialog() {
		ConnectivityManager connectivity = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. The test then expects the init notice as a
		// toast and no login dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity activity = Phone.start();

		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.init_missing_info), ShadowToast.getTextOfLatestToast());
	}

}
