/*
 * Displays one point of interest: a title string and an HTML description are read from a Bundle
 * under the two key constants and placed into the text view and web view of the fragment's
 * inflated layout.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customViews.RB_WebView;

public class MapPoiActivityFragment extends Fragment {

	public static final String EXTRA_TITLE_KEY = "title";
	public static final String EXTRA_BODY_KEY = "body";

	public MapPoiActivityFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		handleArguments(this.getArguments());
	}
	
	/**
	 * Looks its views up through getView, so the layout from onCreateView must already exist; a
	 * null Bundle is ignored, and a missing key passes null to its view.
	 */
	public void handleArguments(Bundle b){
		if (b!=null){

			String title = b.getString(EXTRA_TITLE_KEY);
			TextView title_tv = (TextView)getView().findViewById(R.id.map_poi_title);
			title_tv.setText(title);
			
			String body = b.getString(EXTRA_BODY_KEY);
			RB_WebView webView_description = (RB_WebView)getView().findViewById(R.id.map_poi_description_webview);
			webView_description.loadHTML(body);

		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_map_poi, container, false);
	}
}
