package com.garredor.rainbow.api.settings_management;

import com.garredor.rainbow.api.types.Beacon;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.MainMenuStyle;
import com.garredor.rainbow.api.types.Module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide settings management
 */
public class AppSettings extends DataObject
{

    public AppSettings(JSONObject objectData)
    {
        super(objectData);
    }

    /**
     * Base URL to use for all requests to the backoffice on the server.
     * All request URLs should start with this base url.
     *
     * @return String : the base url
     */
    public String getBackofficeUrl()
    {
        // This value is also the base against which every URL key of these settings is resolved by
        // getUrl.
        return getString("BaseURL");
    }

    /**
     * Self update URL : a string containing the full url of the live settings to use.
     *
     * @return String : a url returning a formatted JSON settings
     */
    public String getSelfUpdateUrl()
    {
        return getUrl("SettingsURL");
    }

    /**
     * Returns the authentication token of the application.
     *
     * @return String : the current live application's token
     */
    public String getToken()
    {
        return getString("Token");
    }

    /**
     * Language/Locale code for those settings.
     *
     * @return the lang/locale of this settings (like 'fr', 'en', 'it', 'en_GW', etc.)
     */
    public String getLocale()
    {
        return getString("locale");
    }

    /**
     * Feed item interface style
     *
     * @return Int value, matching the type of feed interface.
     */
    public int getFeedStyle()
    {
        return getInt("FeedStyle");
    }

    /**
     * Main Menu display style, read from the options (as a number or a numeric string).
     *
     * @return MainMenuStyle, IconGrid if the option is not set.
     */
    public MainMenuStyle getMainMenuStyle()
    {
        // The option may be a number or a numeric string. Any other type leaves the IconGrid
        // default.
        Object menuStyleValue = getOptionValue("MainMenuStyle");
        MainMenuStyle menuStyle = MainMenuStyle.IconGrid;

        if (menuStyleValue != null)
        {
            if (menuStyleValue instanceof String)
            {
                // The string must hold a decimal integer, since it goes through Integer.parseInt,
                // which throws NumberFormatException otherwise.
                menuStyle = MainMenuStyle.typeFromID(Integer.parseInt((String) menuStyleValue));
            } else if (menuStyleValue instanceof Integer)
            {
                menuStyle = MainMenuStyle.typeFromID((Integer) menuStyleValue);
            }
        }

        return menuStyle;
    }

    /**
     * Returns the total number of modules to be displayed on the main menu of this app
     *
     * @return Integer value
     */
    public int getModuleCount()
    {
        return getModuleList().length();
    }

