package com.garredor.rainbow.api.settings_management;

import com.garredor.rainbow.api.retriever.ApiError;
import com.garredor.rainbow.api.retriever.ApiProtocol;
import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.tools.FileTools;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.File;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.json.JSONArray;

/**
 * Management and storage of global application settings and options.
 * Loads a list of settings (from an on-disk cache file or from the server) and exposes one main settings (the first of the list)
 * and one active settings, which is selected dynamically depending on the current locale.
 */
public class SettingsManager implements Callback<String>
{
    /**
     * canSetCustomAppToken compares the original app token against these two values.
     */
    public static final String TEST_APP_TOKEN = "YOUR_TEST_APP_TOKEN";
    public static final String RAINBOW_SHOW_TOKEN = "YOUR_RAINBOW_SHOW_TOKEN";
    public static final String APPSETTINGS_DEFAULT_FILE = "appsettings_default.json";
    private static SettingsManager s_instance;
    private String _locale;
    private AppSettings _mainAppSettings;
    private AppSettings _currentAppSettings;
    private UserSettings _userSettings;
    /**
     * The order of this list matters. Entry 0 is always the main settings, and the locale search
     * scans the entries in order.
     */
    private ArrayList<AppSettings> _settingsList = new ArrayList<>(3);

    /**
     * Observers instances to be notified right away after settings have been updated.
     */
    private ArrayList<AppSettingsObserver> _observers = new ArrayList<>(3);

    // Private constructor
    private SettingsManager()
    {
        // First init for user settings
        _userSettings = new UserSettings(this);

        // Next check the cache file, restoring the default settings file if needed
        checkAppSettingsCacheFile();

        // And then load settings from the cache
        File localSettingsFile = getLocalSettingsCacheFile();
        // The locale is still null at this point, so the main settings become the current ones. No
        // observer is registered yet, and addObserver later delivers the current settings right
        // away.
        loadSettingsFromFile(localSettingsFile);
    }

    /**
     * Static shared instance of the settings manager
     *
     * @return SettingsManager : the single shared current instance of the SettingsManager
     */
    @Nonnull
    public static SettingsManager GetInstance()
    {
        if (s_instance == null)
        {
            s_instance = new SettingsManager();
        }
        return s_instance;
    }

    /**
     * Drops the current shared instance, so that a fresh settings manager gets created on next access.
     */
    public static void DestroyInstance()
    {
        // Loaded settings and registered observers are dropped with the instance. The next
        // GetInstance call re-reads the cache file.
        s_instance = null;
    }

    // Settings control

    /**
     * Define the new active locale to the settings manager.
     * Locales should be codes like "en" or "fr_FR", with the language first. The parameter
     * can be given in the java or the iso format.
     *
     * @param localeCode code for the selected locale
     */
    public void setLocale(String localeCode)
    {
        // Check if a refresh is needed
        boolean needsRefresh = (localeCode != _locale);

        // Update the current locale
        _locale = localeCode;

        // If the locale needs to be refreshed, we'll need to compute the newly best available settings for this locale
        if (needsRefresh)
        {
            // Reselecting may change the current settings, which notifies the observers.
            selectBestSettingsForDevice();
        }
    }

    /**
     * Triggers a download of the settings list from the server, if an update URL is known.
     */
    public void updateAppSettingsFile()
    {
        // Main settings URL by default, updated if a custom token has been set
        String liveSettingsUrl = getAppSettingsUpdateUrl();

        // The URL is null until main settings have been loaded, and in that case nothing is
        // downloaded.
        if (liveSettingsUrl != null)
        {
            // The file goes to the cache folder, and the result arrives asynchronously through
            // success or failure on this instance.
            RestApi httpApi = ApiProtocol.GetInstance().getApi();

            // Download the file using the stream-based HTTP API (it's not a JSON request)
            NetworkRequest req = NetworkRequest.networkRequestForFileDownload(liveSettingsUrl, new File(SystemLink.GetInstance().getSystemLink().getCacheFolder(), "downloaded_appsettings.json").getAbsolutePath());
            // This instance handles the download result callbacks.
            httpApi.downloadFileFor(req, this);
        }
    }

