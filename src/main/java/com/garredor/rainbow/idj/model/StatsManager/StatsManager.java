/*
 * Collects usage statistics and sends them as GET requests to a stats server, through one shared
 * instance reached by static entry points. Each call builds sorted query parameters and either
 * sends them at once when a user and a live session are known, or stores them in a persisted
 * replay queue with placeholder ids that are filled in later. launchRequestObj caps in-flight
 * requests at three and parks the rest. Volley replies return to downloadThreadFinished, which
 * updates ids, retires or re-queues replayed requests and starts the next one. Ids, last-action
 * time and sent flags live in shared preferences under token-suffixed keys.
 */
package com.garredor.rainbow.idj.model.StatsManager;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import static com.garredor.rainbow.idj.model.StatsManager.StatsManagerRequestDetails.TYPE_REQUEST_FOR_LOCATION;
import static com.garredor.rainbow.idj.model.StatsManager.StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_EVENT;
import static com.garredor.rainbow.idj.model.StatsManager.StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_PAGE;
import static com.garredor.rainbow.idj.model.StatsManager.StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_SESSION;
import static com.garredor.rainbow.idj.model.StatsManager.StatsManagerRequestDetails.TYPE_REQUEST_FOR_NEW_USER;
import static com.garredor.rainbow.idj.model.StatsManager.StatsManagerRequestDetails.TYPE_REQUEST_FOR_PHONE_DATA;

public class StatsManager
{
	/**
	 * Maximum number of requests in inProgressRequest at once; any extra ones go to
	 * waitingRequest.
	 */
	private static final int LIMIT_REQUEST = 3;
	/**
	 * Fallback base URL, used by refreshAPIUrl when the settings give none or an empty one.
	 */
	private static final String URL_OF_API = "http://prod-stats.example/stats/";
	
	private static final String FILENAME_APPLICATION_MANAGEMENT = "ApplicationManagement.php";
	private static final String FILENAME_UTILISATEUR_MANAGEMENT = "UtilisateurManagement.php";
	private static final String FILENAME_SESSION_MANAGEMENT = "SessionManagement.php";
	
	private static final String PREFERENCE_KEY_ID_USER = "savedIdUser";
	private static final String PREFERENCE_KEY_ID_SESSION = "savedIdSession";
	private static final String PREFERENCE_KEY_DATE_FOR_LAST_ACTION = "savedDateForLastAction";
	private static final String PREFERENCE_KEY_PHONE_DATA_HAS_ALREADY_SEND = "haveAlreadyReportPhoneData";
	private static final String PREFERENCE_KEY_SESSION_LOCATION_SEND = "sessionLocationSend";
	private static final String PREFERENCE_KEY_ASYNCHRONOUS_FAILED_REQUEST = "asynchronousFailedRequest";
	

	/**
	 * Placeholder values written into queued URLs while the real id is unknown;
	 * launchFailedRequest swaps them for the real ids before sending.
	 */
	private static final String PARAM_TO_CHANGE_LATER_ID_SESSION = "idSessionOPTIONAL";
	private static final String PARAM_TO_CHANGE_LATER_ID_USER = "idUserOPTIONAL";

	/**
	 * Session idle limit; sessionAlreadyExist multiplies it by 60 to compare it against a gap
	 * measured in seconds.
	 */
	private static final int TIME_FOR_INACTIVE_IN_MIN = 5;
	private static final String PLATFORM = "Android"; 
	
	/**
	 * Single shared instance, created lazily by getStatManager.
	 */
	private static StatsManager m_statManager = null;

	private Context mContext = null;
	private String token = null;
	private String apiURL = null;

	/**
	 * Epoch seconds of the last recorded action, kept as a string in the same form it is stored in
	 * preferences.
	 */
	private String dateForLastAction;
	/**
	 * Session id for which the server last accepted a location; it is compared with idSession so
	 * that location is sent once per session.
	 */
	private int idSessionForLastSaveGeoLoc;
	
	/**
	 * Persisted replay queue. A new-user request is kept at index 0 and other entries follow it,
	 * so the user is created before anything that needs its id.
	 */
	private ArrayList<StatsManagerRequestDetails> asynchronousFailRequest =  new ArrayList<StatsManagerRequestDetails>(); 
	/**
	 * Requests handed to Volley and not yet answered; downloadThreadFinished removes each one when
	 * it ends.
	 */
	private ArrayList<StatsManagerRequestDetails> inProgressRequest = new ArrayList<StatsManagerRequestDetails>(); 
	/**
	 * Requests held back while three are in flight; launchWaitingRequest starts them one at a
	 * time, oldest first.
	 */
	private ArrayList<StatsManagerRequestDetails> waitingRequest = new ArrayList<StatsManagerRequestDetails>();
	
