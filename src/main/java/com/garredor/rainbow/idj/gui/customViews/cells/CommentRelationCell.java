package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Intent;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.gui.customActivities.ElementCommentActivity;

/**
 * A selectable cell with a disclosure indicator; a tap starts ElementCommentActivity with the
 * bound element under the extra "ELEMENT".
 */
public class CommentRelationCell extends ElementRelationCell {

	public CommentRelationCell(LayoutInflater inflater) {
		super(inflater);
	}
	
	@Override
	protected boolean canBeSelected() {
		return true;
	}
	
	@Override
	protected void cellWasSelected() {		
		Intent intent = new Intent(_context,ElementCommentActivity.class);
		intent.putExtra("ELEMENT", _element);
		_context.startActivity(intent);	
	}
	
	@Override
	protected boolean shouldDisplayDisclosureIndicator() {
		return true;
	}

}
