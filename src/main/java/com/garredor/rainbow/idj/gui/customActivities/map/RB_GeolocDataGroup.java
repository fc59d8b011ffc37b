/*
 * Groups several geolocated items into one map entry: the list itself acts as an RB_GeolocData
 * whose position and image come from its first member and whose title counts the members.
 * getMapList turns the members into title and subtitle rows for a list adapter.
 */
package com.garredor.rainbow.idj.gui.customActivities.map;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.datatypes.RB_GeolocData;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RB_GeolocDataGroup extends ArrayList<RB_GeolocData> implements RB_GeolocData{
	private static final long serialVersionUID = -7475129782914063991L;

		/**
		 * True only if no member equals g, so an empty group accepts anything; the loop stops at
		 * the first match.
		 */
		public boolean canReceiveGeolocData(RB_GeolocData g) {
			boolean result = true;
			int i = 0;
			
			while (result && i<size()){
				result = !this.get(i).equals(g);
				i++;
			}
			
			return result;
		}
		
		@Override
		public LatLng getGeoPoint() {
			return super.size()>0?super.get(0).getGeoPoint():null;
		}

		@Override
		public String getTitle() {
			// For three members this yields "3 " followed by the localized elements string.
			return super.size() + " " + Constantes.context.getString(R.string.elements);
		}

		@Override
		public String getSubtitle() {
			return "";
		}

		@Override
		public String getExtraMessage() {
			return "";
		}

		/**
		 * The title and subtitle keys must match the from-keys given to the SimpleAdapter that
		 * shows the group; rows keep member order.
		 */
		public List<Map<String,Object>> getMapList(){
			List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
			
			for (RB_GeolocData g : this) {
				Map<String, Object> item = new TreeMap<String, Object>();
				item.put("title", g.getTitle());
				item.put("subtitle", g.getSubtitle());
				result.add(item);
			}

			return result;
		}
		
		public RB_GeolocDataGroup() {
			super();
		}
		
		public RB_GeolocDataGroup(ArrayList<RB_GeolocData> array) {
			super();
			
			this.addAll(array);
		}

		@Override
		public boolean hasValidCoordinates() {
			return Tools.isValidCoordinates(getGeoPoint());
		}

		@Override
		public boolean shouldDisplayDetailButton() {
			return true;
		}
		
		@Override
		public RB_GeolocDataType getType() {
			return RB_GeolocDataType.RB_GeolocDataTypeGroup;
		}

		@Override
		public String getImageUrl() {
			return super.size()>0?super.get(0).getImageUrl():null;
		}
}
