/*
 * Hosts the connect form on a screen that cannot be left with back. Once the fragment reports a
 * connected user, it starts RainbowActivity without a transition animation. Preferences go through
 * Tools, so the fragment can use this activity as its settings source.
 */
package com.garredor.rainbow.idj.gui.UserManagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.RainbowActivity;

public class UserGatekeeperActivity extends FragmentActivity implements UserConnectFragment.UserConnectFragmentProtocol {

	@Override
	public String getPreferenceValueForKey(String key) {
		return(Tools.getPreferenceValueForKey(key, this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_gatekeeper);
	}

	@Override
	public void setPreferenceValue(String key, String value) {
		Tools.setPreferenceValue(key, value, this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Prevents from closing
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.idj.gui.UserManagement.UserConnectFragment.UserConnectFragmentProtocol#userDidConnect(com.garredor.rainbow.api.types.User)
	 */
	@Override
	public void userDidConnect(User newUser) {
		// Opens the main screen with no animation; this activity does not finish itself here.
		Intent			intent = new Intent(this, RainbowActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
}
