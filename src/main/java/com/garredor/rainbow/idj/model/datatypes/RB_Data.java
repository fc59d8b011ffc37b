/*
 * Wraps a parsed JSON root, either a list of maps or a single map, and reads typed values from it
 * by key. Values come from the map itself or from one list item chosen by index, and missing or
 * mistyped values turn into defaults. An error is either a flagged bad root or an "error" key,
 * which errorDataWithMessage and the constructor both produce. The class also loads extra data for
 * each caller key. A subclass supplies the request, RB_DataManager gets this object as its
 * DataHandlerDelegate, and the callbacks store each result under its key and notify that key's
 * RB_ExtraDataDownloadProtocol listener.
 */
package com.garredor.rainbow.idj.model.datatypes;

import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.RB_DataFactory;
import com.garredor.rainbow.idj.model.retriever.APIManager;
import com.garredor.rainbow.idj.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;

public class RB_Data implements Serializable, DataHandlerDelegate
{
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor sets exactly one of the two roots; an unusable root leaves the list null and
	 * puts an error map here.
	 */
	protected List<Map<String, Object>> m_RootListObject = null;
	protected Map<String, Object> m_RootMapObject = null;

	/**
	 * Set only for a root that is neither a list nor a map, or through setIsError; isError() also
	 * looks for the "error" key.
	 */
	boolean isError = false;	

	/**
	 * Extended data keyed by the caller's key; m_ExtendedDetailsRequests maps a request ID back to
	 * that key. Both are created on the first request.
	 */
	private Map<String, RB_Data> m_ExtendedDetails;
	private Map<String, String> m_ExtendedDetailsRequests;
	/**
	 * Not serialized, so listeners are not kept across serialization; created again on the next request.
	 */
	private transient Map<String,RB_ExtraDataDownloadProtocol> m_ExtendedDetailsDelegates;
	

	static final String k_ErrorKey = "error";

	// ------------------------------
	//  Constructeurs et initializer 
	// ------------------------------

	public RB_Data(Object jsonRootObject)
	{		
		// The casts are unchecked, so list items or map keys of other types are only noticed when
		// read. Null matches neither branch and so becomes an error.
		if (jsonRootObject instanceof List<?>)
		{
			m_RootListObject = (List<Map<String, Object>>) jsonRootObject;
		}
		else if (jsonRootObject instanceof Map<?,?>)
		{
			m_RootMapObject = (Map<String, Object>) jsonRootObject;
		}

		if (m_RootListObject == null && m_RootMapObject == null) {
			//	Si le JSON racine n'est ni un dico, ni un tableau.
			//  on retourne une erreur.
			
			isError = true;
			m_RootMapObject = makeErrorRootObjectWithMessage("Format de données incorrect");
		}
		else if (Tools.isDebugBuild(Constantes.context))
		{
		}
	}

	public void specificInit()
	{
		
	}
	
	// ------------------------------
	//  Méthodes debug
	// ------------------------------

	private void displayData(Object data)
	{
		// Prints whichever root is set; the data parameter is not read.
		if (rootObjIsMap())
		{
			displayMapData(m_RootMapObject);
		}
		else
		{
			displayListData(m_RootListObject);
		}
	}

	private static void displayListData(List<Map<String, Object>> theList)
	{
		if (theList == null)
		{
			System.out.println("displayData : OBJET NULL");
			return;
		}		
		System.out.println("Display of list with SIZE = "+ theList.size());
		Iterator<Map<String, Object>> iter = theList.iterator();

		while(iter.hasNext())
		{
			displayMapData(iter.next());
		}
	}
	
	
	
	/**
	 * Prints each entry's class, key and value; ArrayList values also print their items one level
	 * deep.
	 */
	private static void displayMapData(Map<String, Object> theData)
	{
		System.out.println("-> Item :" + theData.getClass().getName());
		
		for (String key: theData.keySet())
		{
			Object value = theData.get(key);
			System.out.println("   -> "+ value.getClass().getName() + ":" + key + "=" + value);

			if (value instanceof ArrayList<?>)
			{
				Iterator<Object> iter = ((ArrayList<Object>) value).iterator();

				while(iter.hasNext())
				{
					Object itemElem = iter.next();
					System.out.println("     -> " + itemElem.getClass().getName() + ":" + itemElem);
				}
			}
		}		
	}

	

	
	// --------------------------------------------
	//               Gestion des erreurs
	// --------------------------------------------

	public static RB_Data errorDataWithMessage(String errorMsg)
	{
		// The constructor takes the error map as an ordinary map root, so the isError field stays
		// false; isError() is still true because the "error" key is present.
		return new RB_Data(makeErrorRootObjectWithMessage(errorMsg));
	}

