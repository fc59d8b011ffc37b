/*
 * Keeps per-user values (user id, password hash, app tokens, push token, master password,
 * Bluetooth notice flag) as string preferences through the shared SystemLinkProtocol, and converts
 * numbers with StringTools. On construction it reads the stored settings version. When that
 * version differs from Version, it runs the migration step and stores the new version. The
 * original app token is copied once from the main settings and kept after that. Registering a push
 * device first stores the token locally, then builds and saves a Push record with the app id and,
 * when known, the user id.
 */
package com.garredor.rainbow.api.settings_management;

import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.system_interfaces.SystemLinkProtocol;
import com.garredor.rainbow.api.tools.StringTools;
import com.garredor.rainbow.api.types.Push;
import com.google.j2objc.annotations.ObjectiveCName;

import javax.annotation.Nonnull;

public class UserSettings
{
	public final static String USER_MASTER_PASSWORD			= "UserMasterPassword";

	private final static String USER_ID_SETTINGS_KEY		= "AppUserIdV2";
	private final static String USER_PASSWORD_SETTINGS_KEY 	= "AppUserPasswordV2";
	private final static String USER_SETTINGS_VERSION       = "UserSettingsVersion";
	private final static String ORIGINAL_APP_TOKEN          = "OriginalAppToken";
	private final static String CUSTOM_APP_TOKEN            = "CustomAppToken";
    private final static String NOTIFIED_OF_BLUETOOTH_NEED  = "NotifiedOfBluetoothNeed";
	private final static String PUSH_DEVICE_TOKEN           = "PushDeviceToken";
	/**
	 * Stored as text under USER_SETTINGS_VERSION. Any mismatch with the stored value, higher or
	 * lower, triggers migration when a UserSettings is built.
	 */
	public static int           Version                     = 1;

	private Push _pushDevice = null;

	private final SettingsManager _settingsManager;

	private SystemLinkProtocol _systemLink;

	public UserSettings( final SettingsManager settingsManager )
	{
		_settingsManager  = settingsManager;
		// The protocol is read only once, here. SystemLink must already hold it before
		// construction, because the migration check below reads a preference at once.
		_systemLink       = SystemLink.GetInstance().getSystemLink();

		migrateVersionIfNeeded();
	}

	public int getInstalledVersion()
	{
		// A missing or non-numeric value parses to StringTools.INVALID_INT (-1), since
		// Integer.parseInt throws NumberFormatException on null too.
		return StringTools.getIntFromString( _systemLink.getPreferenceValue( USER_SETTINGS_VERSION ) );
	}

	public void migrateVersionIfNeeded()
	{
		final int installedVersion = getInstalledVersion();

		// On a first run the stored value is absent, so -1 != 1 and "1" gets saved. Later
		// constructions skip this block.
		if( installedVersion != Version )
		{
			//Do version migration
			migrateSettingsFromVersion( installedVersion, Version );

			//Save the new version
			_systemLink.savePreferenceValue( USER_SETTINGS_VERSION, "" + Version );
		}
	}

	private void migrateSettingsFromVersion(int fromVersion, int toVersion)
	{
	}


	private void saveOriginalAppToken()
	{
		String originalAppToken;
		originalAppToken = _systemLink.getPreferenceValue( ORIGINAL_APP_TOKEN );
		// Null and empty both count as unset, so the token is written once. Later changes to the
		// main settings token are not picked up.
		if( originalAppToken == null || originalAppToken.length() <= 0 )
		{
			originalAppToken = _settingsManager.getMainSettings().getToken();
			_systemLink.savePreferenceValue( ORIGINAL_APP_TOKEN, originalAppToken );
		}
	}


	public String getOriginalAppToken()
	{
		String originalAppToken;
		originalAppToken = _systemLink.getPreferenceValue( ORIGINAL_APP_TOKEN );
		if( originalAppToken == null || originalAppToken.length() <= 0 )
		{
			saveOriginalAppToken();
			// Read back from the preference store, so callers see exactly what was saved.
			originalAppToken = _systemLink.getPreferenceValue( ORIGINAL_APP_TOKEN );
		}

		return originalAppToken;
	}


	public void setCustomAppToken( final String customAppToken )
	{
		_systemLink.savePreferenceValue( CUSTOM_APP_TOKEN, customAppToken );
	}


	public String getCustomAppToken()
	{
		return _systemLink.getPreferenceValue( CUSTOM_APP_TOKEN );
	}


