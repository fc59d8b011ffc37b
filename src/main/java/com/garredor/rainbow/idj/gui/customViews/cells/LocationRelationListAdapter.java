package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

/**
 * Adapter that always shows exactly one cell, a LocationRelationCell for the parent element's
 * location.
 */
public class LocationRelationListAdapter extends ElementRelationListAdapter 
{
	
	public LocationRelationListAdapter(
			RB_Element parentElement,
			Context context) 
	{
		super(parentElement, context);
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	protected ElementRelationCell createConcreteCellObject(LayoutInflater inflater)
	{
		return new LocationRelationCell(inflater);
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	public int getCount() 
	{
		// There is always one row, and getItem ignores the index and returns the parent element
		// itself.
		return 1;
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	public Object getItem(int i) 
	{
		return m_Element;
	}

}