	private static Map<String, Object> makeErrorRootObjectWithMessage(String errorMsg)
	{
		Map<String, Object> errorMap = new TreeMap<String, Object>();
		errorMap.put(k_ErrorKey, errorMsg);
		return errorMap;
	}

	
	
	// --------------------------------------------
	//  Gestion des données s'étendant sur plusieurs
	//  requêtes
	// --------------------------------------------

	
	protected RB_DataRequest buildRequestForExtraDownload(String key)
	{
		// Par défaut, aucune requête supplémentaire
		return null;
	}
	
		
	/**
	 * With no request from the subclass, the listener, if any, is told at once that there is
	 * nothing to download. Otherwise the maps are created on first use, and the listener and the
	 * key are registered before the data manager is asked.
	 */
	public void downloadExtendedDetails(String key, RB_ExtraDataDownloadProtocol protocole)
	{
		RB_DataRequest dataRequest = buildRequestForExtraDownload(key);
		
		// Requête construite et validée
		if (dataRequest != null)
		{
			// The delegate map is checked on its own because it is transient: it is null again
			// after deserialization, while the other two maps survive.
			if (m_ExtendedDetails == null)
			{
				m_ExtendedDetails = new TreeMap<String, RB_Data>();
				m_ExtendedDetailsRequests = new TreeMap<String, String>();
			}
			if (m_ExtendedDetailsDelegates == null)
			{
				m_ExtendedDetailsDelegates = new TreeMap<String,RB_ExtraDataDownloadProtocol>();
			}
			
			// Registering before findDataForRequest lets any callback it triggers find the key; a
			// second request for the same key replaces the earlier listener.
			m_ExtendedDetailsDelegates.put(key, protocole);
			m_ExtendedDetailsRequests.put(dataRequest.getID(), key);
			RB_DataManager.getInstance().findDataForRequest(dataRequest, this); 
		}
		else if (protocole != null)
		{
			protocole.dataObjectHasFailedDownloadingData(this, key, "Nothing to download");
		}
		
		
		
	}

	// -------------------------------------
	//  DataHandlerDelegate implementation
	// -------------------------------------


	public boolean shouldBeCached() {
		return true;
	}
	
	@Override
	public void downloadedDataIsTheSameAsCachedOne(RB_Data downloadedData,
			RB_DataRequest request)
	{}
	
	@Override
	public void downloadHasFailedWithMessage(String message,
			RB_DataRequest request)
	{
		// Only requests started by downloadExtendedDetails may get here, because these maps exist
		// only after that call; with no listener for the key, the failure is not reported further.
		String key = m_ExtendedDetailsRequests.get(request.getID());
		if (m_ExtendedDetailsDelegates.get(key) != null)
			m_ExtendedDetailsDelegates.get(key).dataObjectHasFailedDownloadingData(this, key, message);
	}


	@Override
	public void downloadHasStartedForRequest(RB_DataRequest request)
	{
	
	}

	@Override
	public void downloadHasSucceeded(RB_Data downloadedData,
			RB_DataRequest request)
	{
		// foundData runs first, so the listener is given the value just stored for the key.
		foundData(downloadedData, request);	
		String key = m_ExtendedDetailsRequests.get(request.getID());
		if (m_ExtendedDetailsDelegates.get(key) != null)
			m_ExtendedDetailsDelegates.get(key).dataObjectHasDownloadedData(this, key, m_ExtendedDetails.get(key));
	}

	@Override
	public void downloadProgressChangedTo(float progress, RB_DataRequest request)
	{		
	}

	@Override
	public void foundData(RB_Data downloadedData, RB_DataRequest request)
	{
		// Cas d'erreur
		if (downloadedData.isError())
		{
			// An error payload is not stored; it goes down the failure path with its own message.
			String errMsg = downloadedData.getErrorMessage();
			downloadHasFailedWithMessage(errMsg, request);
		}
		else // Cas normal 
		{
			// A successful payload replaces whatever was stored under the same key.
			String key = m_ExtendedDetailsRequests.get(request.getID());
			m_ExtendedDetails.put(key, downloadedData);
		}
	}
	
	@Override
	public void foundLocalCachedData(RB_Data cachedData,
			RB_DataRequest request)
	{
		// Cached data is stored the same way as downloaded data, then reported through
		// dataObjectHasFoundLocalData.
		foundData(cachedData, request);
		String key = m_ExtendedDetailsRequests.get(request.getID());
		if (m_ExtendedDetailsDelegates.get(key) != null)
			m_ExtendedDetailsDelegates.get(key).dataObjectHasFoundLocalData(this, key, m_ExtendedDetails.get(key));
	}



	// ------------------------------
	//  Protected setters/getters 
	//  (for accessing root data)
	// ------------------------------