    /**
     * a module description at a given index, for embedding into a menu
     *
     * @param modIndex 0-based index of a module, in the module list
     *
     * @return Module : a structure containing the data of a custom menu position, or null if it can't be read
     */
    public Module getModuleAtIndex(int modIndex)
    {
        Module module = null;
        try
        {
            // org.json throws JSONException for an index out of range or an entry that is not an
            // object. That exception is caught below, so the method returns null.
            JSONObject moduleDesc = getModuleList().getJSONObject(modIndex);
            module = new Module(moduleDesc);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return module;
    }

    /**
     * List of all custom module to be put onto the main menu of this app.
     *
     * @return JSONArray : array of custom module menu definitions.
     */
    private JSONArray getModuleList()
    {
        return getSubArray("ModuleList");
    }

    /**
     * Returns the total number of custom URL feeds
     *
     * @return Integer value
     */
    public int getFeedCount()
    {
        return getFeedList().length();
    }

    /**
     * a custom feed description at a given index
     *
     * @param feedIndex index of a custom feed in the feed list
     *
     * @return Module : a structure containing the data of a custom feed definition, or null if it can't be read
     */
    public Module getFeedAtIndex(int feedIndex)
    {
        Module feed = null;
        try
        {
            // Same handling as getModuleAtIndex: a bad index or a non-object entry gives null.
            JSONObject feedDesc = getFeedList().getJSONObject(feedIndex);
            feed = new Module(feedDesc);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return feed;
    }

    /**
     * List of the content feeds for this application
     *
     * @return JSONArray : array of custom content feeds.
     */
    private JSONArray getFeedList()
    {
        return getSubArray("FeedList");
    }

    /**
     * Is login required to use this application
     *
     * @return true if the "Registered" option is enabled in the user options
     */
    public boolean registeredUserRequired()
    {
        return isOptionEnabled("OPTION_REGISTERED_USERS_ONLY");
    }

    /**
     * True if the QR code option is enabled (to display the QR code reader or not)
     *
     * @return true if we should add the QR code reading option to the main menu
     */
    public boolean hasQrCodeOption()
    {
        return isOptionEnabled("OPTION_QRCODE_READER");
    }

    /**
     * Check if a options is set to true, with a strict boolean value, or a 0/1, or even a true/false String.
     *
     * @param optName Option name to check for a boolean value
     *
     * @return true if the option exists and its value converts to true.
     */
    private boolean isOptionEnabled(String optName)
    {
        boolean isEnabled = false;
        Object objValue = getOptionValue(optName);
        if (objValue != null)
        {
            isEnabled = boolValueForObject(objValue);
        }

        return isEnabled;
    }

    /**
     * Retrieve and return the value of a generic option
     *
     * @param optName Name/Code name of the option to lookup
     *
     * @return Object : the option value matching this name. Might be a string, an Integer, a Boolean...
     */
    private Object getOptionValue(String optName)
    {
        Object objValue = null;
        JSONObject optionList = this.getSubObject("Options");
        // The has() check returns null for an absent key instead of going through the exception
        // path. A missing "Options" object also gives null.
        if ((optionList != null) && optionList.has(optName))
        {
            try
            {
                objValue = optionList.get(optName);
            } catch (JSONException ignored)
            {
            }
        }

        return objValue;
    }

    /**
     * Converts a generic object (String, Int or boolean) to a boolean value
     *
     * @param jsonObject Generic object value to convert
     *
     * @return boolean : true for a true Boolean, a "true" string (case insensitive) or a non-zero
     * integer. False in all other cases.
     */
    protected boolean boolValueForObject(Object jsonObject)
    {
        boolean boolVal = false;
        if (jsonObject instanceof Boolean)
        {
            //noinspection UnnecessaryUnboxing
            boolVal = ((Boolean) jsonObject).booleanValue();
        } else if (jsonObject instanceof String)
        {
            // Boolean.parseBoolean returns true only for "true", ignoring case. Strings such as
            // "1" or "yes" give false.
            boolVal = Boolean.parseBoolean((String) jsonObject);
        } else if (jsonObject instanceof Integer)
        {
            // Only Integer values are handled. Other number types, such as Long or Double, fall
            // through to false.
            boolVal = ((Integer) jsonObject != 0);
        }

        return boolVal;
    }

    /**
     * Main menu background image if it exists
     *
     * @return String : URL of the image to use
     */
    public String getMainBackgroundImageUrl()
    {
        return getUrl("MainBackgroundUrl");
    }

    /**
     * Resolves a URL value of these settings against the backoffice base url.
     *
     * @param urlSubPart key of a url value to check and/or merge with the base Backoffice url
     *
     * @return String : the url to use for loading this part of data.
     */
    private String getUrl(String urlSubPart)
    {
        return super.getUrl(urlSubPart, getBackofficeUrl());
    }

    /**
     * Main color for all the optional touchable elements of the interface
     *
     * @return int : main color to use on UI elements, as an ARGB int value
     */
    public int getElementsColor()
    {
        return getColor("UIElementsColor");
    }

    /**
     * Main color for all the UI elements which are permanently displayed outside of feed views
     *
     * @return int : main color to use on main menu UI elements, as an ARGB int value
     */
    public int getMainScreenElementsColor()
    {
        return getColor("UIMainScreenElementsColor");
    }

    /**
     * Main color for the screens background
     *
     * @return int : background color, as an ARGB int value
     */
    public int getBackgroundColor()
    {
        return getColor("UIBackgroundColor");
    }

    /**
     * Main element color in the "rgb(r,v,b)" html format, alpha being ignored.
     *
     * @return an html-format specification like "rgb(240,240,240)" matching the interface main color.
     */
    public String getElementHTMLColor()
    {
        return getHTMLColorForKey("UIElementsColor");
    }

    /**
     * Converts a settings color object description to an html "rgb(12,34,56)" format string (compatible with css stylesheets, for example).
     *
     * @param colorHashKey Name of the field in the current settings holding a colour value, as
     *                     a structure with R/V/B values.
     *
     * @return String : in the format "rgb(12,34,56)", or "rgb(0,0,0)" if a value is missing
     */
    private String getHTMLColorForKey(String colorHashKey)
    {
        JSONObject elemColor = getSubObject(colorHashKey);
        String htmlColorName = "rgb(0,0,0)";

        try
        {
            // The three components are read from the keys "R", "V" and "B", and alpha is not read.
            // For example, {"R":240,"V":240,"B":240} gives "rgb(240,240,240)". If any key is
            // missing, or the colour object itself, the whole result stays "rgb(0,0,0)".
            if (elemColor != null)
            {
                htmlColorName = "rgb(" + elemColor.getInt("R") + "," + elemColor.getInt("V") + "," + elemColor.getInt("B") + ")";
            }
        } catch (JSONException ignored)
        {
        }

        return htmlColorName;
    }

    /**
     * Native ARGB color for a colour value of these settings
     *
     * @param colorHashKey Name of the field in the current settings holding a colour value, as
     *                     a structure with A/R/V/B values.
     *
     * @return int : ARGB color, or 0 if a value is missing
     */
    private int getColor(String colorHashKey)
    {
        JSONObject elemColor = getSubObject(colorHashKey);
        int hardwareColor = 0;
        try
        {
            // Components are packed as A<<24 | R<<16 | V<<8 | B with no masking, so each must be
            // within 0–255 or it spills into its neighbour's bits. For example, A=255, R=16, V=32,
            // B=48 gives 0xFF102030, which is -15720400 as a Java int.
            if (elemColor != null)
            {
                hardwareColor = elemColor.getInt("A") << 24 | elemColor.getInt("R") << 16 | elemColor.getInt("V") << 8 | elemColor.getInt("B");
            }
        } catch (JSONException e)
        {
            // If any component is missing, the method returns 0, which is fully transparent black.
            e.printStackTrace();
        }
        return hardwareColor;
    }

    /**
     * True if there are some beacons in the beacon list.
     *
     * @return true if beacon count > 0
     */
    public boolean hasBeacons()
    {
        return (getBeaconCount() > 0);
    }

    /**
     * Total number of beacons for this settings
     *
     * @return Integer value
     */
    public int getBeaconCount()
    {
        return getBeaconList().length();
    }

    /**
     * Returns a beacon specification at a given index, for preparing its detection.
     *
     * @param beaconIndex 0-based index of the beacon in the beacon list
     *
     * @return Beacon : a structure containing all the beacon parameters, or null if it can't be read
     */
    public Beacon getBeaconAtIndex(int beaconIndex) {
        Beacon beacon = null;
        try
        {
            // A bad index or a non-object entry throws JSONException, which makes this method
            // return null.
            JSONObject beaconSpec = getBeaconList().getJSONObject(beaconIndex);
            beacon = new Beacon(beaconSpec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return beacon;
    }

    /**
     * List of all beacon definitions for this app
     *
     * @return JSONArray : array of beacon description for this settings
     */
    private JSONArray getBeaconList()
    {
        return getSubArray("BeaconList");
    }

    /**
     * Splashscreen image URL.
     *
     * @return the URL of the splashscreen image
     */
    public String getSplashscreenImageUrl()
    {
        return getUrl("SplashscreenUrl");
    }

    /**
     * Application ID on the server : numeric attribute
     *
     * @return the application ID
     */
    public int getAppId()
    {
        return getInt("ApplicationId");
    }

    /**
     * True if a master password is set in these settings.
     *
     * @return true if the master password is not empty.
     */
    public boolean hasMasterPassword()
    {
        // An empty string means no master password is set.
        return (getMasterPassword().length() > 0);
    }

    /**
     * The master password if one is set.
     *
     * @return some string, or an empty string if no password is set.
     */
    public String getMasterPassword()
    {
        return getString("MasterPassword");
    }

    /**
     * URL used to retrieve push data
     *
     * @return URL to use to load push data for this app
     */
    public String getPushDataRetrievalUrl()
    {
        return getUrl("PushDataRetrievalUrl");
    }

    /**
     * Default image for elements
     *
     * @return URL of image to be used for elements with missing image
     */
    public String getElementDefaultImage()
    {
        return getUrl("ElementDefaultImage");
    }

    /**
     * Returns the title of the event corresponding to these settings.
     *
     * @return String : the event title as defined on the server.
     */
    public String getEventName()
    {
        return getString("EventTitle");
    }

    /**
     * URL to load for the credits/about page
     *
     * @return URL to use to load remote description for this app
     */
    public String getCreditsUrl()
    {
        return getUrl("CreditsUrl");
    }

    /**
     * Website URL of this event
     *
     * @return URL of the "public" event portal
     */
    public String getUrlSiteWeb()
    {
        return getUrl("urlSiteWeb");
    }

    /**
     * URL to the statistics manager dashboard
     *
     * @return URL to open in a web browser to display the statistics for this app.
     */
    public String getUrlOfStatManager()
    {
        return getUrl("StatsManagerUrl");
    }

    /**
     * Root url of the backoffice data on the API.
     *
     * @return String containing the root data URL.
     */
    public String getBackOfficeRootDataUrl()
    {
        return getUrl("DataBaseURL");
    }
}
