/*
 * Map screen for a list: when the loaded data is an RB_ListElement its GPS point list is added to
 * the inherited map, and every point reports that it has details.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import com.garredor.rainbow.idj.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.idj.model.datatypes.RB_IList;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class RB_ListMapActivity extends RB_MapActivity { 
			
	private RB_IList _list = null;
	public RB_ListMapActivity() {
		super();
	}

	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest request) {
		// Other data, including null, leaves the map unchanged.
		if (null != data && data instanceof RB_ListElement)
		{
			_list = (RB_ListElement)data;
			addGeoDataList(_list.getGPS_PointList(true, true));
		}
	}	
	
	protected boolean hasDetailForData(RB_GeolocData data){
		return true;
	}
	
}
