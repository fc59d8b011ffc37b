/*
 * A cell that always shows the map display text and a disclosure indicator; a tap opens
 * RB_ElementMapActivity with its element under the extra "AvailableObject".
 */
package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Intent;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_ElementMapActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;

public class LocationRelationCell extends ElementRelationCell
{
	
	public LocationRelationCell(LayoutInflater inflater)
	{
		super(inflater);
	}
	
	@Override
	protected boolean canBeSelected()
	{
		// Called from initCellForReuse after _element is set to the bound element, so a null
		// element leaves the row not clickable.
		return this._element != null;
	}
	
	
	@Override
	protected void cellWasSelected()
	{
		if (null != _element)
		{
			Intent intent = new Intent(_context,RB_ElementMapActivity.class);
			intent.putExtra("AvailableObject", _element);
			_context.startActivity(intent);			
		}
	}
	
	
	@Override
	public void displayRelationData(RB_Data data, RB_Element element)
	{
		// Data must be an RB_Element. Selection was checked on the element the cell was given,
		// which the adapter also passes as the data.
		_element = (RB_Element)data;
		// _element now holds the data object, which cellWasSelected sends to the map.
		super.displayRelationData(data, element);
		setText(_context.getString(R.string.element_relation_map_display));
	}
	
	
	@Override
	protected boolean shouldDisplayDisclosureIndicator()
	{
		return true;
	}

}
