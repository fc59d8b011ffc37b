/*
 * Shows a point of interest on its own screen: the activity needs no loaded data, inflates its
 * layout, and hands its intent extras to the embedded fragment, which fills in the title and
 * description.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import android.os.Bundle;
import android.view.View;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class MapPoiActivity extends AbstractRemoteActivity {

	@Override
	protected boolean needsData() {
		return false;
	}

	@Override
	protected int getXMLresourceID() {
		return R.layout.activity_map_poi;
	}
	
	@Override
	protected int getXMLmainLayoutID() {
		return R.id.map_poi_main_layout;
	}
	
	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest request) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Extras are forwarded only when present; without them the fragment keeps its layout as
		// inflated.
		Bundle b = getIntent().getExtras();
		if (b != null){
			MapPoiActivityFragment f = (MapPoiActivityFragment)getSupportFragmentManager().findFragmentById(R.id.map_poi_fragment);
			f.handleArguments(b);
		}

	}
	
	public void closeActivity(View v){
		this.finish();
	}

}
