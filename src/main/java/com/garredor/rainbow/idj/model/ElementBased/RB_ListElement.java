/*
 * A list element that builds each child as an RB_BasicElement and exposes the children through the
 * RB_IList count and index methods. While a search filter is held in m_filteredChildrenList, it
 * replaces the children seen by getChildrenCount and getChildAtIndex, and so by every method built
 * on them. filterChildrenListWithText first clears any previous filter, then scans the full child
 * list and stores the matches; removeSearchFilter goes back to the raw children. The cell style
 * comes from a parameter checked against five accepted names.
 */
package com.garredor.rainbow.idj.model.ElementBased;

import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataParameter;
import com.garredor.rainbow.idj.model.datatypes.RB_IList;

import java.util.ArrayList;

public class RB_ListElement extends RB_Element implements RB_IList {
	
	private static final long serialVersionUID = 2L;
	/**
	 * Null means no filter. A non-null list, even an empty one, is reported by getChildrenCount
	 * and getChildAtIndex in place of the backend children.
	 */
	private ArrayList<RB_Element> m_filteredChildrenList;
	
	// #####################################################
	// # Construction
	// #####################################################
	
	public RB_ListElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
	// #####################################################
	// # Child construction
	// #####################################################
	
	@Override
	protected RB_Element buildChildFromRootData(Object rawDataFromBackEnd) {
		return new RB_BasicElement(rawDataFromBackEnd);
	}
	
	// #####################################################
	// # RB_IList prototol implementation
	// #####################################################
	
	@Override
	public int getCount() { return getElemCount(); }

	@Override
	public RB_Data getAtIndex(int index) { return getElemAtIndex(index); }

	// #####################################################
	// # Attributes
	// #####################################################
	
	// Uses the search filtered list when one is set
	@Override
	public RB_Element getChildAtIndex(int index) {
		// While a filter is set, an out-of-range index throws from ArrayList.get. The unfiltered
		// path returns null instead.
		if (m_filteredChildrenList != null)
			return m_filteredChildrenList.get(index);
		else
			return super.getChildAtIndex(index);
	}
	
	// Uses the search filtered list when one is set
	@Override
	public int getChildrenCount() {
		if (m_filteredChildrenList != null)
			return m_filteredChildrenList.size();
		else 
			return super.getChildrenCount();
	}
	
	public RB_Element getElemAtIndex(int index) {
		return getChildAtIndex(index);
	}
	
	public int getElemCount() { return getChildrenCount(); }
	
	//----------------------------------------------------------------------------------------------------
	// multiple geolocalizable Elements in this list - 
	//----------------------------------------------------------------------------------------------------
	
	/// has multiple geolocalizable elements contained in this array - 
	@Override
	public boolean hasMultipleGeolocalizableElements() {
		int childCount = getChildrenCount();
		int geolocCount = 0;
		// Counting stops once two are found. For example, if children 0 and 3 have GPS data, the
		// loop ends after index 3. A child counts if it has a valid direct location or a valid
		// location in any of its occurrences.
		for (int i=0; i < childCount && geolocCount < 2; ++i) {
			RB_Element child = getChildAtIndex(i);
			if (child.hasGPSLocation() || child.hasGPSLocationWithinOccurences())
				++geolocCount;
		}
		
		return (geolocCount > 1);
	}
	
	//----------------------------------------------------------------------------------------------------
	// "Cell Style" - how the element should be rendered in a table
	//----------------------------------------------------------------------------------------------------

	public String getCellStyleName() {
		String cellStyleName = null;
		RB_DataParameter param = getParameterForKey("CellStyle");
		if (param != null) {
			cellStyleName = param.getValue();
		}
		
		// Make sure is valid. If not, return the default one.
		if (cellStyleName == null || ! isCellStyleNameValid(cellStyleName))
			cellStyleName = getDefaultCellStyleName();
		
		return cellStyleName.toLowerCase();
	}
	
	public String getDefaultCellStyleName() { return "standardcell_0"; }

	public boolean isCellStyleNameValid(String cellStyleName) {
		ArrayList<String> availableStyles = new ArrayList<String>();
		availableStyles.add("standardcell_0");
		availableStyles.add("standardcell_1");
		availableStyles.add("standardcell_2");
		availableStyles.add("standardcell_3");
		availableStyles.add("standardcell_4");
		// The name is lowercased before comparing, so case is ignored.
		return availableStyles.contains(cellStyleName.toLowerCase());
	}
	
	//----------------------------------------------------------------------------------------------------
	// fake the list of children and fill it with those one we return with the search results - 
	//----------------------------------------------------------------------------------------------------
	
	@Override
	public void filterChildrenListWithText(String searchFilterText) {
		// Clearing first makes the scan below run over all backend children, not over the previous
		// filter's matches.
		removeSearchFilter();
		// An empty search text leaves no filter in place, so all children show again.
		if (searchFilterText.length() > 0) {
			ArrayList<RB_Element> filterList = new ArrayList<RB_Element>();
			filterList.clear();
			
			int childCount = getChildrenCount();
			for (int i = 0; i < childCount; ++i) {
				RB_Element child = getChildAtIndex(i);
				if (child.matchesSearchTex(searchFilterText))
					filterList.add(child);
			}
			
			m_filteredChildrenList = filterList;
		}
	}

	public void removeSearchFilter() {
		m_filteredChildrenList = null;
	}
	
	public ArrayList<RB_Element> getFiltredList() {
		// When no filter is set, this installs an empty list. After that, getChildrenCount reports
		// zero until removeSearchFilter or a new filter replaces it.
		if (m_filteredChildrenList == null)
			m_filteredChildrenList = new ArrayList<RB_Element>();
		return m_filteredChildrenList;
	}

}
