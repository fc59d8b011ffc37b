/*
 * Hosts the connect form from its layout and reports the outcome to whoever started it as an
 * activity result. It returns RESULT_OK when the fragment reports a connected user and
 * RESULT_CANCELED when back is pressed. Preferences go through Tools, so the fragment can use this
 * activity as its settings source.
 */
package com.garredor.rainbow.idj.gui.UserManagement;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;

public class UserConnectActivity extends FragmentActivity implements UserConnectFragment.UserConnectFragmentProtocol {

	/**
	 * Request code for callers that start this activity with startActivityForResult.
	 */
	public static final int PICK_USER_REQUEST = 10;
	
	@Override
	public String getPreferenceValueForKey(String key) {
		return(Tools.getPreferenceValueForKey(key, this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_connect);
	}

	@Override
	public void setPreferenceValue(String key, String value) {
		Tools.setPreferenceValue(key, value, this);
	}


	/* (non-Javadoc)
	 * @see com.garredor.rainbow.idj.gui.UserManagement.UserConnectFragment.UserConnectFragmentProtocol#userDidConnect(com.garredor.rainbow.api.types.User)
	 */
	@Override
	public void userDidConnect(User newUser) {
		// Only the result code reaches the caller; newUser is not put into the result.
		setResult(RESULT_OK);
		finish();
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Replaces the default back handling so the caller receives an explicit cancel before the
		// activity finishes.
		setResult(RESULT_CANCELED);
		finish();
	}
}