	/**
	 * Returns the master password that the user entered the last time
	 * @return the user entered master password or null if not yet entered or available
	 */
	public String getEnteredMasterPassword()
	{
		return _systemLink.getPreferenceValue( USER_MASTER_PASSWORD );
	}


	/**
	 * Save a master password the user entered
	 * @param masterPassword the user entered master password
	 */
	public void saveEnteredMasterPassword( final String masterPassword )
	{
		_systemLink.savePreferenceValue( USER_MASTER_PASSWORD, masterPassword );
	}


	public void setUserId( final int iUserId)
	{
		// Every non-positive id is stored as "-1", which getUserId reads back as -1, the same as
		// an absent value. For example, setUserId(42) stores "42".
		if(iUserId <= 0)
		{
			_systemLink.savePreferenceValue( USER_ID_SETTINGS_KEY, "-1" );
		}
		else
		{
			_systemLink.savePreferenceValue( USER_ID_SETTINGS_KEY, "" + iUserId );
		}
	}


	public int getUserId()
	{
		return StringTools.getIntFromString( _systemLink.getPreferenceValue( USER_ID_SETTINGS_KEY ) );
	}


	@ObjectiveCName("setPushDeviceToken:forPlatform:")
	public Push setPushDevice( @Nonnull final String deviceToken,
							   @Nonnull final String devicePlatform)
	{
		// The token is stored locally before the Push record is built or saved.
		_systemLink.savePreferenceValue( PUSH_DEVICE_TOKEN, deviceToken );
		return sendPushDeviceDataToTheBackEnd( deviceToken, devicePlatform, getUserId() );
	}

	private Push sendPushDeviceDataToTheBackEnd( final String deviceToken, final String devicePlatform, final int userId )
	{
		final Push pushDevice = DataObjectManager.GetInstance().createDataOfType( Push.class, null );
		// The app id comes from the SettingsManager singleton's current settings, not from the
		// instance passed to the constructor.
		pushDevice.setApplication( SettingsManager.GetInstance().getCurrentSettings().getAppId() );
		pushDevice.setDeviceToken( deviceToken );
		pushDevice.setDeviceType( devicePlatform );
		// A cleared or unset id reads as -1, so the Push is saved without a user id.
		if( userId > 0 )
			pushDevice.setUserId( userId );
		pushDevice.save();

		return pushDevice;
	}

	public String getPushDeviceToken()
	{
		return _systemLink.getPreferenceValue( PUSH_DEVICE_TOKEN );
	}


	public void removeUserId()
	{
		// Goes through setUserId's non-positive branch, which stores "-1".
		setUserId(-1);
	}


	/**
	 *
	 * @param sUserPass if this is empty then it will actually delete the value
	 */
	public void setUserMd5Password(final String sUserPass)
	{
		// Null is ignored. Only an empty or 32-character value is stored; a 31-character string
		// leaves the old value untouched.
		if( sUserPass != null )
		{
			final int len = sUserPass.length();
			if( len == 0 || len == 32 )
			{
				_systemLink.savePreferenceValue( USER_PASSWORD_SETTINGS_KEY, sUserPass );
			}
		}
	}


	public void removeUserMd5Password()
	{
		// Uses the empty-string case above, which overwrites the stored hash with "".
		setUserMd5Password("");
	}


	public String getUserMd5Password()
	{
		return _systemLink.getPreferenceValue( USER_PASSWORD_SETTINGS_KEY );
	}


	//region
	// Bluetooth check related

	private boolean preferenceExistsForKey( String key )
	{
		String value;
		value = _systemLink.getPreferenceValue( key );
		// An empty string counts as absent, so only a non-empty stored value marks the key as set.
		return value != null && value.length() > 0;
	}

	/**
	 * @return
	 *      true if the user took care of Bluetooth requirement,
	 *      false if it still needs proper permission by the user
	 */
	public boolean isUserAwareOfBluetoothNeed()
	{
		return preferenceExistsForKey( NOTIFIED_OF_BLUETOOTH_NEED );
	}

	/**
	 * Mark that user took care of Bluetooth requirement
	 */
	public void madeUserAwareOfBluetoothNeed()
	{
		// Any non-empty value would do, because preferenceExistsForKey only tests presence.
		_systemLink.savePreferenceValue( NOTIFIED_OF_BLUETOOTH_NEED, "1" );
	}

	public boolean isBackgroundBeaconCheckAllowed()
	{
		// Permits the check without consulting any preference.
		return true;
	}

	//endregion
}
