/*
 * Shows a login dialog built from the dialog_login layout and passes each button press to the
 * hosting activity, handing it this fragment so it can read the fields itself. The listener is
 * captured when the fragment attaches, so the click handlers rely on onAttach having run first.
 */
package no.talvoro.itrafo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks for the username and password that fetch the config. The hosting activity gets the
 * button presses.
 */
public class LoginDialog extends DialogFragment {

	public interface LoginDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	private LoginDialogListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException at attach time if the activity does not implement
		// LoginDialogListener, so the failure shows up at attach rather than on a click.
		mListener = (LoginDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.login)
			.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null))
			.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogPositiveClick(LoginDialog.this);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onDialogNegativeClick(LoginDialog.this);
				}
			});
		return builder.create();
	}

}
