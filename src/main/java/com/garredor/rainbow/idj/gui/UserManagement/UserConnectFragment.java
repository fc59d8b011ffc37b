/*
 * Drives a register-or-login form for the current user. On every resume it asks UserManager to
 * check the user; the callbacks store or show a user through updateDisplayForUser. That method
 * maps the user's status to a UserConnectStatus, and layoutForStatus turns the status into
 * visible, enabled and labelled widgets. Submit either checks the typed password's MD5 in login
 * mode or saves the edited user; network outcomes come back through the DataObjectObserver
 * callbacks, which redo the layout. The host captured in onAttach serves both as UserManager's
 * settings source and as the receiver of userDidConnect.
 */
package com.garredor.rainbow.idj.gui.UserManagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SettingsProtocol;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;

public class UserConnectFragment extends Fragment implements UserManager.UserManagerProtocol, View.OnClickListener, DataObjectObserver {

	/**
	 * _currentStatus records which of these layoutForStatus applied last.
	 */
	enum UserConnectStatus {NoUser, WaitingValidation, ReadyToLogin, NetworkError, SendingData};
	/**
	 * Host contract: settings access plus a notification once a user has connected.
	 */
	interface UserConnectFragmentProtocol extends SettingsProtocol {
		public void userDidConnect(User newUser);
	}
	
	TextView 					_title;
	TextView 					_status;
	TextView 					_error;
	EditText 					_email;
	EditText 					_firstname;
	EditText 					_lastname;
	EditText 					_password;
	RB_Button 					_submitButton;
	RB_Button  					_resetPasswordButton;
	
	/**
	 * Set by validUserWasFoundButMissingPassword and noUserWasFound; onDestroyView unregisters
	 * this fragment from it as an observer.
	 */
	private User 				_user;
	private UserConnectFragmentProtocol _delegate;
	/**
	 * Starting at NoUser means the first validUserWasFoundButMissingPassword always passes its
	 * guard; only layoutForStatus changes this value.
	 */
	private UserConnectStatus 	_currentStatus = UserConnectStatus.NoUser;
	
	private void resetPasswordButtonClicked() {
		// Resets the password of whichever user is stored; the form itself is left as it is.
		_user.resetPassword();
		Toast alert = Toast.makeText(getActivity(), R.string.user_account_password_reset_confirmation, Toast.LENGTH_LONG);
		alert.show();
	}
	
	private void submitButtonClicked() {
		
		// Submit does nothing until a user callback has stored a user.
		if (null != _user) {
			// Clears the old error before a new attempt, so the next layoutForStatus hides the
			// label unless a new error is set.
			_error.setText("");
			// The app id and form values are copied onto the user in both modes, including login,
			// where the fields are disabled but still hold the shown values.
			_user.setApplication_id(SettingsManager.GetInstance().getMainSettings().getAppId());
			_user.setEmail(_email.getText().toString());
			_user.setFirstname(_firstname.getText().toString());
			_user.setLastname(_lastname.getText().toString());
			
			// Login mode compares the password locally. Otherwise the user is saved, and the
			// result of the save is not checked here.
			if (_currentStatus == UserConnectStatus.ReadyToLogin) {
				checkForEnteredPassword();
			} else {
				// This will send to the server all changes
				_user.save();
			}
		}
	}
	
	private void checkForEnteredPassword() {
		// The typed password is hashed with MD5 and compared with the stored hash. On a match,
		// UserManager is told first, then the host, and the error is cleared. On a mismatch, the
		// invalid-password message is shown and the form stays as it is.
		if (Tools.getMD5FromString(_password.getText().toString()).equals(_user.getMD5Password()) ) {
			UserManager.Get(_delegate).userLoggedInSuccessfully(_user);
			_delegate.userDidConnect(_user);
			_error.setText("");
			_error.setVisibility(View.GONE);
		} else {
			_error.setText(getString(R.string.user_account_password_invalid));
			_error.setVisibility(View.VISIBLE);
		}
	}
	
