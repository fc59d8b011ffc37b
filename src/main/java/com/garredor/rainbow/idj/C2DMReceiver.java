package com.garredor.rainbow.idj;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.gui.SplashScreen;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Specific class to receive C2DM messages
 */
public class C2DMReceiver extends WakefulBroadcastReceiver implements
        DataHandlerDelegate {

	/**
	 * Cached across registration calls, so GoogleCloudMessaging.getInstance runs only while this
	 * is still null.
	 */
	private static GoogleCloudMessaging _googleCloudMessaging;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tell the app, we finally receive a notification.
	 * 
	 * @param context
	 * @param intent
	 */
	private void handleMessage(Context context, Intent intent) {
		// The "alert" extra becomes the notification text and "internalLink" is the screen to open
		// when it is tapped.
		String message = intent.getExtras().getString("alert");

		String deepLinkURL = intent.getExtras().getString("internalLink");

		// Create notification :
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);

		mBuilder.setSmallIcon(R.mipmap.icon);
		mBuilder.setContentTitle(context.getApplicationInfo().nonLocalizedLabel);
		mBuilder.setContentText(message);
		// Automatically remove the notification when touched :
		mBuilder.setAutoCancel(true);

		// Create the intent as if you click on the notification item
		Intent startApplicationIntent = new Intent(context, SplashScreen.class);
		startApplicationIntent.putExtra(
				SplashScreen.INTERNAL_LINK_TO_OPEN_EXTRA_KEY, deepLinkURL);
		// The link is also set as the intent data, so notifications with different links give
		// PendingIntents that the system does not treat as equal. A message without a link just
		// opens the app.
		if (deepLinkURL != null) {
			startApplicationIntent.setData(Uri.parse(deepLinkURL));
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Builds the back stack declared for SplashScreen's parents, so Back from the opened
		// screen stays inside the app.
		stackBuilder.addParentStack(SplashScreen.class);

		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(startApplicationIntent);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for the same
		// component and link is reused and only its extras are replaced.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		// For now, I've put a time-based unique tag
		int tag = (int) System.currentTimeMillis() / 1000;
		// A repeated id replaces the notification already shown under it; a new id adds another
		// one.
		mNotificationManager.notify(tag, mBuilder.build());
	}

	private void handleRegistration(Context context, Intent intent) {
	}

	/**
	 * Method for subscribing to push notification. Need to be called by
	 * user interface.
	 * 
	 * @param context
	 */
	public static void registerToPushNotification(final Context context) {
		final int appVersion = Tools.getAppVersion(context);

		String GCM_APP_VERSION_STRING = "GCM_APP_VERSION";
		String GCM_REGISTRATION_ID_STRING = "GCM_REGISTRATION_ID";

		String storedGCMAppVersion = Tools.getPreferenceValueForKey(
				GCM_APP_VERSION_STRING, context);

		String registrationIdWeNeedtosend = Tools.getPreferenceValueForKey(
				GCM_REGISTRATION_ID_STRING, context);

		// Register again when no ID is stored, or when a stored app version differs from the
		// current one. An ID stored without a version is kept.
		boolean needRegistration = (registrationIdWeNeedtosend == null)
				|| ((storedGCMAppVersion != null) && !storedGCMAppVersion
				.equals(appVersion + ""));

		if (needRegistration) {

			// register() blocks on the network, so it runs off the calling thread.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					String message = "";

					try {
						if (_googleCloudMessaging == null) {
							_googleCloudMessaging = GoogleCloudMessaging
									.getInstance(context);
						}

						String registrationId = _googleCloudMessaging
								.register(SENDER_ID);

						// The ID is sent before it is stored. If register or sending throws,
						// nothing is persisted and the next call registers again.
						sendRegistrationIdToBackend(registrationId);

						// Persist the regID - no need to register again.
						String GCM_REGISTRATION_ID_STRING = "GCM_REGISTRATION_ID";
						String GCM_APP_VERSION_STRING = "GCM_APP_VERSION";
						// These keys must match the ones read before the task starts.
						Tools.setPreferenceValue(GCM_REGISTRATION_ID_STRING,
								registrationId, context);
						Tools.setPreferenceValue(GCM_APP_VERSION_STRING, ""
								+ appVersion, context);

					} catch (Exception ex) {
						message = "Error :" + ex.getMessage();
					}
					return message;
				}
			}.execute(null, null, null);

		} else {
			// An already registered ID is sent to the backend again on every call.
			sendRegistrationIdToBackend(registrationIdWeNeedtosend);
		}
	}

	/**
	 * Send the registration id to the backend server.
	 *
	 * @param registrationId
	 */
	private static void sendRegistrationIdToBackend(String registrationId) {
		// make sure the reg ID is not empty
		if (registrationId != null && registrationId.length() > 0) {
			// Only a non-empty ID reaches the settings; null and "" are ignored.
			SettingsManager.GetInstance().getUserSettings()
					.setPushDevice(registrationId, "android_GCM");
		}
	}

	/*************************************************************************************/
	/* DataHandlerDelegate protocol implementation */
	/**
	 * ************************************************************************************
	 */

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only set when still empty, so the application context stored in
		// RainbowApplication.onCreate is kept.
		if (Constantes.context == null) {
			Constantes.context = context;
		}

		// Intents with any other action are ignored.
		if (intent.getAction().equals(
				"com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals(
				"com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	/**
	 * None of the DataHandlerDelegate callbacks act in this class.
	 */
	@Override
	public void downloadHasFailedWithMessage(String message,
	                                         RB_DataRequest request) {

	}

	@Override
	public void downloadHasStartedForRequest(RB_DataRequest request) {

	}

	@Override
	public void downloadHasSucceeded(RB_Data result, RB_DataRequest request) {

	}

	@Override
	public void downloadProgressChangedTo(float progress, RB_DataRequest request) {

	}

	@Override
	public void downloadedDataIsTheSameAsCachedOne(RB_Data result,
	                                               RB_DataRequest request) {

	}

	@Override
	public void foundData(RB_Data result, RB_DataRequest request) {

	}

	@Override
	public void foundLocalCachedData(RB_Data result, RB_DataRequest request) {

	}

}
