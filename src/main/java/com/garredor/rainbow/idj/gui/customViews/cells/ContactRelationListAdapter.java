/*
 * Lists one ContactRelationCell row per contact of the element, passing
 * getContactAtIndex(position) as the item, which that cell reads as an RB_DataContact.
 */
package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

public class ContactRelationListAdapter extends ElementRelationListAdapter
{
	
	
	public ContactRelationListAdapter( RB_Element element, Context context )
	{
		super(element,context);
	}
	

	@Override
	protected ElementRelationCell createConcreteCellObject( LayoutInflater inflater )
	{
		return new ContactRelationCell(inflater);
	}


	@Override
	public int getCount()
	{
		return m_Element.getContactCount();
	}


	@Override
	public Object getItem(int position)
	{
		return m_Element.getContactAtIndex(position);
	}

}
