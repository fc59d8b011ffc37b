/*
 * Application subclass that wires app-wide singletons at startup and turns beacon scanner events
 * into notifications. onCreate stores the context in Constantes, registers itself as Foreground
 * listener and as the BeaconScannerManager notification delegate, installs the API and system-link
 * implementations, loads default preferences and hands the locale to SettingsManager. Entering a
 * beacon posts a notification keyed by the beacon id with a tap intent and a listen action;
 * exiting cancels that same id. Returning to the foreground refreshes the app settings file, and
 * onTerminate unbinds the foreground listener.
 */
package com.garredor.rainbow.idj;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.garredor.rainbow.api.retriever.ApiProtocol;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.idj.gui.SplashScreen;
import com.garredor.rainbow.idj.model.BeaconWrapper;
import com.garredor.rainbow.idj.model.retriever.RainbowAPI;
import com.sjl.foreground.Foreground;

import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

public class RainbowApplication extends Application implements BeaconScannerManager.BeaconScannerNotificationsDelegate, Foreground.Listener {
    private Foreground.Binding _foregroundListenerBinding;

    private TreeMap<String, NotificationCompat> _currentNotifications;
    private TreeSet<String> _displayedBeaconNotifications;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, so code reached by the following setup calls already finds
        // Constantes.context set.
        Constantes.context = this;

        Foreground.init(this);
        // The binding is kept so onTerminate can unbind it.
        _foregroundListenerBinding = Foreground.get().addListener(this);

        BeaconScannerManager.GetInstance(getApplicationContext()).setNotificationsDelegate(this);

        ApiProtocol.GetInstance().setApi(new RainbowAPI(this));
        SystemLink.GetInstance().setSystemLink(
                new AndroidSystemLink(getApplicationContext()));

        // With readAgain false, defaults are applied only if they were never applied before, so
        // values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Obtention du status de l'internationalisation de l'application
        SettingsManager settings = SettingsManager.GetInstance();
        Locale currentLocale = Locale.getDefault();
        // For example French in France gives "fr_FR"; a locale without a country gives "fr_".
        settings.setLocale(currentLocale.getLanguage() + "_" + currentLocale.getCountry()); // format langage_COUNTRY
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (_foregroundListenerBinding != null) {
            _foregroundListenerBinding.unbind();
            _foregroundListenerBinding = null;
        }

    }

    @Override
    public void onBecameForeground() {
        SettingsManager.GetInstance().updateAppSettingsFile();
    }

    @Override
    public void onBecameBackground() {

    }

    private PendingIntent buildMainBeaconIntent(BeaconWrapper beacon) {
        Intent intent = Tools.getIntentForUrl(this, beacon.getInternalLink());

        // Clears whatever flags getIntentForUrl may have set on the intent.
        intent.setFlags(0);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SplashScreen.class);
        stackBuilder.addNextIntent(intent);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildListenActionBeaconIntent(BeaconWrapper beacon) {
        Intent intent = Tools.getIntentForUrl(this, beacon.getInternalLink());

        // Replaces all flags with the URI read grant only; the TTS_ON_START extra is what sets
        // this intent apart from the main one.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("TTS_ON_START", true);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(SplashScreen.class);
        stackBuilder.addNextIntent(intent);

        // Another request code than the main intent's, which is the same but for its extras
        return stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void shouldDisplayNotificationForEnteredBeacon(BeaconScannerManager manager, BeaconWrapper beacon) {
        Log.w("BEACON APP", "shouldDisplayNotificationForEnteredBeacon");

        // The vibrate pattern means no delay, then 500 ms of vibration; the accent color comes
        // from the current settings.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(getString(R.string.beacon_notification_new_title))
                .setContentText(beacon.getTitle())
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[]{0, 500})
                .setColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());

        mBuilder.setContentIntent(buildMainBeaconIntent(beacon));
        mBuilder.addAction(R.drawable.tts_play, "Ecouter", buildListenActionBeaconIntent(beacon));

        Notification newNotification = mBuilder.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Using the beacon id as notification id makes a re-entered beacon replace its
        // notification and lets the exit callback cancel it.
        notificationManager.notify(beacon.getId(), newNotification);
    }

    @Override
    public void shouldRemovedNotificationForExitedBeacon(BeaconScannerManager manager, BeaconWrapper beacon) {
        // Any exception from cancelling is printed and ignored, so an exit event never propagates
        // an error.
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(beacon.getId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Handler _handler; // Handler global, accessible depuis l'ensemble de l'application

    @Override
    public Handler getHandler() {
        // Created lazily on the first call and bound to the main Looper, so posted work runs on
        // the UI thread whichever thread asks for it.
        if (this._handler == null)
            _handler = new Handler(this.getMainLooper());

        return this._handler;
    }

}
