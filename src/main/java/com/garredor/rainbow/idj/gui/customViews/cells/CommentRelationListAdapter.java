/*
 * Adapter for a single row that acts as the comments button: getCount is always 1, and every
 * position yields the localized title string, which ElementRelationCell.displayData shows as plain
 * text on a CommentRelationCell.
 */
package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Context;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

public class CommentRelationListAdapter extends ElementRelationListAdapter {

	/**
	 * Needed by getItem to read the title string.
	 */
	private final Context _context;
	
	public CommentRelationListAdapter(RB_Element element, Context context){
		super(element, context);
		_context = context;
	}
	
	@Override
	protected ElementRelationCell createConcreteCellObject( LayoutInflater inflater )
	{
		return new CommentRelationCell(inflater);
	}

	
	@Override
	public int getCount()
	{
		/* we just use this to inflate a button for comments.  */
		return 1;
	}

	
	@Override
	public Object getItem(int position)
	{
		return _context.getString(R.string.comments_button_title);
	}
	

}
