package com.garredor.rainbow.idj.gui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;

/**
 * Asks for a custom app token, prefilled with the current one. OK hands the entered token to the
 * settings manager, which then updates the settings for that token. Message and prefilled text are
 * kept in the arguments, so they come back when the dialog is recreated.
 */
public class TextFieldDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String MESSAGE_KEY = "message";
	private static final String PREFILLED_TEXT_KEY = "prefilledText";

	private EditText _textField;

	private Bundle getOrCreateArguments() {
		if (getArguments() == null) {
			setArguments(new Bundle());
		}
		return getArguments();
	}

	public void setMessage(String message) {
		getOrCreateArguments().putString(MESSAGE_KEY, message);
	}

	public void setPrefilledText(String text) {
		getOrCreateArguments().putString(PREFILLED_TEXT_KEY, text);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getOrCreateArguments();
		View view = getActivity().getLayoutInflater().inflate(R.layout.text_field_dialog, null);
		_textField = (EditText) view.findViewById(R.id.text_field_dialog_text);
		// After a recreation the field restores what was typed
		if (savedInstanceState == null) {
			_textField.setText(arguments.getString(PREFILLED_TEXT_KEY));
		}
		return new AlertDialog.Builder(getActivity())
				.setMessage(arguments.getString(MESSAGE_KEY))
				.setView(view)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SettingsManager.GetInstance().setCustomAppToken(_textField.getText().toString());
	}
}
