package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

/**
 * Adapter with one OccurenceRelationCell per occurence of the parent element.
 */
public class OccurenceRelationListAdapter extends ElementRelationListAdapter 
{
		
	
	public OccurenceRelationListAdapter(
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
		return new OccurenceRelationCell(inflater);
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	public int getCount() 
	{
		// The row count and the getItem indices both come from the parent element, so row i always
		// shows occurence i.
		return m_Element.getOccurenceCount();
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	public Object getItem(int i) 
	{
		return m_Element.getOccurenceAtIndex(i);
	}

}