    /**
     * Compute the full absolute URL of the updated app settings file - with custom token included if some apply.
     *
     * @return valid URL to the proper update. May be the standard app URL and token, or may be changed if some custom token is currently active
     */
    private String getAppSettingsUpdateUrl()
    {
        String appSettingsUpdateUrl = null;

        if (_mainAppSettings != null)
        {
            appSettingsUpdateUrl = _mainAppSettings.getSelfUpdateUrl();

            // Check if we have some custom token set
            String customToken;
            // Only a non-empty custom token is applied. Every occurrence of the original token in
            // the update URL is replaced.
            if (((customToken = getUserSettings().getCustomAppToken()) != null) && (customToken.length() > 0))
            {
                // Replace any occurence of the "original" token with the custom token in the update URL.
                appSettingsUpdateUrl = appSettingsUpdateUrl.replaceAll(_mainAppSettings.getToken(), customToken);
            }
        }

        return appSettingsUpdateUrl;
    }

    /**
     * Loads a settings file, which then provides the active settings for this app.
     *
     * @param settingsFile the file containing the settings
     */
    public void loadSettingsFromFile(File settingsFile)
    {
        // Load the file in memory
        try
        {
            String fileData = FileTools.readTextFile(settingsFile);
            JSONArray appSettingsList = new JSONArray(fileData);
            // An empty array leaves the current list, main settings and current settings
            // untouched.
            if (appSettingsList.length() > 0)
            {
                // First reset the current list of known settings
                _settingsList.clear();

                // Change the current dataset, now that we've successfully loaded the full thing
                for (int idxSetting = 0; idxSetting < appSettingsList.length(); idxSetting++)
                {
                    AppSettings settings = new AppSettings(appSettingsList.getJSONObject(idxSetting));
                    _settingsList.add(settings);
                }

                // First entry is always the default settings
                _mainAppSettings = _settingsList.get(0);

                // Compute the best settings for the selected locale
                selectBestSettingsForDevice();
            }
        } catch (Exception e)
        {
            // Read and parse errors are only logged, and the caller is not told about them.
            System.out.println("Settings Manager : unable to read settings file " + settingsFile.getAbsolutePath());
            System.out.println(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /* Internal methods for controlling the settings manager */

    /**
     * Based on the current settings list, select the best AppSettings object
     * to be used as the active settings for this app.
     */
    private void selectBestSettingsForDevice()
    {
        // The locale search below runs only when a locale is set, more than one settings entry
        // exists and the main settings do not already match the locale. Otherwise the main
        // settings are used.
        AppSettings bestSettings = _mainAppSettings;

        // By default, use the app default settings, unless a better locale-specific settings suits
        // the current device usage.
        if ((_locale != null) && (_settingsList.size() > 1) && !bestSettings.getLocale().equalsIgnoreCase(_locale))
        {
            // Fit to iso format if needed
            _locale = _locale.replace('-', '_');

            // Extract the current language to perform a selection of the best matching locale, if
            // we don't find the exact match
            String locLang;
            // Examples: "fr-FR" becomes "fr_FR" with language "fr". "de" is used as is. "german",
            // and "_FR" (underscore at index 0, length 3), both fall back to "en".
            int langLength = _locale.indexOf('_');
            if (langLength <= 0)
            {
                if (_locale.length() != 2)
                {
                    // no usable locale : fall back to english
                    locLang = "en";
                } else
                {
                    locLang = _locale;
                }
            } else
            {
                locLang = _locale.substring(0, langLength).toLowerCase();
            }

            AppSettings backupSettings = null;
            boolean settingsFound = false;
            boolean matchFound = false;
            int idxSettings = 0;

            // A do-while is enough here because the list is known to hold at least two entries.
            do
            {
                AppSettings curSettings = _settingsList.get(idxSettings);
                String curSettingsLocale = curSettings.getLocale();

                // Exact lang/country match has the highest priority
                if (curSettingsLocale.equalsIgnoreCase(_locale))
                {
                    // We've found an exact locale match. Let's stop the custom locale search here
                    bestSettings = curSettings;
                    // An exact match ends the scan and takes priority over any language match
                    // found earlier.
                    settingsFound = true;
                } else
                {
                    // No exact lang/country match : look for a language match.
                    if (!curSettingsLocale.toLowerCase().startsWith(locLang))
                    {
                        // In case we never find any matching lang/country nor any lang match, we'll save the
                        // 'en' (english default) version as an alternative
                        if (backupSettings == null)
                        {
                            // The backup is the first entry whose locale starts with "en"
                            // (case-sensitive) and does not match the language.
                            if (curSettingsLocale.startsWith("en"))
                            {
                                backupSettings = curSettings;
                            }
                        }
                    } else
                    {
                        // Locale lang found : we'll use that settings
                        bestSettings = curSettings;
                        // The scan continues after a language match, so a later language match
                        // replaces an earlier one unless an exact match comes first.
                        matchFound = true;
                    }
                }

                idxSettings++;

            } while (!settingsFound && (idxSettings < _settingsList.size()));

            // In case of no match at all, use backup english version if found, or the default appsettings otherwise.
            // In the case of an exact match not found, use the one with the correct lang
            if (!settingsFound && !matchFound && (backupSettings != null))
            {
                // If there is no match and no English backup, bestSettings stays as the main
                // settings.
                bestSettings = backupSettings;
            }
        }

        // This compares object identity. A reloaded file always creates new AppSettings objects,
        // so a reload notifies observers even when the content is the same.
        boolean useSwitchedSettings = (bestSettings != _currentAppSettings);
        _currentAppSettings = bestSettings;

        // If the currently used settings have been changed, notify the observers
        if (useSwitchedSettings)
        {
            notifySettingsChanged();
        }
    }

    //////////////////////////////////
    // Observation on settings loading
    //////////////////////////////////
    private void notifySettingsChanged()
    {
        for (AppSettingsObserver observer : _observers)
        {
            // The list is iterated directly. An observer that adds or removes observers from
            // inside this callback makes the ArrayList iterator throw
            // ConcurrentModificationException.
            observer.appSettingsUpdated(this, getCurrentSettings());
        }
    }

    /**
     * Computes the file path for the cached app settings
     *
     * @return File of the appsettings local cache file
     */
    private File getLocalSettingsCacheFile()
    {
        SystemLink sysLink = SystemLink.GetInstance();
        return new File(sysLink.getSystemLink().getCacheFolder(), "appsettings.json");
    }

    /**
     * The cache is deleted right after an app update, so the check below then restores the bundled
     * default file.
     */
    private void checkAppSettingsCacheFile()
    {
        File appSettingsPath = getLocalSettingsCacheFile();
        SystemLink sysLink = SystemLink.GetInstance();

        // Check if the app was just updated. If yes, we will delete the current cache file
        if (sysLink.getSystemLink().appWasJustUpdated())
        {
            deleteAppSettingsCacheFile();
        }

        // If the cache file can't be read, we delete any existing file and we copy the
        // default file to the cache folder
        if (!FileTools.canReadFile(appSettingsPath, true))
        {
            deleteAppSettingsCacheFile();

            try
            {
                FileTools.copyStream(this.getClass().getClassLoader().getResourceAsStream(APPSETTINGS_DEFAULT_FILE), appSettingsPath);
            } catch (Exception e)
            {
                System.out.println("Error : unable to copy default app settings file");
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    private void deleteAppSettingsCacheFile()
    {
        File appSettingsPath = getLocalSettingsCacheFile();
        if (appSettingsPath.exists())
        {
            try
            {
                //noinspection ResultOfMethodCallIgnored
                appSettingsPath.delete();
            } catch (Exception e)
            {
                System.out.println("Error : unable to delete cached app settings file");
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Copy an app settings file to the local cache, so that it is loaded on the next app launches.
     *
     * @param appSettingsFile full file path to a settings file to be loaded during the next app launches
     */
    private void copyFileToCache(String appSettingsFile)
    {
        File inputFile = new File(appSettingsFile);
        File cacheFile = getLocalSettingsCacheFile();

        // Copying to the cache makes the next launch start from the downloaded settings.
        FileTools.copyFile(inputFile, cacheFile);
    }


    /////////////////////////
    // Callback implementation
    /////////////////////////
    @Override
    public void success(String appsettingsFilePath, int returnCode, NetworkRequest req)
    {
        // Replace the settings with this new loaded one
        AppSettings previousMainSettings = _mainAppSettings;
        loadSettingsFromFile(new File(appsettingsFilePath));

        // And, once it loaded as a settings list, copy it to the internal cache
        if (_mainAppSettings != previousMainSettings)
        {
            copyFileToCache(appsettingsFilePath);
        }
    }

    @Override
    public void failure(ApiError error, NetworkRequest req)
    {
        // A failed download is only logged, and the current settings stay active.
        System.out.println("SettingsManager : Request " + req.toString() + " Error : " + error.toString());
    }

    @Override
    public void progressChanged(float progress, NetworkRequest req)
    {
        // No specific message to display
    }

    ////////////////////////
    // Observers management
    ////////////////////////

    public void deleteObserver(AppSettingsObserver observer)
    {
        _observers.remove(observer);
    }

    public void addObserver(AppSettingsObserver observer)
    {
        // The same observer can be added twice, and it is then notified twice for each change.
        _observers.add(observer);

        // Directly notify the observer of the current settings, if they are already known
        if (_currentAppSettings != null)
        {
            // A new observer receives the current settings right away, so it does not have to wait
            // for the next change.
            observer.appSettingsUpdated(this, _currentAppSettings);
        }
    }

    ////////////////////////
    // Settings accessors //
    ////////////////////////

    /**
     * Return the active settings, using the locale-specific settings, or default
     * settings if no matching one was loaded.
     *
     * @return AppSettings object, usable to retrieve all its various settings.
     */
    public AppSettings getCurrentSettings()
    {
        return _currentAppSettings;
    }

    /**
     * Returns the main settings object, the first loaded one, ignoring locale
     *
     * @return AppSettings : the default loaded settings.
     */
    public AppSettings getMainSettings()
    {
        return _mainAppSettings;
    }

    /**
     * Return the object managing the user-scope settings and options
     *
     * @return UserSettings : the object storing user-defined settings and options
     */
    public UserSettings getUserSettings()
    {
        return _userSettings;
    }

    ///////////////////////////////////////
    // Methods for checking development app
    ///////////////////////////////////////

    /**
     * Returns true if the current app can use a custom app token, which is only the case
     * when its original token is one of the generic tokens.
     *
     * @return true if a custom app token is allowed
     */
    public boolean canSetCustomAppToken()
    {
        boolean switchAllowed = false;
        String originalToken = getUserSettings().getOriginalAppToken();

        if (originalToken.equals(RAINBOW_SHOW_TOKEN) || originalToken.equals(TEST_APP_TOKEN))
        {
            switchAllowed = true;
        }

        return switchAllowed;
    }

    /**
     * Replaces the current activation token by a custom one and updates the settings from it.
     * No check is performed on the new value of the token.
     *
     * @param customToken the new token to use to replace the current active token
     */
    public void setCustomAppToken(String customToken)
    {
        // A null token is ignored. An empty token is saved, but getAppSettingsUpdateUrl then
        // ignores it and uses the main update URL.
        if (customToken != null)
        {
            // Save the custom token in the user settings
            getUserSettings().setCustomAppToken(customToken);

            // Update the app settings file from this custom address instead
            updateAppSettingsFile();
        }
    }

    /**
     * Interface implemented by all the observer classes, to be notified of settings updates.
     */
    public interface AppSettingsObserver
    {
        /**
         * This annotation fixes the Objective-C method name used when this interface is translated
         * with j2objc.
         */
        @ObjectiveCName("appSettingsUpdatedBy:withSettings:")
        void appSettingsUpdated(@Nonnull SettingsManager settingsManager, @Nonnull AppSettings activeSettings);
    }
}
