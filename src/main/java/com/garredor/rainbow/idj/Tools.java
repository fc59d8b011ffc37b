package com.garredor.rainbow.idj;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.api.types.Module;
import com.garredor.rainbow.idj.gui.RainbowActivity;
import com.garredor.rainbow.idj.gui.customActivities.map.MapKmlActivity;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_GeolocDataType;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_GeolocGroupListActivity;
import com.garredor.rainbow.idj.gui.modules.InfoModuleActivity;
import com.garredor.rainbow.idj.gui.modules.ListModuleActivity;
import com.garredor.rainbow.idj.gui.modules.MapModuleActivity;
import com.garredor.rainbow.idj.gui.modules.PhotoAlbumListModuleActivity;
import com.garredor.rainbow.idj.gui.modules.RSSModuleActivity;
import com.garredor.rainbow.idj.gui.modules.ScheduleModuleActivity;
import com.garredor.rainbow.idj.gui.section.ElementActivity;
import com.garredor.rainbow.idj.gui.section.ExternalWebActivity;
import com.garredor.rainbow.idj.gui.section.PhotoAlbumActivity;
import com.garredor.rainbow.idj.gui.section.TextActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataLocation;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.datatypes.RB_ElementType;
import com.garredor.rainbow.idj.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.idj.model.modules.ModuleWrapper;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

/**
 * The Class Tools.
 * 
 */
public abstract class Tools {

    /**
     * These bounds are used only by isValidCoordinates.
     */
    private static final double MAX_GPS_LAT_VALUE = 90;
    private static final double MAX_GPS_LON_VALUE = 180;
    public static final int NB_SEC_BY_DAY = 86400;
    public static final int NB_SEC_BY_HOUR = 3600;

    /**
     * These values are compared with Signature.hashCode() in isDebugBuild.
     */
    protected static final int[] DEBUG_SIGNATURE_HASH = { 1382102588, -1399186080 };
    
    /**
     * Marker contained in the urls of the application's internal links.
     *
     */
    private static final String kINTERNAL_LINK_BASE_URL = "internal-links.example/internalLink.php?";
    
    /** The S screen density. */
    private static float S_SCREEN_DENSITY = 0;
    
    /**
     * Null means isDebugBuild has not run yet; after the first call it holds the cached answer.
     */
    private static Boolean debugBuild = null;

    /**
     * Are coordinates close.
     * 
     * @param p1
     *            the p1
     * @param p2
     *            the p2
     * @return the boolean
     */
    public static boolean areCoordinatesClose(LatLng p1, LatLng p2) {
        float[] results = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
        // The computed distance is in metres, and exactly 10 m counts as not close.
        return (results[0] < 10);    // less than 10m apart
    }

    /**
     * Calcul du sample size pour une image en fonction de la taille de l'ecran et de l'image originale
     * 
     * @param options
     *            the options
     * @param reqWidth
     *            the req width
     * @param reqHeight
     *            the req height
     * @return the int
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // The options must come from a bounds-only decode so that outWidth and outHeight hold the
        // original size. The result is always a power of two, and 1 means no subsampling.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            while (heightRatio / inSampleSize >= reqHeight && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Calls a phone number.
     * 
     * @param context
     *            the context
     * @param phoneNumber
     *            the phone number
     */
    public static void callPhoneNumber(Context context, String phoneNumber) {
        try {
            // If no activity can handle the call, nothing happens.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityException) {
        }
    }

