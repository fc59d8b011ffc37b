/*
 * Shows the signed-in user's email and names and offers disconnect, password reset and account
 * deletion. The activity supplies preference storage through Tools and adds the fragment to
 * R.id.container on a fresh start. The fragment asks UserManager, using the activity as its
 * SettingsProtocol, to check the current user. Only validUserWasFound keeps the screen open; it
 * fills the fields and stores the user. Every other outcome closes the activity through
 * noUserWasFound. The buttons act on that stored user.
 */
package com.garredor.rainbow.idj.gui.UserManagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;

public class UserAccountActivity extends FragmentActivity implements SettingsProtocol {

	@Override
	public String getPreferenceValueForKey(String key) {
		// Delegates to Tools with the activity as context; UserManager gets its settings this way
		// because the fragment passes getActivity() cast to SettingsProtocol.
		return(Tools.getPreferenceValueForKey(key, this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_acount);

		// Only on a fresh start; after recreation the fragment manager restores the fragment
		// itself, and adding another would put a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	
	@Override
	public void setPreferenceValue(String key, String value) {
		Tools.setPreferenceValue(key, value, this);
	}


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements UserManager.UserManagerProtocol, View.OnClickListener {

		
		/**
		 * View references found in onCreateView; the user callbacks and onClick rely on them being
		 * set before checkCurrentUser is called.
		 */
		EditText				_email;
		EditText				_firstname;
		EditText				_lastname;
		Button 				_deleteAccountButton;
		Button 				_resetPasswordButton;
		Button 				_disconnectButton;
		
		/**
		 * Set only by validUserWasFound; the reset and delete branches of onClick use it.
		 */
		private User 			_user;

		public PlaceholderFragment() {
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager inserts the returned view into
			// the container itself.
			View rootView = inflater.inflate(R.layout.fragment_user_acount,
					container, false);
			
			_email = (EditText)rootView.findViewById(R.id.user_connect_tf_email);
			_firstname = (EditText)rootView.findViewById(R.id.user_connect_tf_firstname);
			_lastname = (EditText)rootView.findViewById(R.id.user_connect_tf_lastname);
			_deleteAccountButton = (Button)rootView.findViewById(R.id.user_account_delete_account_button);
			_deleteAccountButton.setOnClickListener(this);
			_resetPasswordButton = (Button)rootView.findViewById(R.id.user_connect_reset_password_button);
			_resetPasswordButton.setOnClickListener(this);
			_disconnectButton = (Button)rootView.findViewById(R.id.user_account_disconnect_button);
			_disconnectButton.setOnClickListener(this);
			
			// Runs only after every view is found and listener set, since the callbacks write into
			// the text fields or finish the activity. The cast requires the host to implement
			// SettingsProtocol, as UserAccountActivity does.
			UserManager.Get((SettingsProtocol)getActivity()).checkCurrentUser(this);
			return (rootView);
		}

		/* (non-Javadoc)
		 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#pendingUserWasFound(com.garredor.rainbow.api.types.User)
		 */
		@Override
		public void pendingUserWasFound(User user) {
			// This should never happen
			noUserWasFound();
		}

		/* (non-Javadoc)
		 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#userWasDisconnected(com.garredor.rainbow.api.types.User)
		 */
		@Override
		public void userWasDisconnected(User user) {
			// The user was disconnected, so no way we are here
			// This should never happen
			noUserWasFound();
		}

		/* (non-Javadoc)
		 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#validUserWasFoundButMissingPassword(com.garredor.rainbow.api.types.User)
		 */
		@Override
		public void validUserWasFoundButMissingPassword(User user) {
			// The user exists, but either has not been accepted or needs to login again
			// Both cases will make this view irrelevant
			noUserWasFound();
		}

		/* (non-Javadoc)
		 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#validUserWasFound(com.garredor.rainbow.api.types.User)
		 */
		@Override
		public void validUserWasFound(User user) {
			// Keeps the user for the reset and delete buttons, then copies its email and names
			// into the form.
			_user = user;
			_email.setText(_user.getEmail());
			_firstname.setText(_user.getFirstname());
			_lastname.setText(_user.getLastname());
		}

		/* (non-Javadoc)
		 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#noUserWasFound()
		 */
		@Override
		public void noUserWasFound() {
			// Closes the host activity; every callback except validUserWasFound ends here, and so
			// do the disconnect and delete buttons.
			getActivity().finish();
		}

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View view) {
			// Buttons are matched by identity against the stored references, so only the three
			// buttons wired in onCreateView are handled and any other view is ignored.
			if (view == _disconnectButton) {
				// The current user is disconnected through the manager, then the screen closes
				// because there is no account left to show.
				UserManager.Get((SettingsProtocol)getActivity()).disconnectCurrentUser();
				noUserWasFound();
				
			} else if (view == _resetPasswordButton) {
				// Asks the stored user to reset its password and confirms with a long toast;
				// unlike the other buttons, this leaves the screen open.
				_user.resetPassword();
				Toast alert = Toast.makeText(getActivity(), R.string.user_account_password_reset_confirmation, Toast.LENGTH_LONG);
				alert.show();
				
			} else if (view == _deleteAccountButton) {
				// Disconnects the current user first, then deletes the User kept from
				// validUserWasFound, then closes the screen.
				UserManager.Get((SettingsProtocol)getActivity()).disconnectCurrentUser();
				_user.delete();
				noUserWasFound();
			}
		}
	}
}