	protected boolean hasObjectForKey(String key)
	{
		// Only a map root can hold keys here; a list root always gives false.
		if (rootObjIsMap())
		{
			Map<String, Object> dico = m_RootMapObject;
			return (dico != null && dico.containsKey(key));
		}
		return false;		
	}



	private Object getObjectForKeyFromMap(Map<String, Object> map, String key)
	{
		return map.get(key);
	}

	/**
	 * A Boolean is used as is, a String is true only for "true" in any letter case, and an Integer
	 * is true when it is not zero. Anything else, including null, Long or Double, is false. So "1"
	 * gives false, while 1 gives true.
	 */
	protected boolean boolValueForObject(Object obj)
	{
		boolean boolValue = false;
		if (obj instanceof Boolean)
		{
			boolValue = (Boolean)obj;
		}
		else if (obj instanceof String)
		{
			boolValue = Boolean.parseBoolean((String)obj);
		}
		else if (obj instanceof Integer)
		{
			boolValue = (0 != (Integer)obj);
		}
		return boolValue;
	}

	private Double formatDouble(Object obj)
	{
		// Numbers and String are read. An unparsable string gives 0.0.
		Double value = 0.0d;
		
		if (obj instanceof Number)
		{
			value = ((Number)obj).doubleValue();
		}
		else if (obj instanceof String)
		{
			try
			{
				value = Double.parseDouble((String)obj);
			}
			catch (NumberFormatException f)
			{
				
			}
		}
		
		return value;
	}
	
	/**
	 * Only Integer and String values are read. A String that does not parse, null, or any other
	 * Number type such as Long or Double gives 0. Example: "12" gives 12, but 12.0 gives 0.
	 */
	protected Integer formatInteger(Object obj)
	{
		Integer value = 0;

		if (obj instanceof Integer)
		{
			value = ((Integer)obj);
		}
		else if (obj instanceof String)
		{
			try
			{
				value = Integer.parseInt((String)obj);
			}
			catch (NumberFormatException f)
			{
				
			}			
		}

		return value;
	}

	/**
	 * Anything but a String, null included, gives "", so the getters built on this never return
	 * null.
	 */
	private String formatString(Object obj)
	{
		String str = "";
		if (obj != null && obj instanceof String)
		{
			str = (String)obj;
		}
		
		return str;
	}
	
	private String formatURL(String str, String baseUrlStr)
	{
		if (str != null && str.length() > 0 && !str.startsWith("http"))
		{
			String baseUrl = (baseUrlStr != null) ? baseUrlStr : APIManager.getInstance().getBackOfficeRootDataUrl();
			
			if (str.startsWith("./"))
			{
				str = baseUrl + str.substring(1);
			}
			else if (str.startsWith("/"))
			{
				str = baseUrl + str;				
			}
			else
			{
				str = "http://" + str;				
			}
		}
		
		return str;
	}
	

	protected Object getObjectAtIndex(int idx)
	{
		// Only a list root has items; a map root gives null, and an index outside the list throws
		// IndexOutOfBoundsException.
		if (rootObjIsList())
		{
			return m_RootListObject.get(idx);
		}
		return null;
	}

	protected Object getObjectForKey(String key)
	{
		// A map root is read directly; for a list root the key is looked up in the first item.
		return  (!rootObjIsMap()) ? getObjectForKey(key, 0) : getObjectForKeyFromMap(m_RootMapObject, key);
	}

	protected Object getObjectForKey(String key, int index)
	{
		Object obj = null;
		// An error object, or an index at or past the size, gives null. An index below zero passes
		// this check, and the get then throws IndexOutOfBoundsException.
		if (!isError && m_RootListObject.size() > index)
		{
			Map<String, Object> root = m_RootListObject.get(index);
			obj = getObjectForKeyFromMap(root, key);
		}

		return obj;
	}

	protected String getStringForKey(String key)
	{		
		// Each typed getter pairs getObjectForKey with a formatter, so a missing key gives "", 0
		// or 0.0 instead of null.
		return formatString(getObjectForKey(key));
	}

	protected String getStringForKey(String key, int index)
	{
		return formatString(getObjectForKey(key, index));
	}

	protected Integer getIntForKey(String key)
	{
		return formatInteger(getObjectForKey(key));
	}

	protected Integer getIntForKey(String key, int index)
	{
		return formatInteger(getObjectForKey(key, index));
	}

	protected Double getDoubleForKey(String key)
	{
		return formatDouble(getObjectForKey(key));
	}

	protected Double getDoubleForKey(String key, int index)
	{
		return formatDouble(getObjectForKey(key, index));
	}

