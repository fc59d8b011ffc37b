package com.garredor.rainbow.idj.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garredor.rainbow.idj.R;

/**
 * Shows an error message with an OK button. The message is kept in the arguments, so it comes back
 * when the dialog is recreated.
 */
public class ErrorDialog extends DialogFragment {

	private static final String MESSAGE_KEY = "message";

	public void setMessage(String message) {
		Bundle arguments = new Bundle();
		arguments.putString(MESSAGE_KEY, message);
		setArguments(arguments);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments() != null ? getArguments().getString(MESSAGE_KEY) : null;
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error_dialog_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