	/**
	 * Zero means no user or session is known; positive values come from server replies or from
	 * preferences.
	 */
	private int idUser = 0;
	private int idSession  = 0;
	private boolean haveAlreadyReportPhoneData = false;

	private RequestQueue _volleyRequestQueue;



	/**
	 * Each static entry point fetches the shared instance and does nothing, or returns false, when
	 * getStatManager yields null.
	 */
	public static void onNewUser(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null)
			statManager.createNewUser();
	}

	public static void onNewSession(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null)
			statManager.createNewSession();
	}

	public static void onEvent(String eventName, Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null)
			statManager.addEvent(eventName);
	}

	public static void onPageView(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null)
			statManager.addPage();
	}

	public static void onSessionEnd(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null)
			statManager.sessionEnd();
	}

	/**
	 * Creates the instance on the first call and fills in a context only if none is stored yet.
	 * Returns null, which turns every static entry point into a no-op, when the "canChangeToken"
	 * preference is true or Tools reports a debug build.
	 */
	public static StatsManager getStatManager(Context context)
	{
		if (m_statManager == null)
			m_statManager = new StatsManager(context);

		if (m_statManager.getContext() == null && context != null)
			m_statManager.setContext(context);

		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("canChangeToken", false) && !Tools.isDebugBuild(context))
			return m_statManager;

		return null;
	}

	/**
	 * Loads the saved ids and the token, then the persisted replay queue, then creates the Volley
	 * queue that launchRequestObj sends through.
	 */
	public StatsManager(Context context)
	{
		mContext = context;
		refreshSavedData();
		restoreAsynchronousFailRequest();
		_volleyRequestQueue = Volley.newRequestQueue(mContext);
	}

	/**
	 * An empty event name is never sent or queued. Without a live session the request is stored
	 * with placeholders for any unknown id instead of being sent.
	 */
	public void addEvent(String eventName) 
	{
		TreeMap<String, String> serverParams = new TreeMap<String, String>();
		serverParams.put("token", getToken());
		serverParams.put("action", "addEvent");
		serverParams.put("user", Integer.toString(idUser));
		serverParams.put("session", Integer.toString(idSession));
		serverParams.put("eventName", eventName);

		// sessionAlreadyExist can itself start a new-user request when no user is known, so this
		// check may trigger user creation.
		if (sessionAlreadyExist() && !"".equals(eventName))
		{
			request(FILENAME_SESSION_MANAGEMENT, serverParams, TYPE_REQUEST_FOR_NEW_EVENT);
		} 
		else if (!"".equals(eventName)) 
		{
			if (idUser <= 0) 
				serverParams.put("user", PARAM_TO_CHANGE_LATER_ID_USER);

			if (idSession <= 0) 
				serverParams.put("session", PARAM_TO_CHANGE_LATER_ID_SESSION);

			String requestStringForFailRequest = createUrlFromParams(FILENAME_SESSION_MANAGEMENT, serverParams);
			pushIntoAsynchronousFailRequest(new StatsManagerRequestDetails(requestStringForFailRequest, TYPE_REQUEST_FOR_NEW_EVENT));
		}
	}

	/**
	 * Same flow as addEvent without the name check: the request is sent at once during a live
	 * session and queued with placeholders otherwise.
	 */
	public void addPage() 
	{
		TreeMap<String, String> serverParams = new TreeMap<String, String>();
		serverParams.put("token", getToken());
		serverParams.put("action", "addPage");
		serverParams.put("user", Integer.toString(idUser));
		serverParams.put("session", Integer.toString(idSession));

		if (sessionAlreadyExist()) 
		{
			request(FILENAME_SESSION_MANAGEMENT, serverParams, TYPE_REQUEST_FOR_NEW_PAGE);
		} 
		else 
		{
			if (idUser <= 0) 
				serverParams.put("user", PARAM_TO_CHANGE_LATER_ID_USER);

			if (idSession <= 0) 
				serverParams.put("session", PARAM_TO_CHANGE_LATER_ID_SESSION);

			String requestStringForFailRequest = createUrlFromParams(FILENAME_SESSION_MANAGEMENT, serverParams);
			pushIntoAsynchronousFailRequest(new StatsManagerRequestDetails(requestStringForFailRequest, TYPE_REQUEST_FOR_NEW_PAGE));
		}
	}

	/**
	 * While a session request is in flight, nothing is sent except a new-user request when no user
	 * exists. A session request goes out only when no new-user request leads the in-flight list
	 * and no live session exists. Otherwise it is queued with a user placeholder only while the
	 * user id is unknown; with a known user and a live session nothing happens.
	 */
	public void createNewSession() 
	{
		if (newSessionRequestIsInProgress() == false) 
		{
			Long tsLong = System.currentTimeMillis() / 1000;
			TreeMap<String, String> serverParams = new TreeMap<String, String>();
			serverParams.put("token", getToken());
			serverParams.put("action", "addSession");
			serverParams.put("user", Integer.toString(idUser));
			serverParams.put("date", tsLong.toString());

			if (newUserRequestIsInProgress() == false && sessionAlreadyExist() == false) 
			{
				request(FILENAME_UTILISATEUR_MANAGEMENT, serverParams, TYPE_REQUEST_FOR_NEW_SESSION);
			} else if (idUser <= 0) 
			{
				serverParams.put("user", PARAM_TO_CHANGE_LATER_ID_USER);

				String requestStringForFailRequest = createUrlFromParams(FILENAME_UTILISATEUR_MANAGEMENT, serverParams);
				pushIntoAsynchronousFailRequest(new StatsManagerRequestDetails(requestStringForFailRequest,TYPE_REQUEST_FOR_NEW_SESSION));
			}
		} 
		else 
		{
			if (userAlreadyExist() == false) 
				createNewUser();
		}
	}

	public void createNewUser() 
	{
		// Skipped when a new-user request already heads the replay queue, when one heads the
		// in-flight list, or when a user already exists.
		if ((firstAsynchronousRequestIsForNewUser() ? false : newUserRequestIsInProgress() == false) && userAlreadyExist() == false)
		{
			Long tsLong = System.currentTimeMillis() / 1000;
			TreeMap<String, String> serverParams = new TreeMap<String, String>();
			serverParams.put("token", getToken());
			serverParams.put("action", "newUser");
			serverParams.put("platforme", PLATFORM);
			serverParams.put("dateUser", tsLong.toString());
			// The language is sent as the display name of the default locale, so its text depends
			// on the device language.
			serverParams.put("langue", Locale.getDefault().getDisplayLanguage());
			request(FILENAME_APPLICATION_MANAGEMENT, serverParams, TYPE_REQUEST_FOR_NEW_USER);
		}
	}

	/**
	 * TreeMap keeps keys sorted, so URLs are deterministic: token=abc, action=addPage, user=3 and
	 * session=7 give base + "SessionManagement.php?action=addPage&session=7&token=abc&user=3".
	 * Null params give only base + file + "?".
	 */
	private String createUrlFromParams(String file, TreeMap<String, String> params)
	{
		String url = getApiUrl() + file + "?";
		if (params != null) 
		{
			int index = 0;
			int size = params.size();
			for (Map.Entry<String, String> key : params.entrySet()) 
			{
				String entryKey = key.getKey();
				String entryValue = key.getValue();
				String value = "";
				try 
				{
					// If encoding throws, value stays empty and the key is sent with no value.
					value = URLEncoder.encode(entryValue, "UTF-8");
				} catch (UnsupportedEncodingException unSuportedEncoding)
				{ 
				}

				url += entryKey + "=" + value;
				// The separator is added after every entry except the last, so the URL never ends
				// with "&".
				if (index < size - 1) 
					url += "&";
				
				index++;
			}
		}

		return url;
	}

	/**
	 * Removes the head of the replay queue, which is the entry being replayed, and persists the
	 * shortened queue.
	 */
	private void failedRequestSucces() 
	{
		StatsManagerRequestDetails failedRequest = getFailedRequest();
		if (failedRequest != null) 
		{
			asynchronousFailRequest.remove(failedRequest);
			saveAsynchronousFailRequest();
		}
	}

	/**
	 * True only when the replay queue is non-empty and its head is a new-user request. It is used
	 * to hold back a second new-user request and to keep that head at index 0.
	 */
	private boolean firstAsynchronousRequestIsForNewUser()
	{
		return (asynchronousFailRequest.size() > 0 && asynchronousFailRequest.get(0).getRequestCode() == TYPE_REQUEST_FOR_NEW_USER);
	}

	/**
	 * Loaded lazily from settings and fetched again on each call while it is still null or empty.
	 */
	private String getApiUrl() 
	{
		if ((apiURL == null || apiURL.equals(""))) 
			refreshAPIUrl();

		return apiURL;
	}

	public Context getContext() 
	{
		return mContext;
	}

	private StatsManagerRequestDetails getFailedRequest() 
	{
		return asynchronousFailRequest.size() > 0 ? asynchronousFailRequest.get(0) : null;
	}

	public int getIdSession() 
	{
		return idSession;
	}

	public int getIdUser()
	{
		return idUser;
	}

	/**
	 * Returns "value" only when "statut" equals "OK". Any other case, including missing keys or
	 * JSON errors, gives 0. For example, {"statut":"OK","value":42} gives 42, and
	 * {"statut":"KO","value":42} gives 0.
	 */
	private int getIdValueFromJsonObject(JSONObject recieveObject)
	{
		int pId = 0;
		String statut = "";
		if (recieveObject.has("statut")) 
		{
			try 
			{
				statut = recieveObject.getString("statut");
			} catch (JSONException e) 
			{
			}

			if (statut.equals("OK") && recieveObject.has("value")) 
			{
				try 
				{
					pId = recieveObject.getInt("value");
				} catch (JSONException e) 
				{
				}
				return pId;
			} 
			else 
			{
				return pId;
			}
		}

		return pId;
	}

	/**
	 * Every preference key is suffixed with "_" and the token, so each token keeps its own saved
	 * state.
	 */
	private String getPreferenceKeyAsynchronousFailedRequest()
	{
		return PREFERENCE_KEY_ASYNCHRONOUS_FAILED_REQUEST + "_" + getToken();
	}

	private String getPreferenceKeyForDateForLastAction() 
	{
		return PREFERENCE_KEY_ID_SESSION + "_" + getToken();
	}

	private String getPreferenceKeyForIdSession() 
	{
		return PREFERENCE_KEY_DATE_FOR_LAST_ACTION + "_" + getToken();
	}

	private String getPreferenceKeyForIdUser() 
	{
		return PREFERENCE_KEY_ID_USER + "_" + getToken();
	}

	private String getPreferenceKeyPhoneDataHasAlreadySend() 
	{
		return PREFERENCE_KEY_PHONE_DATA_HAS_ALREADY_SEND + "_" + getToken();
	}

	private String getPreferenceKeySessionLocationSend()
	{
		return PREFERENCE_KEY_SESSION_LOCATION_SEND + "_" + getToken();
	}

	/**
	 * Loaded from settings on first use and read again while it is null or empty.
	 */
	private String getToken() 
	{
		if ((token == null || token.equals(""))) 
			refreshToken();

		return token;
	}

	/**
	 * True when the queue head reports isFail(); launchFailedRequest sets the head to in progress
	 * when it replays it.
	 */
	private boolean haveWaitingFailedRequest() 
	{
		StatsManagerRequestDetails failedRequest = getFailedRequest();
		return failedRequest != null && failedRequest.isFail();
	}

	private boolean haveWaitingRequest() 
	{
		if (waitingRequest == null) 
			waitingRequest = new ArrayList<StatsManagerRequestDetails>();

		return waitingRequest.size() > 0;
	}

	/**
	 * Only the queue head is replayed. A placeholder is replaced only once the real id is known;
	 * until then it stays in the URL. The failed-request flag lets downloadThreadFinished match
	 * the reply to the queue head.
	 */
	private void launchFailedRequest() 
	{
		if (haveWaitingFailedRequest()) 
		{
			StatsManagerRequestDetails failedRequest = getFailedRequest();
			if (idUser > 0) 
					failedRequest.changeValue(PARAM_TO_CHANGE_LATER_ID_USER, Integer.toString(idUser));

			if (idSession > 0) 
					failedRequest.changeValue(PARAM_TO_CHANGE_LATER_ID_SESSION, Integer.toString(idSession));

			failedRequest.setStatut(StatsManagerRequestDetails.REQUEST_STATUT_IN_PROGRESS);
			failedRequest.setFailedRequest(true);
			launchRequestObj(failedRequest);
		}
	}

	/**
	 * When three requests are in flight, the request is parked in waitingRequest instead of being
	 * sent. Both Volley callbacks end in downloadThreadFinished; the error path passes null JSON.
	 */
	private void launchRequestObj(StatsManagerRequestDetails requestObj) 
	{
		if (requestInProgressAreFull()) 
		{
			waitingRequest.add(requestObj);
		} 
		else 
		{
			inProgressRequest.add(requestObj);
            JsonObjectRequest loadRequest = new JsonObjectRequest(requestObj.getUrl(), null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					downloadThreadFinished(jsonObject, requestObj);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					String message = error.getLocalizedMessage();
					if (message != null && message.length() > 0) {
						Log.e("STATS", message);
					} else {
						Log.e("STATS", "Unable to load request " + requestObj.getUrl() + " error : " + error);
					}
					downloadThreadFinished(null, requestObj);
				}
			});
			_volleyRequestQueue.add(loadRequest);
		}
	}

	/**
	 * Starts at most one waiting request, the oldest, and only when a slot is free.
	 */
	private void launchWaitingRequest() 
	{
		if (requestInProgressAreFull() == false && haveWaitingRequest()) 
		{
			StatsManagerRequestDetails requestDetails = waitingRequest.get(0);
			waitingRequest.remove(0);
			launchRequestObj(requestDetails);
		}
	}

	/**
	 * A positive id from the server marks location as sent for the current session, and saveData
	 * persists it.
	 */
	private void newLocationRecieveRequest(JSONObject recieveObject)
	{
		int pId = getIdValueFromJsonObject(recieveObject);

		if (pId > 0) 
		{
			idSessionForLastSaveGeoLoc = pId;
			saveData();
		}
	}

	private void newPhoneDataRecieveRequest(JSONObject recieveObject)
	{
		int pId = getIdValueFromJsonObject(recieveObject);
		if (pId > 0) 
		{
			haveAlreadyReportPhoneData = true;
			saveData();
		}
	}

	/**
	 * idSession is overwritten even with 0 when the server does not return OK, which makes
	 * sessionAlreadyExist false.
	 */
	private void newSessionRecieveRequest(JSONObject recieveObject)
	{
		int pId = getIdValueFromJsonObject(recieveObject);
		idSession = pId;

		if (pId > 0) 
		{
			Long tsLong = System.currentTimeMillis() / 1000;
			dateForLastAction = tsLong.toString();
			saveData();
		}
	}

	private boolean newSessionRequestIsInProgress() 
	{
		if (inProgressRequest == null) 
			inProgressRequest = new ArrayList<StatsManagerRequestDetails>();
		
		boolean newSessionIsInProgress = false;
		// Stops at the first in-flight session request it finds.
		for (int i = 0; i < inProgressRequest.size() && !newSessionIsInProgress; i++) 
		{
			if (inProgressRequest.get(i).getRequestCode() == TYPE_REQUEST_FOR_NEW_SESSION)
				newSessionIsInProgress= true;
		}

		return newSessionIsInProgress;
	}

	/**
	 * On a positive id the user is saved and a session is requested right away; on 0 the user
	 * stays unknown.
	 */
	private void newUserRecieveRequest(JSONObject recieveObject) 
	{
		int pId = getIdValueFromJsonObject(recieveObject);
		idUser = pId;
		if (pId > 0) 
		{
			saveData();
			createNewSession();
		}
	}

	private boolean newUserRequestIsInProgress() 
	{
		if (inProgressRequest == null) 
			inProgressRequest = new ArrayList<StatsManagerRequestDetails>();
		// Checks only the first in-flight entry, so a new-user request counts as in progress only
		// while it sits at index 0 of the list.
		return inProgressRequest.size() > 0 && inProgressRequest.get(0).getRequestCode() == TYPE_REQUEST_FOR_NEW_USER;
	}

	private boolean phoneDataRequestIsInProgress() 
	{
		if (inProgressRequest == null) 
			inProgressRequest = new ArrayList<StatsManagerRequestDetails>();

		boolean changeAppareilDataIsInProgress = false;
		for (int i = 0; i < inProgressRequest.size() && !changeAppareilDataIsInProgress; i++) 
		{
			if (inProgressRequest.get(i).getRequestCode() == TYPE_REQUEST_FOR_PHONE_DATA)
				changeAppareilDataIsInProgress=true;
		}

		return changeAppareilDataIsInProgress;
	}

	/**
	 * Marks the request as failed, then inserts it: a new-user request at the head, any other
	 * request just after a new-user head, and otherwise at the end. For a queue of [newUser,
	 * event], pushing a page gives [newUser, page, event]. The queue is persisted after each
	 * insert.
	 */
	private void pushIntoAsynchronousFailRequest(StatsManagerRequestDetails request) 
	{
		if (asynchronousFailRequest == null) 
			asynchronousFailRequest = new ArrayList<StatsManagerRequestDetails>();

		request.setStatut(StatsManagerRequestDetails.REQUEST_STATUT_FAIL);

		if (request.getRequestCode() == TYPE_REQUEST_FOR_NEW_USER)
		{
			asynchronousFailRequest.add(0, request);
		}
		else if (firstAsynchronousRequestIsForNewUser()) 
		{
			asynchronousFailRequest.add(1, request);
		} 
		else 
		{
			asynchronousFailRequest.add(request);
		}

		saveAsynchronousFailRequest();
	}

	/**
	 * Event and page replies carry no id, so they need no handling; unknown codes are ignored.
	 */
	private void redirectResultByRequestCode(JSONObject recieveObject, int requestCode) 
	{
		switch (requestCode) 
		{
			case TYPE_REQUEST_FOR_NEW_USER:
				if (recieveObject.has("statut"))
					newUserRecieveRequest(recieveObject);
				break;
				
			case TYPE_REQUEST_FOR_NEW_SESSION:
				if (recieveObject.has("statut")) 
					newSessionRecieveRequest(recieveObject);

				break;
				
			case TYPE_REQUEST_FOR_NEW_EVENT:
				break;
				
			case TYPE_REQUEST_FOR_NEW_PAGE:
				break;
				
			case TYPE_REQUEST_FOR_PHONE_DATA:
				if (recieveObject.has("statut"))
					newPhoneDataRecieveRequest(recieveObject);

				break;
				
			case TYPE_REQUEST_FOR_LOCATION:
				if (recieveObject.has("statut"))
					newLocationRecieveRequest(recieveObject);

				break;
		}
	}

	private void refreshAPIUrl() 
	{
		apiURL = SettingsManager.GetInstance().getMainSettings().getUrlOfStatManager();
		if (apiURL == null || apiURL.equals(""))
			apiURL = URL_OF_API;
	}

	/**
	 * Each saved value is applied only when its stored string is non-empty. An unparsable number
	 * reads as 0, and negative numbers are skipped. Boolean.parseBoolean does not throw; any text
	 * other than "true", in any case, reads as false. The token is read again last.
	 */
	private void refreshSavedData() 
	{
		String value = Tools.getPreferenceValueForKey(getPreferenceKeyForIdUser(), getContext());
		if (value.equals("") == false) 
		{
			int intValue = 0;
			try 
			{
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) 
			{
			}
			if (intValue >= 0)
			{
				idUser = intValue;
			}
		}
		
		value = Tools.getPreferenceValueForKey(getPreferenceKeyForIdSession(), getContext());
		if (value.equals("") == false) 
		{
			int intValue = 0;
			try 
			{
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) 
			{
			}
			if (intValue >= 0) 
			{
				idSession = intValue;
			}
		}
		
		value = Tools.getPreferenceValueForKey(getPreferenceKeyForDateForLastAction(), getContext());
		if (value.equals("") == false) 
		{
			dateForLastAction = value;
		}
		
		value = Tools.getPreferenceValueForKey(getPreferenceKeyPhoneDataHasAlreadySend(), getContext());
		if (value.equals("") == false) 
		{
			boolean boolValue = false;
			try 
			{
				boolValue = Boolean.parseBoolean(value);
			} catch (NumberFormatException e) 
			{
			}

			haveAlreadyReportPhoneData = boolValue;
		}
		
		value = Tools.getPreferenceValueForKey(getPreferenceKeySessionLocationSend(), getContext());
		if (value.equals("") == false) 
		{
			int intValue = 0;
			try 
			{
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) 
			{
			}
			if (intValue >= 0)
				idSessionForLastSaveGeoLoc = intValue;
		}
		
		refreshToken();
	}

	private void refreshToken()
	{
		token = SettingsManager.GetInstance().getMainSettings().getToken();
	}

	/**
	 * Sends immediately, or parks the request in waitingRequest when three are in flight; nothing
	 * is added to the replay queue here.
	 */
	private void request(String file, TreeMap<String, String> params, int requestCode)
	{
		String url = createUrlFromParams(file, params);
		launchRequestObj(new StatsManagerRequestDetails(url, requestCode, StatsManagerRequestDetails.REQUEST_STATUT_IN_PROGRESS));
	}

	private boolean requestInProgressAreFull() 
	{
		if (inProgressRequest == null) 
			inProgressRequest = new ArrayList<StatsManagerRequestDetails>();

		// With LIMIT_REQUEST at 3, a fourth concurrent request has to wait.
		return inProgressRequest.size() >= LIMIT_REQUEST;
	}

	// Saved entries have the form "index;request|"
	private void restoreAsynchronousFailRequest() 
	{
		// Entries that do not split into exactly three fields are skipped. String.split returns at
		// least one element, so the list is always replaced, even when nothing was saved.
		String string = Tools.getPreferenceValueForKey(getPreferenceKeyAsynchronousFailedRequest(), mContext);
		String[] listOfFailRequest = string.split("\\|");
		if (listOfFailRequest.length > 0) 
			asynchronousFailRequest = new ArrayList<StatsManagerRequestDetails>();

		for (int i = 0; i < listOfFailRequest.length; i++)
		{
			String aFailRequest = listOfFailRequest[i];
			String[] aFailRequestInfos = aFailRequest.split(";");
			StatsManagerRequestDetails fromStringSet = null;
			if (aFailRequestInfos.length == 3) 
			{
				// The index field is dropped, and the remaining two fields are joined again with
				// ";" for fromString.
				String[] elementsOfString = { aFailRequestInfos[1], aFailRequestInfos[2] };
				fromStringSet = StatsManagerRequestDetails.fromString(StringUtils.join(elementsOfString, ";"));
			}
			if (fromStringSet != null)
				asynchronousFailRequest.add(Integer.parseInt(aFailRequestInfos[0]), fromStringSet);
		}
	}

	private void saveAsynchronousFailRequest()
	{
		String stringToSave = "";
		for (int i = 0; i < asynchronousFailRequest.size(); i++) 
		{
			// Writes the entries in queue order with their indexes, so "0;A|1;B|" restores A and
			// then B; an empty queue saves an empty string.
			stringToSave = stringToSave + i + ';' + asynchronousFailRequest.get(i).toString() + '|';
		}

		Tools.setPreferenceValue(getPreferenceKeyAsynchronousFailedRequest(), stringToSave, getContext());
	}

	private void saveData() 
	{
		// Whenever idSession is positive, the last-action time is set to now, so every save during
		// a session extends the five-minute window. downloadThreadFinished saves after every
		// reply, so each answered request keeps the session alive.
		if (idUser >= 0) 
		{
			Tools.setPreferenceValue(getPreferenceKeyForIdUser(), Integer.toString(idUser), getContext());
			Tools.setPreferenceValue(getPreferenceKeyPhoneDataHasAlreadySend(), Boolean.toString(haveAlreadyReportPhoneData), getContext());
		}
		if (idSession >= 0)
		{
			Tools.setPreferenceValue(getPreferenceKeyForIdSession(), Integer.toString(idSession), getContext());
			if (idSession == 0) 
			{
				Tools.setPreferenceValue(getPreferenceKeyForDateForLastAction(), "0", null);
			}
			else 
			{
				Long tsLong = System.currentTimeMillis() / 1000;
				dateForLastAction = tsLong.toString();
				Tools.setPreferenceValue(getPreferenceKeyForDateForLastAction(), dateForLastAction, getContext());
			}
			
			// Location state is persisted only when it belongs to the current session.
			if (idSessionForLastSaveGeoLoc == idSession) 
			{
				Tools.setPreferenceValue(getPreferenceKeySessionLocationSend(), Integer.toString(idSessionForLastSaveGeoLoc), getContext());
			}
		}
		
		Tools.setPreferenceValue(getPreferenceKeyPhoneDataHasAlreadySend(), Boolean.toString(haveAlreadyReportPhoneData), getContext());
	}

	public static void sendLocation(double longitude, double latitude, Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null)
			statManager.setLocation(longitude, latitude);
	}

	public static boolean statsLocationWasAlreadySend(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null) 
			return statManager.locationWasAlreadySend();

		return false;
	}

	public static boolean statsPhoneDataWasAlreadySend(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null) 
			return statManager.phoneDataHasAlreadySend();

		return false;
	}

	public static boolean statsSessionAlreadyExist(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null) 
			return statManager.sessionAlreadyExist();

		return false;
	}

	public static boolean statsUserAlreadyExist(Context context) 
	{
		StatsManager statManager = getStatManager(context);
		if (statManager != null) 
			return statManager.userAlreadyExist();

		return false;
	}

	/**
	 * Replaces the text "user=" followed by the current id with the placeholder in every queued
	 * URL, so those requests are replayed with the next valid user id. It must run before idUser
	 * is reset, because it uses the old id.
	 */
	private void unsetAllUserIdForFailedRequest() 
	{
		for (int i = 0; i < asynchronousFailRequest.size(); i++) 
		{
			asynchronousFailRequest.get(i).changeValue("user=" + idUser, "user=" + PARAM_TO_CHANGE_LATER_ID_USER);
		}
	}

	/**
	 * Called from the Volley listeners with the reply, or with null on a network error. A null
	 * reply only removes the request from the in-flight list and saves state; no waiting or queued
	 * request is started on that path.
	 */
	public void downloadThreadFinished(JSONObject jsonObject, StatsManagerRequestDetails downloadRequest)
	{
		inProgressRequest.remove(downloadRequest);
		if (jsonObject != null)
		{
			if (jsonObject.has("statut"))
			{
				// A reply with "statut" means the server handled the replayed head, so the head
				// leaves the queue.
				if (downloadRequest.isFailedRequest() && downloadRequest.equals(getFailedRequest()))
				{
					failedRequestSucces();
				}
			}
			
			if (jsonObject.has("error_msg"))
			{
				// A replayed request answered with "error_msg" leaves the queue if it is the head;
				// otherwise it is put back in the queue.
				if (downloadRequest.isFailedRequest()) 
				{
					if (downloadRequest.equals(getFailedRequest()) == false) 
						pushIntoAsynchronousFailRequest(downloadRequest);
					else 
						failedRequestSucces();
					
				}
				String errorMessage = "";
				try 
				{
					errorMessage = jsonObject.getString("error_msg");
				} 
				catch (JSONException e) 
				{
				}

				// On an invalid session or user id, the stored id is dropped and the request's own
				// parameter is set to the placeholder, so a later session or user request can
				// supply a new id.
				if (errorMessage.equals("Invalid session id")) 
				{
					if (downloadRequest.isFailedRequest() && downloadRequest.equals(getFailedRequest()))
						failedRequestSucces();
					
					downloadRequest.changeKeyValue("session", PARAM_TO_CHANGE_LATER_ID_SESSION);
					idSession = 0;
					saveData();
				}
				else if (errorMessage.equals("Invalid user id")) 
				{
					if (downloadRequest.isFailedRequest() && downloadRequest.equals(getFailedRequest()))
						failedRequestSucces();

					downloadRequest.changeKeyValue("user", PARAM_TO_CHANGE_LATER_ID_USER);
					unsetAllUserIdForFailedRequest();
					idUser = 0;
					saveData();
				}
			}
			
			// Ids from the reply are applied before the next request starts, so that request uses
			// the new values.
			redirectResultByRequestCode(jsonObject, downloadRequest.getRequestCode());
			if (jsonObject.has("statut")) 
			{
				// Waiting requests go first. The replay queue advances only when nothing is
				// waiting, and only after a reply that has "statut".
				if (haveWaitingRequest()) 
				{
					launchWaitingRequest();
				} 
				else if (haveWaitingFailedRequest()) 
				{
					launchFailedRequest();
				}
			}
		}
		
		saveData();
	}

	public boolean locationWasAlreadySend()
	{
		// True only within a live session whose id matches the one for which location was last
		// accepted.
		return sessionAlreadyExist() && idSession == idSessionForLastSaveGeoLoc;
	}

	public boolean phoneDataHasAlreadySend() 
	{
		// A false flag is read again from preferences before it is returned, so a value saved
		// earlier is picked up.
		if (haveAlreadyReportPhoneData == false) 
			refreshSavedData();
		
		return haveAlreadyReportPhoneData;
	}

	public void sendPhoneData()
	{
		// Skipped while a phone-data request is in flight. The screen size is read in pixels from
		// the default display.
		if (!phoneDataRequestIsInProgress()) 
		{
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			int resolutionX = metrics.widthPixels;
			int resolutionY = metrics.heightPixels;

			String systemeNum = Build.VERSION.RELEASE;
			String marque = Build.MANUFACTURER;
			String modele =Build.MODEL;
			// Removes the manufacturer name from the model text. With manufacturer "Maker" and
			// model "Maker Z1", the model sent is " Z1".
			if (modele.contains(marque))
				modele = modele.replace(marque, "");
			else if (modele.contains(marque + " "))
				modele = modele.replace(marque + " ", "");

			String systemeName = PLATFORM;

			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("token", getToken());
			params.put("action", "changeAppareilData");
			params.put("user", Integer.toString(idUser));
			params.put("marque", marque);
			params.put("modele", modele);
			params.put("resolutionX", Integer.toString(resolutionX));
			params.put("resolutionY", Integer.toString(resolutionY));
			params.put("systemeNum", systemeNum);
			params.put("systemeName", systemeName);

			request(FILENAME_UTILISATEUR_MANAGEMENT, params, TYPE_REQUEST_FOR_PHONE_DATA);
		}
	}

	public boolean sessionAlreadyExist()
	{
		// Has side effects: userAlreadyExist may reload preferences or send phone data, and
		// without a user a new-user request is started unless one heads the replay queue.
		if (userAlreadyExist()) 
		{
			if (idSession > 0)
			{
				long currentTime = System.currentTimeMillis() / 1000;
				long savedDateForLastActionInt = 0;
				try 
				{
					savedDateForLastActionInt = Long.parseLong(dateForLastAction);
				} catch (NumberFormatException e) 
				{
				}
				// A session is live when the gap is 0 to 300 seconds inclusive. With the last
				// action at 1000, now at 1250 gives 250, a live session, and now at 1301 gives
				// 301, expired. An unreadable time reads as 0, giving a huge gap, and a future
				// time gives a negative one; neither counts as live.
				int diffTime = (int) (currentTime - savedDateForLastActionInt);
				return diffTime >= 0 && diffTime <= TIME_FOR_INACTIVE_IN_MIN * 60L;
			}
		} 
		else if (firstAsynchronousRequestIsForNewUser() == false)
		{
			createNewUser();
		}
		
		return false;
	}

	public void sessionEnd() 
	{
		// Ends the session locally only; saveData then writes session id 0 and a last-action value
		// of "0".
		idSession = 0;
		saveData();
	}

	public void setContext(Context context) 
	{
		mContext = context;
	}

	public void setLocation(double longitude, double latitude) 
	{
		if (locationWasAlreadySend() == false) 
		{
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("token", getToken());
			params.put("action", "changeGeoLoc");
			params.put("user", Integer.toString(idUser));
			params.put("session", Integer.toString(idSession));
			params.put("longitude", Double.toString(longitude));
			params.put("latitude", Double.toString(latitude));
			request(FILENAME_SESSION_MANAGEMENT, params, TYPE_REQUEST_FOR_LOCATION);
		}
	}

	public boolean userAlreadyExist()
	{
		// Reloads the saved data when no user id is held. Once a user exists, phone data is sent
		// if it has not been sent yet.
		boolean userAlreadyExist = false;
		if (idUser <= 0) 
			refreshSavedData();

		if (idUser > 0) 
			userAlreadyExist = true;

		if (userAlreadyExist && phoneDataHasAlreadySend() == false) 
			sendPhoneData();

		// A pending new-user request counts as an existing user
		if (userAlreadyExist == false) 
		{
			if (newUserRequestIsInProgress())
				userAlreadyExist = true;
		}
		
		return userAlreadyExist;
	}
}
