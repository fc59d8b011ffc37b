/*
 * Application options, each mapped to its lookup key string. Only MainMenuStyle's key lacks the
 * OPTION_ prefix.
 */
package com.garredor.rainbow.idj.model;

public enum RB_AppOption {
	QrCodeScanner("OPTION_QRCODE_READER"), MasterCode("OPTION_MASTER_CODE"),
    MainMenuStyle("MainMenuStyle"),
    RequireRegisteredUsers("OPTION_REGISTERED_USERS_ONLY");


	String _key;

	RB_AppOption(String key) {
		_key = key;
	}

	public String getKey() {
		return _key;
	}
}
