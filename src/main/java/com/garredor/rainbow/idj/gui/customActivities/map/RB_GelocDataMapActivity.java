/*
 * Map screen for one geolocated item passed in the intent extras, added through the inherited
 * addGeoData only if it is an RB_GeolocData; other objects are skipped.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import android.os.Bundle;

import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class RB_GelocDataMapActivity extends RB_MapActivity {
	
	public static final String k_geopoint_key = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		Object o = b.get(k_geopoint_key);
		
		if (o instanceof RB_GeolocData){
			addGeoData((RB_GeolocData) o, false);
		}
		
	}

	/**
	 * Answers false for every point, and showing details does nothing here.
	 */
	protected boolean hasDetailForData(RB_GeolocData data)
	{
		return false;
	}

	protected void displayLoadedData(RB_Data data, RB_DataRequest request) {}
	protected void showdetailsForData(RB_GeolocData data){}
}
