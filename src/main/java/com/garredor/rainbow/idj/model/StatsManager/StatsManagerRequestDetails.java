package com.garredor.rainbow.idj.model.StatsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stats request URL with its request type and status; toString and fromString share the
 * "url;code" form.
 */
public class StatsManagerRequestDetails
{

	public static final String REQUEST_STATUT_FAIL = "fail";
	public static final String REQUEST_STATUT_IN_PROGRESS = "inProgress";	
	
	private String url;
	private int requestCode;
	private String statut;
	private boolean wasFailedRequest;
	
	/**
	 * Request type codes stored in requestCode.
	 */
	public final static int TYPE_REQUEST_FOR_NEW_USER = 1; 
	public final static int TYPE_REQUEST_FOR_NEW_SESSION = 2; 
	public final static int TYPE_REQUEST_FOR_NEW_EVENT = 3; 
	public final static int TYPE_REQUEST_FOR_NEW_PAGE = 4; 
	public final static int TYPE_REQUEST_FOR_PHONE_DATA = 5; 
	public final static int TYPE_REQUEST_FOR_LOCATION = 6; 

	
	public StatsManagerRequestDetails(String url, int code)
	{
		this(url, code, REQUEST_STATUT_FAIL);
	}
	
	
	public StatsManagerRequestDetails(String url, int code, String statut)
	{
		this.url = url;
		this.requestCode = code;
		this.statut = statut;
		this.wasFailedRequest = false;
	}

	/**
	 * Reads the toString form, so a saved request is sent again to its full URL. Anything
	 * other than exactly two ';' parts gives null. A non-numeric code throws
	 * NumberFormatException.
	 */
	public static StatsManagerRequestDetails fromString(String str)
	{
		StatsManagerRequestDetails objDetails = null;
		
		String[] strTab = str.split(";");
		
		// vérif du format de la clef 
		if (strTab.length == 2)
		{
			String url = strTab[0];
			String code =  strTab[1];
			
			objDetails = new StatsManagerRequestDetails(url, Integer.parseInt(code), REQUEST_STATUT_FAIL); 
		}
		
		return objDetails;
	}
	


	/**
	 * Expects "key=" after the '?' or a '&' in the params; its value runs to the next '&' or the
	 * end. Example: params "f.php?a=1&b=2&c=3", key "b": keyindex 10, valueEnd 13, valueStart 12,
	 * oldValue "2". An empty old value leaves the URL unchanged and returns false.
	 */
	public boolean changeKeyValue(String key, String newValue)
	{
		String params = getParams();
		boolean isChanged = false;
		int keyLength = key.length();
		Matcher keyMatcher = Pattern.compile("[?&]" + Pattern.quote(key) + "=").matcher(params);
		int keyindex = keyMatcher.find() ? keyMatcher.start() + 1 : -1;
		
		String substr = params.substring(keyindex);
		
		
		int valueEndIndex = substr.contains("&") ? keyindex + substr.indexOf("&") : params.length();
		int valueStartIndex = keyLength + keyindex + 1;
		String oldValue = params.substring(valueStartIndex , valueEndIndex);
		
		if (oldValue.length() > 0)
		{
			String separator = params.substring(keyindex - 1, keyindex);
			changeValue((separator + key + "=" + oldValue), (separator + key + "=" + newValue));
			isChanged = true;
		}
		
		return isChanged;
	}

	public void changeValue(String oldValue, String newValue)
	{
		if (containValue(oldValue))
		{
			// String.replace changes every match in the whole URL, not only in the params.
			url = url.replace(oldValue, newValue);
		}
	}

	public boolean containValue(String value)
	{
		String params = getParams();
		return params.contains(value);		
	}


	/**
	 * Last '/'-separated segment of the URL. Trailing empty segments are dropped by split, so a
	 * URL ending in '/' yields the segment before it.
	 */
	public String getParams()
	{
		int segmentCount = getUrl().split("/").length;
		String params = getUrl().split("/")[segmentCount-1];
		return params;
	}

	
	public int getRequestCode()
	{
		return requestCode;
	}

	public String getStatut()
	{
		return statut;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isFail()
	{
		// Throws when statut is null.
		return getStatut().equals(REQUEST_STATUT_FAIL);
	}

	public boolean isFailedRequest()
	{
		return wasFailedRequest;
	}

	public boolean isInProgress()
	{
		return getStatut().equals(REQUEST_STATUT_IN_PROGRESS);
	}
	
	public void setFailedRequest(boolean failedRequest)
	{
		this.wasFailedRequest = failedRequest;
	}
	
	/**
	 * @param statut the statut to set
	 */
	public void setStatut(String statut)
	{
		this.statut = statut;
	}
	
	public String toString()
	{
		String strOfObject = getUrl(); 
		strOfObject += ";" + this.requestCode;
		return strOfObject;
	}

}
