/*
 * Map screen for a single element: when the loaded data is an RB_Element it is kept and its GPS
 * point list is added to the inherited map; other data is ignored.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class RB_ElementMapActivity extends RB_MapActivity {
			
	private RB_Element _element;

	public RB_ElementMapActivity() {
		super();
	}

	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest request) {
		if (data instanceof RB_Element)
		{
			_element = (RB_Element)data;
			addGeoDataList(_element.getGPS_PointList(false, true));

		}
	}
		
}
