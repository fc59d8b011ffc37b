package com.garredor.rainbow.api.system_interfaces;

/**
 * A key/value store of string preferences.
 */
public interface SettingsProtocol {

    String getPreferenceValueForKey(String key);

    void setPreferenceValue(String key, String value);
}
