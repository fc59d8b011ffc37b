/*
 * Guards the main screen behind a code and offers a small registration form. A watcher on the code
 * field compares the input with the master password from settings once both have the same length,
 * ignoring case. On a match it opens RainbowActivity and stores the entered code in the user
 * settings. On a mismatch it shows an error and clears the field. registerUser validates the name
 * and email, then sends a registration through RB_DataManager with this activity as the delegate.
 * The delegate callbacks lock the form and show progress while the request runs, then show a toast
 * with the outcome and unlock the form.
 */
package com.garredor.rainbow.idj.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

/**
 * Checks user's inputed code against the one set in settings.
 */
public class GatekeeperActivity extends Activity implements DataHandlerDelegate {

	private EditText ui_codeTextView;

	/**
	 * Called on <b>success</b>. Opens the real main screen activity.
	 */
	private void codeWasEnteredCorrectly() {

		Intent launchNextActivity = new Intent(this, RainbowActivity.class);
		launchNextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(launchNextActivity);

		// The field still holds the accepted code at this point, so that text is what gets saved
		// as the entered password.
		SettingsManager.GetInstance().getUserSettings().saveEnteredMasterPassword(getCodeTextView().getText().toString());
	}

	/**
	 * Called on <b>failure</b>. Triggers an error on UI.
	 */
	private void codeWasEnteredIncorrectly() {

		findViewById(R.id.gatekeeper_label_code_error).setVisibility(View.VISIBLE);
		// Clearing the text fires the watcher again, which lets the user start a fresh attempt.
		getCodeTextView().setText("");
	}

	/**
	 * Undoes what downloadHasStartedForRequest did: it re-enables both inputs and hides the
	 * progress bar. Both success and failure end here.
	 */
	private void downloadFinished() {

		findViewById(R.id.gatekeeper_input_register_name).setEnabled(true);
		findViewById(R.id.gatekeeper_input_register_email).setEnabled(true);
		findViewById(R.id.gatekeeper_progress_bar).setVisibility(View.GONE);
	}

	/**
	 * Lazy getter. Access through this.
	 */
	private EditText getCodeTextView() {

		// The view is looked up once and then cached, so the first call must come after
		// setContentView.
		if (ui_codeTextView == null) {
			ui_codeTextView = (EditText) findViewById(R.id.gatekeeper_input_code);
		}
		return ui_codeTextView;
	}

	
	@Override
	public void downloadHasFailedWithMessage(final String message, final RB_DataRequest dataRequest) {

		Toast.makeText(this, R.string.gatekeeper_register_request_failed, Toast.LENGTH_LONG).show();
		
		downloadFinished();
	}
	
	@Override
	public void downloadHasStartedForRequest(final RB_DataRequest dataRequest) {
		
		findViewById(R.id.gatekeeper_input_register_name).setEnabled(false);
		findViewById(R.id.gatekeeper_input_register_email).setEnabled(false);
		findViewById(R.id.gatekeeper_progress_bar).setVisibility(View.VISIBLE);
	}

	@Override
	public void downloadHasSucceeded(final RB_Data data, final RB_DataRequest dataRequest) {
		
		Toast.makeText(this, R.string.gatekeeper_register_request_confirmed, Toast.LENGTH_LONG).show();
		
		downloadFinished();
	}

	@Override
	public void downloadProgressChangedTo(final float progress, final RB_DataRequest dataRequest) { }

	@Override
	public void downloadedDataIsTheSameAsCachedOne(final RB_Data data, final RB_DataRequest dataRequest) {
		// A reply matching the cached data still counts as a confirmed registration, so the user
		// gets the success toast.
		downloadHasSucceeded(data, dataRequest);
	}

	@Override
	public void foundData(final RB_Data data, final RB_DataRequest dataRequest) { }
	
	@Override
	public void foundLocalCachedData(final RB_Data data, final RB_DataRequest dataRequest) { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gatekeeper_layout);
		getCodeTextView().addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { // callback
				CharSequence codeEntered = getCodeTextView().getText();
				String codeExpected = SettingsManager.GetInstance().getMainSettings().getMasterPassword();
				// Nothing is compared until the lengths match. With an expected "abcd", typing
				// "ab" does nothing, "abcD" is accepted, and "abce" is rejected.
				if (codeEntered != null && codeExpected.length() == codeEntered.length()) {
					if (codeExpected.equalsIgnoreCase(codeEntered.toString())) codeWasEnteredCorrectly(); else codeWasEnteredIncorrectly();
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { // no op
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) { // no op
			}
		});
	}

	/**
	 * Takes a View so that it can serve as a button's click handler.
	 */
	public void registerUser(final View view) {
		
		boolean fieldsValidated = true;
		
		EditText ui_nameTextView = (EditText) findViewById(R.id.gatekeeper_input_register_name);
		EditText ui_emailTextView = (EditText) findViewById(R.id.gatekeeper_input_register_email);

		String enteredEmail = ui_emailTextView.getText().toString();
		String enteredName = ui_nameTextView.getText().toString();

		if (enteredName == null || enteredName.length() <= 0) {
			fieldsValidated = false;
			// The error is shown on the name field itself, whose text then turns red.
			ui_nameTextView.setError(getString(R.string.gatekeeper_name_error));
			ui_nameTextView.setTextColor(Color.RED);
		} else {
			ui_nameTextView.setTextColor(Color.BLACK);
		}

		// Unlike the name field, an invalid email only turns the text red and sets no error
		// message.
		if (!Tools.isEmailAdress(enteredEmail)) {
			fieldsValidated = false;
			ui_emailTextView.setTextColor(Color.RED);
		} else {
			ui_emailTextView.setTextColor(Color.BLACK);
		}
		// Both fields are always checked, so both get colored, but the request is only sent when
		// both pass.
		if (fieldsValidated) {
			RB_DataManager.getInstance().registerAppUser(enteredName, enteredEmail, this);
		}
	}
}
