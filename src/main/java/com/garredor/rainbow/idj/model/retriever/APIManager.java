/*
 * Serves back-office URLs for each data type. A lazily created single instance parses the
 * backofficeapi XML resource once into a list of maps, one per service element. getPathForDataType
 * uses an RB_DataType's index in that list to fetch its "path" entry, falling back to the root
 * data URL from the main app settings, and getBaseUrlFromXML appends the settings token as a query
 * parameter. Field initializers read Constantes.context and SettingsManager, so both must be ready
 * before the first getInstance call.
 */
package com.garredor.rainbow.idj.model.retriever;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class APIManager{

	private static APIManager instance;
	private Resources m_res = Constantes.context.getResources();
	/**
	 * List position follows the order of service elements in the XML; getPathForDataType indexes
	 * into it with RB_DataType.getIndexInXML.
	 */
	private ArrayList<HashMap<String, String>> m_ApiDescription; 
	AppSettings m_AppSettingsDL = SettingsManager.GetInstance().getMainSettings();
	
	private APIManager() {
		loadApiDescription();
	}


	private File getAppSettingsCacheFile() {
		
		File fAppSettings = new File(Constantes.context.getCacheDir(),"appsettings.json");
		
		if (!fAppSettings.exists() || fAppSettings.length() <= 0) {
			restoreBundleAppSettings();
		}
		
		return fAppSettings;
	}
	
	public static APIManager getInstance(){
		
		if (instance == null){
			instance = new APIManager();
		}
		return instance;

	}


	private void loadApiDescription(){
		m_ApiDescription = new ArrayList<HashMap<String, String>>();

		XmlResourceParser parser = m_res.getXml(R.xml.backofficeapi);
		try {
			// Parsez l'xml "backofficeapi.xml" et remplissez une ArrayList de Hashmap
			int eventType = parser.getEventType();
			// The loop starts at the event reached after three next() calls; events before it are
			// never examined.
			parser.next();
			parser.next();
			eventType = parser.next();
			String eltName = "";
			String pathValue = "";
			HashMap<String, String> serviceDico = new HashMap<String, String>() ;
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				if(eventType==XmlPullParser.START_TAG)
				{
					// The service tag itself leaves eltName alone; any other start tag sets the
					// key for the text that follows it.
					if (!parser.getName().equals("service"))
						eltName = parser.getName();
				} else {
					if(eventType==XmlPullParser.TEXT)
					{
						pathValue = parser.getText();
						serviceDico.put(eltName, pathValue);
					} else  {
						if (eventType==XmlPullParser.END_TAG)
						{
							if (parser.getName().equals("service"))
							{
								m_ApiDescription.add(serviceDico);
							    serviceDico = new HashMap<String, String>();
							}
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e){			
			// On a parse error the services read so far stay in the list and the rest are missing.
			e.printStackTrace();
		}
	}


	private void restoreBundleAppSettings() {
		
		
		File fAppSettings = new File(Constantes.context.getCacheDir(),"appsettings.json");
		String errorMsg = "appsettings.json not found, copying default file";
		Log.e(APIManager.class.getSimpleName(), errorMsg);
	}
	

	public String getBackOfficeRootDataUrl() {
		return this.m_AppSettingsDL.getBackOfficeRootDataUrl();
	}
	
	public String getBaseUrlFromXML(RB_DataType p_dataType) {
		
		String _url = getPathForDataType(p_dataType);
		// For example, a path "/news" and token "abc" give "/news?token=abc"; the token is
		// appended to the fallback root URL the same way.
		_url += "?token=" + this.m_AppSettingsDL.getToken();
		
		return _url;
	}
	
	public String getPathForDataType(RB_DataType p_dataType) {
		
		int indexToLookFor = p_dataType.getIndexInXML();
		String sReturned;

		
		// An index that is negative or past the end of the list falls back to the root data URL.
		if(indexToLookFor >= 0 && indexToLookFor < m_ApiDescription.size()) {
			HashMap<String, String> dico = m_ApiDescription.get(indexToLookFor);
			sReturned = dico.get("path");
		} else {
			sReturned = getBackOfficeRootDataUrl();
		}
		
		return sReturned;

		
	}
}
