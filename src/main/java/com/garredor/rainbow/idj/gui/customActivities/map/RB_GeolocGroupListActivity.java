/*
 * Lists the members of a geolocated group and opens the detail screen for the tapped one. The
 * group arrives in the intent extras under DATA_KEY, its rows come from getMapList, and the
 * background follows the colour in the current settings.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;

import java.util.ArrayList;

public class RB_GeolocGroupListActivity extends ListActivity{
	
	public static final String DATA_KEY = "DATA_KEY";
	
	private RB_GeolocDataGroup m_DataGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.geoloc_group_list);
		int backgroundColor = SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor();
		findViewById(R.id.geoloc_group_list_body).setBackgroundColor(backgroundColor);
		
		Bundle b = getIntent().getExtras();
		if (b != null){
			Object o = b.get(DATA_KEY);
			// A group is itself an ArrayList, so it also matches here and its members are copied
			// into a new group.
			if (o instanceof ArrayList){
				m_DataGroup = new RB_GeolocDataGroup((ArrayList) o);
			}
			else if (o instanceof RB_GeolocDataGroup){
				m_DataGroup = (RB_GeolocDataGroup) o;
			}
			SimpleAdapter adapter = new SimpleAdapter(this, m_DataGroup.getMapList(), R.layout.geoloc_group_row,
					new String[] {"title", "subtitle"}
			, new int[] {R.id.map_group_list_row_title, R.id.map_group_list_row_subtitle});

			setListAdapter(adapter);
		}

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions follow member order from getMapList, so position indexes the same member.
		Tools.displayDetailActivityForGeodata(m_DataGroup.get(position),this);
	}

}
