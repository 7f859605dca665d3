package no.talvoro.itrafo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts iTrafo on the phone that Robolectric plays, as Android does, and prints what the screen
 * shows. Not a test: run it with -Dtest=Launcher (see README). What the user types in the login
 * dialog may be given as -Dusername and -Dpassword, and the phone's GPS fix as -Dlat and -Dlng.
 */
@RunWith(PhoneRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Phone.install();
		MainActivity activity = Phone.start();
		run(3);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (System.getProperty("username") != null && dialog != null && dialog.isShowing()) {
			Phone.login(System.getProperty("username"), System.getProperty("password", ""));
			run(5);
		}
		if (System.getProperty("lat") != null) {
			Phone.fix(LocationManager.GPS_PROVIDER, Double.parseDouble(System.getProperty("lat")),
					Double.parseDouble(System.getProperty("lng")), 0);
			// The scan loop looks again every 20 s.
			run(25);
		}

		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.findViewById(R.id.mainLayout));
		if (ShadowToast.getLatestToast() != null)
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog ==");
			print(dialog.getWindow().getDecorView());
		}
	}

	/** Lets the main looper run for the given seconds, with half a real second each for the network. */
	private static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof NumberPicker)
			System.out.println("[NumberPicker] " + ((NumberPicker) view).getValue());
		else if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("[" + view.getClass().getSimpleName() + "] " + text.getText()
					+ (text.getHint() != null && text.getText().length() == 0 ? "(" + text.getHint() + ")" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}

}