	private void layoutForStatus(UserConnectStatus newStatus) {
		// Recorded first because every check below reads _currentStatus rather than newStatus.
		_currentStatus = newStatus;
		
		// The password field and reset button appear only in login mode. INVISIBLE keeps the
		// password's space in the layout, while GONE collapses the button.
		if (_currentStatus == UserConnectStatus.ReadyToLogin) {
			_password.setVisibility(View.VISIBLE);
			_resetPasswordButton.setVisibility(View.VISIBLE);
		} else {
			_password.setVisibility(View.INVISIBLE);
			_resetPasswordButton.setVisibility(View.GONE);
		}
		
		// Fields are editable only for NoUser or NetworkError. For example, WaitingValidation
		// locks the fields and hides submit, while ReadyToLogin locks the fields but keeps submit
		// for the password.
		boolean 				editable = false;
		if (_currentStatus == UserConnectStatus.NoUser ||
				_currentStatus == UserConnectStatus.NetworkError) {
			editable = true;
		}
			

		if (editable || _currentStatus == UserConnectStatus.ReadyToLogin) {
			_submitButton.setVisibility(View.VISIBLE);
		} else {
			_submitButton.setVisibility(View.GONE);
		}
		
		_email.setEnabled(editable);
		_firstname.setEnabled(editable);
		_lastname.setEnabled(editable);
		

		// The event name is inserted into the login and registration status texts.
		String			eventName = SettingsManager.GetInstance().getCurrentSettings().getEventName();
		
		// NetworkError and SendingData fall to default and keep the previous title and status.
		// WaitingValidation keeps the old submit label, but the button is hidden there.
		switch (_currentStatus) {
			case ReadyToLogin:
				_title.setText(getString(R.string.user_login_title));
				// Reads the email from _user, not from the user that was passed to
				// updateDisplayForUser.
				_status.setText(getString(R.string.user_login_status, eventName, _user.getEmail()));
				_submitButton.setText(getString(R.string.user_login_submit_title));
				break;
		
			case NoUser:
				_title.setText(getString(R.string.user_register_arrival_title));
				_status.setText(getString(R.string.user_register_arrival_status, eventName));
				_submitButton.setText(getString(R.string.user_register_arrival_submit_title));
				break;
		
			case WaitingValidation:
				_title.setText(getString(R.string.user_register_waiting_title));
				_status.setText(getString(R.string.user_register_waiting_status));
				break;
				
			default:
				break;
		
		}
		
		// Error visibility follows its text, so callers set the text before calling, as
		// dataObjectDataCouldNotBeLoaded does.
		if (_error.getText().length() > 0) {
			_error.setVisibility(View.VISIBLE);
		} else {
			_error.setVisibility(View.GONE);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            // Replaces the bare cast failure with a message naming the required interface.
            _delegate = (UserConnectFragmentProtocol) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UserConnectFragmentProtocol");
        }
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity, so clicks from other views are ignored.
		if (v == _submitButton) {
			submitButtonClicked();
		} else if (v == _resetPasswordButton) {
			resetPasswordButtonClicked();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only locates widgets and wires listeners; texts and visibility are set later, once the
		// user check started in onResume calls back.
		View view = inflater.inflate(R.layout.fragment_user_connect,
				container, false);
		
		_title = (TextView)view.findViewById(R.id.user_connect_label_title);
		_status = (TextView)view.findViewById(R.id.user_connect_label_status);
		_error = (TextView)view.findViewById(R.id.user_connect_label_error);
		_email = (EditText)view.findViewById(R.id.user_connect_tf_email);
		_firstname = (EditText)view.findViewById(R.id.user_connect_tf_firstname);
		_lastname = (EditText)view.findViewById(R.id.user_connect_tf_lastname);
		_password = (EditText)view.findViewById(R.id.user_connect_tf_password);
		_submitButton = (RB_Button)view.findViewById(R.id.user_connect_submit_button);
		_submitButton.setOnClickListener(this);
		_resetPasswordButton = (RB_Button)view.findViewById(R.id.user_connect_reset_password_button);
		_resetPasswordButton.setOnClickListener(this);
		
		return view;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		// The check runs on every resume, after the views exist, so each return to the foreground
		// refreshes the form.
		super.onResume();
		
		// Check the status of the current user
		UserManager.Get(_delegate).checkCurrentUser(this);
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#validUserWasFound(com.garredor.rainbow.api.types.User)
	 */
	@Override
	public void validUserWasFound(User user) {
		// A user that exists only locally is ignored here; any other valid user is passed straight
		// to the host.
		if (!user.existsOnlyLocally()) {
			_delegate.userDidConnect(user);
		}
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#validUserWasFoundButMissingPassword(com.garredor.rainbow.api.types.User)
	 */
	@Override
	public void validUserWasFoundButMissingPassword(User user) {
		// Once in login mode, repeated resume checks neither replace the stored user, add this
		// observer again nor redraw the form.
		if (_currentStatus != UserConnectStatus.ReadyToLogin) {
			
			_user = user;
			_user.addObserver(this);
			updateDisplayForUser(_user);
		}
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#pendingUserWasFound(com.garredor.rainbow.api.types.User)
	 */
	@Override
	public void pendingUserWasFound(User user) {
		// The user is displayed but not stored in _user and not observed.
		updateDisplayForUser(user);
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#userWasDisconnected(com.garredor.rainbow.api.types.User)
	 */
	@Override
	public void userWasDisconnected(User user) {
		// Takes the same path as having no user, so a new user is attempted.
		noUserWasFound();
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.user_management.UserManager.UserManagerProtocol#noUserWasFound()
	 */
	@Override
	public void noUserWasFound() {
		// Attempt to create a new user
		_user = UserManager.Get(_delegate).tryToCreateUserFor(this);
		// The user from tryToCreateUserFor is stored and displayed. If it exists only locally, the
		// form shows the empty registration layout.
		updateDisplayForUser(_user);
	}
	
	private void updateDisplayForUser(User user) {
		// Defaults to NoUser. A user that exists only locally keeps the typed fields and gets the
		// registration layout, as does a user whose status is neither Accepted nor
		// PendingApproval.
		UserConnectStatus		status = UserConnectStatus.NoUser;
		
		if (!user.existsOnlyLocally()) {
			_email.setText(user.getEmail());
			_firstname.setText(user.getFirstname());
			_lastname.setText(user.getLastname());
			
			switch (user.getStatus()) {
				case Accepted:
					status = UserConnectStatus.ReadyToLogin;
					break;
					
				case PendingApproval:
					status = UserConnectStatus.WaitingValidation;
					break;

				default:
					break;
			}
		}

		layoutForStatus(status);
	}


	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.retriever.DataObjectObserver#dataObjectNetworkProgressChanged(com.garredor.rainbow.api.types.DataObject, float)
	 */
	@Override
	public void dataObjectNetworkProgressChanged(DataObject object, float progress) {
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.retriever.DataObjectObserver#dataObjectDataCouldNotBeLoaded(com.garredor.rainbow.api.types.DataObject, int, java.lang.String)
	 */
	@Override
	public void dataObjectDataCouldNotBeLoaded(DataObject object, int errorCode,
			String errorMessage) {
		// The error text is set before the layout so that layoutForStatus makes the label visible.
		_error.setText(getString(R.string.network_error));
		layoutForStatus(UserConnectStatus.NetworkError);
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.retriever.DataObjectObserver#dataObjectDoesNotExist(com.garredor.rainbow.api.types.DataObject)
	 */
	@Override
	public void dataObjectDoesNotExist(DataObject object) {
		// Falls back to the registration layout; the error text is left as it was.
		layoutForStatus(UserConnectStatus.NoUser);
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.retriever.DataObjectObserver#dataObjectStartedNetworkOperation(com.garredor.rainbow.api.types.DataObject)
	 */
	@Override
	public void dataObjectStartedNetworkOperation(DataObject object) {
	}

	/* (non-Javadoc)
	 * @see com.garredor.rainbow.api.retriever.DataObjectObserver#dataObjectWasUpdated(com.garredor.rainbow.api.types.DataObject)
	 */
	@Override
	public void dataObjectWasUpdated(DataObject object) {
		// Assumes every observed object is a User, as only _user is registered here.
		User		user = (User)object;
		updateDisplayForUser(user);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		// Stops observing so later network callbacks do not write into views of a destroyed
		// hierarchy.
		super.onDestroyView();
		if (null != _user) {
			_user.removeObserver(this);
		}
	}
}
