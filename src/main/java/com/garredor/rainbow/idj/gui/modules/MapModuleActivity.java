/*
 * Shows a map module: every location of the loaded map element is placed as geodata, and a
 * non-empty description is shown in a scrollable panel. downloadHasSucceeded clears the earlier
 * geodata before handing the result to the parent class, so markers from a previous download are
 * dropped first.
 */
package com.garredor.rainbow.idj.gui.modules;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_MapActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_MapElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;
import com.google.android.gms.maps.GoogleMap;

public class MapModuleActivity extends RB_MapActivity {
	
	@Override
	protected void displayLoadedData(RB_Data mapElementData, RB_DataRequest request) {
		
		// The cast assumes the loaded data is a map element; other kinds throw ClassCastException.
		RB_MapElement mapElement = (RB_MapElement)mapElementData;
		
		// chargement des geodata
		int locationCount = mapElement.getLocationCount();
		for(int i = 0; i < locationCount; i++) {
			
			addGeoData(mapElement.getLocationAtIndex(i), false);
		}
		
		String textContent = mapElement.getDescription();
		LinearLayout layout = (LinearLayout)findViewById(R.id.access_descriptionLayout);
		
		// An empty description hides the whole panel. ScrollingMovementMethod lets long text
		// scroll inside its TextView, and getMap can return null, in which case the zoom settings
		// are left as they are.
		if (textContent.length() > 0) {
			
			layout.setVisibility(View.VISIBLE);
			TextView textView = (TextView)findViewById(R.id.access_descriptionText);
			textView.setMovementMethod(new ScrollingMovementMethod());
			textView.setText(textContent);
			// disable the map zoom controls while a description is shown
			GoogleMap map = getMap();
			if (map != null) map.getUiSettings().setZoomControlsEnabled(false);
		}
		else {
			layout.setVisibility(View.GONE);
			// the zoom controls come back once no description is shown
			GoogleMap map = getMap();
			if (map != null) map.getUiSettings().setZoomControlsEnabled(true);
		}
	}
	
	@Override
	public void downloadHasSucceeded(RB_Data mapElement, RB_DataRequest request) {
		
		// Old geodata is removed before the parent handles the new result, so stale locations are
		// gone before new ones are added.
		removeAllGeodata(false);
		super.downloadHasSucceeded(mapElement, request);
	}
}