	protected String getUrlForKey(String key)
	{
		// formatString turns a missing key into "", and formatURL returns "" unchanged.
		String urlStr = formatString(getObjectForKey(key));
		
		if (urlStr != null)
		{
			urlStr = formatURL(urlStr, null);
		}

		return urlStr;
	}

	protected String getUrlForKey(String key, String baseUrl)
	{
		String urlStr = formatString(getObjectForKey(key));
		
		if (urlStr != null)
		{
			urlStr = formatURL(urlStr, baseUrl);
		}

		return urlStr;
	}

	
	protected String getUrlForKey(String key, int index)
	{
		// A null base makes formatURL fall back to the back office root URL from APIManager.
		return getUrlForKey(key, index, null);
	}

	
	protected String getUrlForKey(String key, int index, String baseUrl)
	{
		String urlStr = formatString(getObjectForKey(key, index));
		
		if (urlStr != null)
		{
			urlStr = formatURL(urlStr, baseUrl);
		}

		return urlStr;
	}

	
	
	protected boolean getBoolForKey(String key)
	{
		Object obj = getObjectForKey(key);
		return boolValueForObject(obj);
	}


	protected Map<String, Object> getMapForKey(String key)
	{
		// Any value that is not a Map, a missing key included, gives null.
		Map<String, Object> mapValue = null;
		Object obj = getObjectForKey(key);

		if (obj instanceof Map<?, ?>)
		{
			mapValue = (Map<String, Object>)obj;
		}
		return mapValue;
	}

	protected ArrayList<Object> getArrayForKeyFromMap(String key, Map<String, Object> theMapData)
	{
		// Reads from the given map, not from the root; only ArrayList values are returned, and any
		// other value gives null.
		ArrayList<Object> arrValue = null;
		Object obj = getObjectForKeyFromMap(theMapData, key);
		if (obj instanceof ArrayList<?>)
		{  
			arrValue = (ArrayList<Object>)obj;
		}

		return arrValue;		
	}

	// ------------------------------
	//  Public setters/getters 
	// ------------------------------

	public String getAsJsonString()
	{
		return RB_DataFactory.JsonFromRootObject(this.getRootObject());
	}


	public String getErrorMessage()
	{
		// Null when there is no "error" key; a value there that is not a String throws
		// ClassCastException.
		return (String)getObjectForKey(k_ErrorKey);
	}

	
	protected Object getExtendedDetails(String key)
	{
		// The map is created by downloadExtendedDetails once a request has been built;
		// hasExtendedDetails checks this first.
		return m_ExtendedDetails.get(key);
	}
	
	public Object getRootObject()
	{
		// The list root is returned when it is set; otherwise the map root is returned.
		return (m_RootListObject != null) ? m_RootListObject : m_RootMapObject;
	}


	public boolean hasExtendedDetails(String key)
	{
		return m_ExtendedDetails != null && m_ExtendedDetails.get(key) != null;
	}

	
	public boolean isError()
	{
		// For a list root, the "error" key is looked up in the first item only.
		return isError || (getObjectForKey(k_ErrorKey) != null);
	}

	// ------------------------
	//  Méthodes internes
	// ------------------------

	public void logInConsole( ) {
		displayData(this.getRootObject());
	}

	
	protected void setIsError(boolean isError)
	{
		this.isError = isError;
	}
	
	protected boolean rootObjIsMap()
	{
		return (m_RootMapObject != null);
	}

	protected boolean rootObjIsList()
	{
		return (m_RootListObject != null);
	}
	
	protected void setRootObject(Object newValue)
	{
		if (newValue instanceof Map<?,?>)
		{
			m_RootMapObject = (Map)newValue;
		}
		else if (newValue instanceof List<?>)
		{
			m_RootListObject = (List)newValue;
		}
	}


	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		if (o instanceof RB_Data)
		{
			// Equality depends only on the root contents, not on the subclass or on any extended
			// details.
			isEqual = (this.getRootObject().equals(((RB_Data)o).getRootObject()));
		}
		
		return isEqual;
	}
	
	@Override
	public String toString()
	{
		return getClass().getName() + " : " + getRootObject();
	}
	
	public boolean writeJsonToFile(File file)
	{
		boolean didWriteSuccessfully = false;
		
	    ObjectMapper mapper = new ObjectMapper(); // can reuse, share globally
	    String jsonString = null;

	    try {	        

	    	// Jackson serializes the root. An empty result writes nothing and returns false, and
	    	// an IOException is printed and also gives false.
	    	jsonString = mapper.writeValueAsString(getRootObject());
	    	
	        if (jsonString != null && jsonString.length() > 0)
	        {
	        	didWriteSuccessfully =  FileTools.writeStringToFile(jsonString, file);
	        }

	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
		return didWriteSuccessfully;
	}	
    
}
