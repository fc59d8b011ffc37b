/*
 * Records whether the installed app's version code is newer than the one last saved in
 * preferences, and gives the shared interface access to the cache folder and string preferences
 * through the application context. The constructor compares both codes once and saves the current
 * one, so appWasJustUpdated reports the result for this instance only.
 */
package com.garredor.rainbow.idj;

import android.content.Context;
import android.util.Log;

import com.garredor.rainbow.api.system_interfaces.SystemLinkProtocol;

public class AndroidSystemLink implements SystemLinkProtocol {
    public static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    private Context _applicationContext;
    private boolean _appWasJustUpdated = false;
    private static final int NO_VERSION_CODE = -1;

    public AndroidSystemLink(Context context) {
        _applicationContext = context;

        int code = getVersionCode();

        // Example: a stored "41" with installed 42 sets the flag and saves "42"; a stored "42"
        // leaves it false. With no stored value and a failed lookup, Math.max saves "0" rather
        // than -1.
        if (getPreviousVersionCode() < code || getPreviousVersionCode() == NO_VERSION_CODE) {
            _appWasJustUpdated = true;
            savePreferenceValue(APP_VERSION_CODE, "" + Math.max(code, 0));
        }
    }

    private int getPreviousVersionCode() {
        int previousVersionCode = NO_VERSION_CODE;

        try {
            String previousVersionCodeStr = getPreferenceValue(APP_VERSION_CODE);
            // A missing or unparsable value yields -1, which the constructor treats as a first run
            // and overwrites.
            if (previousVersionCodeStr != null) {
                previousVersionCode = Integer.parseInt(previousVersionCodeStr);
            }
        }
        catch (Exception ex) {
            Log.e("AndroidSystemLink", ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return previousVersionCode;
    }

    private int getVersionCode() {
        int version;
        try {
            version = _applicationContext.getPackageManager().getPackageInfo(_applicationContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("AndroidSystemLink", e.getLocalizedMessage());
            e.printStackTrace();
            version = NO_VERSION_CODE;
        }
        return version;
    }

    @Override
    public boolean appWasJustUpdated() {
        return _appWasJustUpdated;
    }

    @Override
    public String getCacheFolder() {
        return _applicationContext.getCacheDir().getPath();
    }

    @Override
    public String getPreferenceValue(String key) {
        return Tools.getPreferenceValueForKey(key, _applicationContext);
    }

    @Override
    public void savePreferenceValue(String key, String value) {
        Tools.setPreferenceValue(key, value, _applicationContext);
    }
}