    /**
     * Copie le resource identifiee par resourceId vers le file
     * 
     * @param context the context
     * @param resourceId the resource id
     * @param file the file
     * @return true si l'operation s'est bien passee, false sinon
     */
    public static boolean copyResourceToFile(final Context context, final int resourceId, final File file) {
        boolean result = false;
        try {
            InputStream resourceStream = context.getResources().openRawResource(resourceId);
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // The result is false when the target file cannot be opened; otherwise it is whatever
            // copyStream returns.
            result = FileTools.copyStream(resourceStream, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Creates the directory named by the trailing filename of this file, including the complete directory path required
     * to create this directory.
     * 
     * @param repositoryPath
     *            The path name of the directory where the new directory is to be created
     */
    public static void createDirectoryRecursively(String repositoryPath) {
        File repository = new File(repositoryPath);
        // This does nothing when the directory already exists. The result of mkdirs is not
        // checked.
        if (!repository.isDirectory()) {
            repository.mkdirs();
        }
    }

    /**
     * Decode un fichier bitmap et ajuste le sample size pour
     * rester en dessous du width et height passe en parametre.
     * 
     * @param imagePath
     *            the image path
     * @param maxImageWidth
     *            the max image width
     * @param maxImageHeight
     *            the max image height
     * @return the bitmap
     */
    public static Bitmap decodeSampledBitmapFromFile(@Nonnull String imagePath, int maxImageWidth,
            int maxImageHeight) {
        Bitmap convertedBm = null;

        try {
            int rotate = 0;
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled in for the sample-size calculation.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, maxImageWidth, maxImageHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
            convertedBm = bm;

            // A new rotated bitmap is built only for the three EXIF rotations. Any other
            // orientation value, including mirrored ones, is returned as decoded.
            if (rotate != 0) {
                convertedBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            Log.w("TAG", "-- Error in setting image");
        } catch (OutOfMemoryError oom) {
            Log.w("TAG", "-- OOM Error in setting image");
        }

        // The result is null when reading EXIF fails or when memory runs out. Callers must handle
        // null.
        return convertedBm;
    }

    /**
     * Display detail activity for geodata.
     * 
     * @param geolocData
     *            the geoloc data
     * @param context
     *            the context
     */
    public static void displayDetailActivityForGeodata(RB_GeolocData geolocData, Context context) {
        Intent intent = null;

        // Only groups, elements and both occurrence types open a screen; any other type starts
        // nothing.
        RB_GeolocDataType geodataType = geolocData.getType();

        // if it's a group, display the group activity
        if (geodataType == RB_GeolocDataType.RB_GeolocDataTypeGroup) {
            intent = new Intent(context, RB_GeolocGroupListActivity.class);
            intent.putExtra("DATA_KEY", (Serializable) geolocData);
        }

        // elements and occurrences are displayed in the element activity
        else if (geodataType == RB_GeolocDataType.RB_GeolocDataTypeElement
                || geodataType == RB_GeolocDataType.RB_GeolocDataTypeOccurence
                || geodataType == RB_GeolocDataType.RB_GeolocDataTypeOccurenceInProgress) {

            intent = new Intent(context, ElementActivity.class);
            // "AvailableObject" is the same key that getIntentToDisplayElement uses. For a
            // location, the linked object is passed rather than the location itself.
            intent.putExtra("AvailableObject",
                    geolocData instanceof RB_DataLocation ? ((RB_DataLocation) geolocData).getLinkedObject() : (RB_Data) geolocData);
        }

        // Open the activity
        if (intent != null) {
            context.startActivity(intent);
        }

    }

    /**
     * Creates a readable string representation of a duration. i.e xxxx days xx h xx min xx sec
     * 
     * @param duration
     *            Duration in seconds
     * @param shortFormat
     *            Shorten the output format by skipping some details
     * @return Readable string e.g. 2 days 4 h 3 s
     */
    public static String durationTextRepresentation(int duration, boolean shortFormat) {
        boolean showMinutes = true;
        boolean showSecondes = true;
        boolean showHours = true;
        // Because 86400 and 3600 are multiples of 60, duration % 60 equals the seconds left after
        // removing days, hours and minutes. For example, 90061 gives 1 day, 1 h, 1 min and 1 s,
        // shown as "1 jour 1 H 1 min 1 s ".
        int days = duration / NB_SEC_BY_DAY;
        int hours = (duration - days * NB_SEC_BY_DAY) / NB_SEC_BY_HOUR;
        int minutes = (duration - days * NB_SEC_BY_DAY - hours * NB_SEC_BY_HOUR) / 60;
        int seconds = duration % 60;
        StringBuilder sb = new StringBuilder(25);

        // In short format, one day hides minutes and seconds, so 90061 becomes "1 jour 1 H ". Two
        // or more days also hide hours, leaving only "2 jours ". Zero or a negative duration gives
        // an empty string, and any non-empty output ends with a space.
        if (days > 0) {
            sb.append(days).append(" jour").append((days > 1) ? "s " : " ");
            if (shortFormat) {
                showMinutes = false;
                showSecondes = false;
                if (days > 1) {
                    showHours = false;
                }
            }
        }

        // In short format, showing hours hides the seconds.
        if (hours > 0 && showHours) {
            sb.append(hours).append(" H ");
            if (shortFormat) {
                showSecondes = false;
            }
        }

        if (minutes > 0 && showMinutes) {
            sb.append(minutes).append(" min ");
        }

        if (seconds > 0 && showSecondes) {
            sb.append(seconds).append(" s ");
        }

        return sb.toString();
    }

    /**
     * Retourne l'activite a lancer pour une url de contenu interne a l'application. Si l'url ne se rapporte pas a a une
     * activite interne, la methode retourne null
     * 
     * @param urlString
     *            l'url vers laquelle on attend la content Intent
     * @param context
     *            un Context valide pour recuperer l'activite correspondante
     * @return intent cible d'un lien interne a l'application, null sinon
     */
    private static Intent getActivityForInternalLink(String urlString, Context context) {
        Intent result = null;

        // A moduleId parameter takes precedence; elementId is only looked at when moduleId is
        // absent. An elementId without an elementType gives null.
        Uri uri = Uri.parse(urlString);
        String moduleId = uri.getQueryParameter("moduleId");
        // display a module?
        if (moduleId != null) {
            try {
                // get the module using its index
                Module module = SettingsManager.GetInstance().getCurrentSettings().getModuleAtIndex(Integer.parseInt(moduleId));
                // moduleId is an index into the current settings' modules. A non-numeric value or
                // a failed lookup is caught and yields null.
                result = module != null ? new ModuleWrapper(module).prepareIntent(context) : null;
            } catch (Exception e) {
                // index error : bad URL
                e.printStackTrace();
            }
        } else {
            String elementId = uri.getQueryParameter("elementId");
            if (elementId != null) {
                String elementType = uri.getQueryParameter("elementType");
                if (elementType != null) {
                    // display an Element using its Id and type
                    result = getIntentToDisplayElementWithID(elementId,
                            RB_ElementType.typeFromID(Integer.parseInt(elementType)), context);
                }
            }
        }

        // Every query parameter, including moduleId and elementId themselves, is copied into the
        // intent as an extra. Values equal to "true" or "false", in any case, become boolean
        // extras, and all other values stay strings.
        if (result != null) {
            // add all uri's query parameters to the intent and try to
            // convert the values to boolean when needed
            for (String paramName : uri.getQueryParameterNames()) {
                String paramValueString = uri.getQueryParameter(paramName);
                if (paramValueString.equalsIgnoreCase("true")) {
                    result.putExtra(paramName, true);
                } else if (paramValueString.equalsIgnoreCase("false")) {
                    result.putExtra(paramName, false);
                } else {
                    result.putExtra(paramName, paramValueString);
                }
            }
        }

        return result;
    }

    /**
     * Gets the app version according package name.
     * 
     * @param context
     *            the context
     * @return the app version according package name
     */
    public static int getAppVersion(final Context context) {
        try {
            // The package name comes from the context itself, so the lookup names an installed
            // package. The checked exception is rethrown unchecked.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Convertit des pixels en dips (pour les marges par exemple).
     * 
     * @param pixels
     *            the pixels
     * @param context
     *            the context
     * @return the dip from pixels
     */
    public static int getDipFromPixels(int pixels, final Context context) {
        // The density is read from the first context passed in and cached for the life of the
        // process; later contexts are not consulted. The cast truncates, so 25 px at density 1.5
        // gives 16.
        if (S_SCREEN_DENSITY == 0) {
            S_SCREEN_DENSITY = context.getResources().getDisplayMetrics().density;
        }
        return (int) (pixels / S_SCREEN_DENSITY);
    }

    /**
     * Retourne l'activite a lancer pour une url donnee. Si l'url est interne, l'Intent sera creee pour l'activite
     * correspondante, sinon l'activite affichera une webview.
     * 
     * @param context
     *            un Context valide pour recuperer l'activite correspondante
     * @param urlString
     *            l'url vers laquelle on veut lancer une activite
     * @return the intent to launch for the url
     */
    public static Intent getIntentForUrl(final Context context, String urlString) {
        Intent result = null;

        try {
            // The .pdf check runs before the internal-link test. A wrapped url is then matched
            // against the marker in its encoded form.
            URL url = new URL(urlString);
            // if it's a pdf, surround it with the google docs viewer url
            if (url.getPath().endsWith(".pdf")) {
                urlString = "https://docs.google.com/viewer?url=" + URLEncoder.encode(urlString, "UTF-8");
            }
        } catch (MalformedURLException e) {
            // not an url, no pdf treatment
        } catch (UnsupportedEncodingException e) {
            // no pdf treatment
        }


        // A null url opens the home activity instead of a web page.
        if(urlString == null){
        	// no url: return to the home page
        	result = new Intent(context, RainbowActivity.class);
        }
        // handle internal urls
        else if (urlString.contains(kINTERNAL_LINK_BASE_URL)) {
            result = getActivityForInternalLink(urlString, context);
        }

        // if not handled yet, launch an external activity
        if (result == null) {
            result = new Intent(context, ExternalWebActivity.class);
            result.putExtra("urlOrHtmlExtraKey", urlString);
        }

        // Add the data (the URL) associated with the action
        try {
            // A failure here is only logged, and the intent is still returned without data. The
            // method never returns null.
            result.setData(Uri.parse(urlString));
        } catch (Exception e) {
            Log.e("Tools.getIntentForUrl", e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Retourne l'activité correspondant à l'élément donné avec son contenu en paramètre
     * 
     * @param element
     *            l'élément à afficher
     * @param context
     *            the context
     * @return l'intent ciblée sur l'élément
     */
    public static Intent getIntentToDisplayElement(final RB_Element element, final Context context) {
        Intent result = getIntentToDisplayElementOfType(element.getType(), context);

        // Ajout de l'objet en parametre pour ne pas retelecharger le contenu encore disponible
        result.putExtra("AvailableObject", element);

        return result;
    }

    /**
     * Gets the intent to display element of type.
     * 
     * @param elementType
     *            the element type
     * @param context
     *            the context
     * @return the intent to display element of type
     */
    private static Intent getIntentToDisplayElementOfType(RB_ElementType elementType, final Context context) {
        Intent result = null;

        // elementType must not be null, because switching on a null enum throws. The default case
        // routes any unlisted type to ElementActivity, so this never returns null. Several types
        // share one activity and are told apart by the ElementType extra.
        switch (elementType) {
            case RB_ElementTypeInfo:
                result = new Intent(context, InfoModuleActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeInfoElement);
                break;
            case RB_ElementTypeMultiList:
                result = new Intent(context, ListModuleActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeMultiListElement);
                break;
            case RB_ElementTypeKmlMap:
                result = new Intent(context, MapKmlActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeMapKmlElement);
                break;
            case RB_ElementTypeListDescription:
                result = new Intent(context, TextActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeListElement);
                break;
            case RB_ElementTypeListBasic:
            case RB_ElementTypeNewsList:
                result = new Intent(context, ListModuleActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeListElement);
                break;
            case RB_ElementTypePhotoAlbum:
                result = new Intent(context, PhotoAlbumActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypePhotoAlbumElement);
                break;
            case RB_ElementTypePhotoAlbumList:
                result = new Intent(context, PhotoAlbumListModuleActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypePhotoAlbumListElement);
                break;
            // RSS uses the plain list data type, the same as the basic and news lists.
            case RB_ElementTypeRSS:
                result = new Intent(context, RSSModuleActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeListElement);
                break;
            case RB_ElementTypeMap:
                result = new Intent(context, MapModuleActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeMapElement);
                break;
            case RB_ElementTypeWebUrl:
                result = new Intent(context, ExternalWebActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeWebElement);
                break;
            case RB_ElementTypeSchedule:
                result = new Intent(context, ScheduleModuleActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeScheduleElement);
                break;
            default:
                result = new Intent(context, ElementActivity.class);
                result.putExtra("ElementType", RB_DataType.RB_DataTypeElement);
                break;
        }

        return result;
    }

    /**
     * Retourne l'activité correspondant à l'élément donné par son ID.
     * 
     * @param elementID
     *            the element id
     * @param elementType
     *            the element type
     * @param context
     *            the context
     * @return l'intent ciblée sur l'élément
     */
    private static Intent getIntentToDisplayElementWithID(final String elementID, RB_ElementType elementType,
            final Context context) {
        // The ID is added as the "ElementID" extra alongside the type-specific intent.
        Intent result = getIntentToDisplayElementOfType(elementType, context);

        // Ajout de l'ID en parametre
        result.putExtra("ElementID", elementID);

        return result;
    }

    /**
     * Gets the MD5 from a string (UTF-8) s'il s'agit d'une valeur null, on retourne une chaine vide.
     * 
     * @param strValue
     *            the str value
     * @return the MD5 from string
     */
    public static String getMD5FromString(String strValue) {
        String result = "";

        if (strValue != null) {
            try {
                byte[] bytesOfMessage = strValue.getBytes("UTF-8");
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(bytesOfMessage);
                byte[] digest = md.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // This pads bytes below 0x10 with a leading zero so that each byte gives
                    // exactly two hex digits, for example 0x0a gives "0a". The result is 32
                    // lowercase characters, or "" on null input or on any failure.
                    if ((digest[i] & 0xff) < 0x10) {
                        sb.append("0" + Integer.toHexString((digest[i] & 0xFF)));
                    } else {
                        sb.append(Integer.toHexString((digest[i] & 0xFF)));
                    }
                }
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * convert dip to pixel.
     * 
     * @param dips
     *            the dip
     * @param context
     *            the context
     * @return the pixels from DIP
     */
    public static int getPixelsFromDip(float dips, Context context) {
        // The density is cached here as well, in the same field as the pixel-to-dip conversion.
        // Adding 0.5 before the truncating cast rounds half up for positive values: 3 dips at 1.5
        // gives 4.5 + 0.5, which is 5.
        if (S_SCREEN_DENSITY == 0) {
            S_SCREEN_DENSITY = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dips * S_SCREEN_DENSITY + 0.5f);
    }

    /**
     * Gets the preference value for key.
     * 
     * @param aPreferenceKey
     *            the preference key
     * @param context
     *            the context
     * @return the preference value for key
     */
    public static String getPreferenceValueForKey(final String aPreferenceKey, final Context context) {
        String result = null;

        if (context != null) {
            // Both accessors use the same "DEV2A" file in private mode. A null context returns
            // null, and a missing key returns "".
            SharedPreferences settings = context.getSharedPreferences("DEV2A", Context.MODE_PRIVATE);
            result = settings.getString(aPreferenceKey, "");
        }

        return result;
    }

    public static boolean isBluetoothAvailable() {
        // Availability requires API level 18 or higher and a default adapter.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                && (BluetoothAdapter.getDefaultAdapter() != null);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * TRUE si l'application a été buildée par un débugAPK (signé avec le certificat de debug d'Android SDK). FALSE si
     * elle a été buildée par un releaseAPK (signé par un certificat custom)
     * 
     * @param context
     *            Context de l'application
     * @return TRUE si application en debug build
     */
    public static Boolean isDebugBuild(Context context) {
        // The first answer is cached. It is set to false before the lookup, so a failed lookup
        // also caches false for the rest of the process.
        if (debugBuild == null) {
            try {
                debugBuild = false;
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // Each package signature's hashCode() is compared with every entry of
                // DEBUG_SIGNATURE_HASH, and both loops stop at the first match.
                for (int i = 0; i < packageInfo.signatures.length && !debugBuild; i++) {
                    for (int j = 0; j < Tools.DEBUG_SIGNATURE_HASH.length && !debugBuild; j++) {
                        if (packageInfo.signatures[i].hashCode() == Tools.DEBUG_SIGNATURE_HASH[j]) {
                            debugBuild = true;
                            System.out.println("DEBUG BUILD : " + packageInfo.signatures[i] + " hashCode() : "
                                    + packageInfo.signatures[i].hashCode());
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return debugBuild;
    }

    /**
     * Checks if is email adress.
     * 
     * @param email
     *            the email
     * @return true, if is email adress
     */
    public static boolean isEmailAdress(String email) {
        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$");
        // The input is uppercased so that the uppercase-only pattern also matches lowercase
        // addresses. The final label must be 2 to 4 letters, so a longer one is rejected.
        return pattern.matcher(email.toUpperCase(Locale.US)).matches();
    }

    /**
     * Checks that the point is not (0,0) and lies within the valid latitude and longitude bounds.
     * 
     * @param point
     *            the point
     * @return true, if is valid coordinates
     */
    public static boolean isValidCoordinates(LatLng point) {
        // (0,0) is treated as a missing position. The bounds are strict, so a latitude of exactly
        // 90 or a longitude of exactly 180 is rejected.
        return (!(point.longitude == 0.0 && point.latitude == 0.0)
                && Math.abs(point.latitude) < MAX_GPS_LAT_VALUE && Math.abs(point.longitude) < MAX_GPS_LON_VALUE);

    }

    /**
     * Log heap.
     * 
     * @param loggedClass
     *            the class whose name is shown in the log
     */
    public static void logHeap(Class loggedClass) {
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d("Rainbow", "debug. =================================");
        Log.d("Rainbow", "debug.heap native: allocated " + df.format(allocated) + "MB of "
                + df.format(available) + "MB (" + df.format(free)
                + "MB free) in [" + loggedClass.getName().replaceAll("com.garredor.rainbow.", "") + "]");
        /** DALVIK **/
        Log.d("Rainbow", "debug.memory: allocated: "
                + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576))
                + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB ("
                + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
        System.gc();
        System.gc();

    }

    public static void logHprof() {
        Log.e("MEMORY", "OOM Error ! dumping hprof");
        try {
            // The dump goes to a fixed file at the external storage root, and each call overwrites
            // the previous one.
            Debug.dumpHprofData(Environment.getExternalStorageDirectory().getPath().concat("/dump.hprof"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load a page in a webView according to a url
     * 
     * @param context
     *            the context
     * @param url
     *            the url
     */
    public static void openWebPage(Context context, String url) {
        Intent intent = Tools.getIntentForUrl(context, url);

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Mise en pause d'une vue web (en fonction de la version de l'OS).
     * 
     * @param wv
     *            webView
     */
    public static void pauseWebView(WebView wv) {
        if (wv != null) {
            // From API 11 onward onPause is called directly. On older versions it is looked up by
            // reflection, and any failure is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wv.onPause();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                            .invoke(wv, (Object[]) null);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Strip HTML tags from string argument.
     * 
     * @param s
     *            HTML formatted string
     * @return plain text
     */
    public static String removeHTMLTags(String s) {
        // The reluctant quantifier stops at the first ">", and "(.|\n)" lets a tag span lines. For
        // example, "a<b>c</b>" gives "ac".
        return s.replaceAll("<(.|\n)*?>", "");
    }

    /**
     * Takes in a bitmap and the max width/height allowed, and scales it down to fit within those constraints if it can.
     * If it is already smaller than the width and height, no scaling is performed.
     * 
     * @param bitmap
     *            The bitmap to resize if needed.
     * @param maxWidth
     *            Maximum allowed bitmap width
     * @param maxHeight
     *            Maximum allowed bitmap height
     * @return Bitmap The, possibly, resized bitmap.
     */
    public static Bitmap resizeBitmapIfNeeded(Bitmap bitmap, int maxWidth, int maxHeight) {
        // A maximum of zero or less in either dimension disables resizing. When no scaling
        // happens, the same bitmap instance is returned.
        if (maxWidth > 0 && maxHeight > 0) {
            // Get current dimensions AND the desired bounding box
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Determine how much to scale: the dimension requiring less scaling is
            // closer to the its side. This way the image always stays inside your
            // bounding box AND either x/y axis touches it.
            if (width > maxWidth || height > maxHeight) {
                // The width is fitted first and the height second, with the aspect ratio kept. For
                // example, 2000x1000 into 800x800 becomes 800x400. 1000x3000 becomes 800x2400
                // after the first step and 266x800 after the second. The int *= float steps
                // truncate.
                if (width > maxWidth) {
                    float ratio = (float) maxWidth / width;
                    width *= ratio;
                    height *= ratio;
                }

                if (height > maxHeight) {
                    float ratio = (float) maxHeight / height;
                    height *= ratio;
                    width *= ratio;
                }

                // Truncation can reduce a very thin image to 0 in one dimension, for example
                // 1x5000, and createScaledBitmap needs positive sizes. In that case the original
                // bitmap is returned.
                if (height > 0 && width > 0) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
            }
        }

        return bitmap;
    }

    /**
     * Lancement d'une vue web (en fonction de la version de l'OS).
     * 
     * @param wv
     *            the wv
     */
    public static void resumeWebView(WebView wv) {
        if (wv != null) {
            // This uses the same version split as pauseWebView; reflection failures are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wv.onResume();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null)
                            .invoke(wv, (Object[]) null);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Launch parameter on e-mail application (leave null to ignore).
     * 
     * @param context
     *            the context
     * @param address
     *            the address
     * @param subject
     *            the subject
     * @param text
     *            the text
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            // Only the fields that are not null are attached. A chooser is shown, and a missing
            // handler is ignored.
            if (address != null) {
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
            }
            if (subject != null) {
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            if (text != null) {
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Send an SMS using the default SMS application.
     * 
     * @param context
     *            Android Context
     * @param phoneNumber
     *            recipient address (cell phone number)
     * @param text
     *            message body
     */
    public static void sendSMS(Context context, String phoneNumber, String text) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The "smsto:" scheme carries the recipient, and the body goes in the "sms_body"
            // extra.
            sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
            if (text != null) {
                sendIntent.putExtra("sms_body", text);
            }
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Sets the preference value.
     * 
     * @param aPreferenceKey
     *            the preference key
     * @param aPreferenceValue
     *            the preference value
     * @param context
     *            the context
     */
    public static void setPreferenceValue(final String aPreferenceKey, final String aPreferenceValue,
            final Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("DEV2A", Context.MODE_PRIVATE);
            Editor edit = settings.edit();
            edit.putString(aPreferenceKey, aPreferenceValue);
            // commit() writes synchronously; its result is ignored.
            edit.commit();
        }
    }

    /**
     * Unzips.
     * 
     * @param zipInputStream
     *            the zip input stream
     * @param targetRepository
     *            the target repository
     * @return TRUE only if unzipping success
     */
    public static boolean unzip(InputStream zipInputStream, String targetRepository) {
        boolean unzipResult = false;

        int BUFFER_SIZE = 2048;
        try {
            // Entry names are appended directly to this path, so it must end with "/". Otherwise
            // "dir" plus "a.txt" would become "dira.txt", a sibling of the target.
            if (!targetRepository.endsWith("/")) {
                targetRepository = targetRepository + "/";
            }

            // Closing this wrapper at the end also closes the caller's stream.
            ZipInputStream zis = new ZipInputStream(zipInputStream);
            ZipEntry ze;

            String targetCanonicalPath = new File(targetRepository).getCanonicalPath();
            // The trailing separator makes the prefix test in the loop match whole directory names
            // only. Without it, a target "/data/out" would also accept an entry that resolves to
            // "/data/outside/f".
            if (!targetCanonicalPath.endsWith(File.separator)) {
                targetCanonicalPath = targetCanonicalPath + File.separator;
            }

            while ((ze = zis.getNextEntry()) != null) {
                Log.i("Decompress", "Unzipping " + ze.getName());

                // skip entries that would be written outside the target repository
                if (!new File(targetRepository + ze.getName()).getCanonicalPath().startsWith(targetCanonicalPath)) {
                    Log.w("Decompress", "Skipping entry outside target: " + ze.getName());
                    continue;
                }

                if (ze.isDirectory()) {
                    Tools.createDirectoryRecursively(targetRepository + ze.getName());
                } else {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Archives need not list a file's folders before it
                    Tools.createDirectoryRecursively(new File(targetRepository + ze.getName()).getParent());
                    FileOutputStream fos = new FileOutputStream(targetRepository + ze.getName());

                    BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);

                    int size;
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, size);
                    }

                    bos.flush();
                    bos.close();
                    // This moves the stream past the current entry before the next getNextEntry
                    // call. Directory entries skip this call.
                    zis.closeEntry();
                    fos.close();
                }
            }

            // This is reached only after every entry has been read, so any exception from any
            // entry leaves the result false.
            unzipResult = true;
            zis.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }

        return unzipResult;
    }
}
