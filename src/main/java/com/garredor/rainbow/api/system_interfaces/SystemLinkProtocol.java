package com.garredor.rainbow.api.system_interfaces;

/**
 * The platform services that SystemLink hands on.
 */
public interface SystemLinkProtocol {

    boolean appWasJustUpdated();

    /**
     * An absolute path, with no trailing "/".
     */
    String getCacheFolder();

    String getPreferenceValue(String key);

    void savePreferenceValue(String key, String value);
}
