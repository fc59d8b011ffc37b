package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

/**
 * Adapter with a single share row, shown only when the parent element can be shared.
 */
public class UserActionRelationListAdapter extends ElementRelationListAdapter 
{
	
	Context _context;

	public UserActionRelationListAdapter(
			RB_Element parentElement,
			Context context) 
	{
		super(parentElement, context);
		_context = context;
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	protected ElementRelationCell createConcreteCellObject(LayoutInflater inflater)
	{
		return new UserActionRelationCell(inflater);
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	public int getCount() 
	{
		// if the element can be shared, return 1, else 0
		if (m_Element.canBeShared())
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	
	/**
	 * Mandatory overridden method, must be implemented in subclasses.
	 */
	@Override
	public Object getItem(int i) 
	{
		// The index is ignored; there is at most one row, so only index 0 is ever requested.
		return _context.getString(R.string.share_button_title);
	}

}
