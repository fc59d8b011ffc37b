package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Intent;
import android.view.LayoutInflater;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.ShareItem;

/**
 * Selectable cell that opens a share chooser built from the element's title, description and share
 * URL.
 */
public class UserActionRelationCell extends ElementRelationCell 
{

	
	public UserActionRelationCell(LayoutInflater inflater) 
	{
		super(inflater);
	}
	
	
	/**
	 * Overridden method. Indicates that a user action might occur on the cell (exemple : a share action, a click to perform some other action, etc.)
	 * Allows to display the disclosure indicator
	 */
	@Override
	protected boolean canBeSelected()
	{
		return true;
	}
	
	
	/**
	 * Overridden method. Indicates that the cell was selected, and that the corresponding action should be taken
	 */
	@Override
	protected void cellWasSelected()
	{
		// replace the default chooser dialog with the content of this item
		ShareItem shareItem = new ShareItem(_element.getTitle(), _element.getDescription(), _element.getShareURL());
		// The MIME type returned by ShareItem decides which apps the chooser offers; the subject
		// and text come from the same ShareItem.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType(shareItem.getMimeType());
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareItem.getTitle());
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareItem.getExtraText() );
		// create a new chooser (to set a custom title)
		Intent chooserIntent = Intent.createChooser(sendIntent, _context.getString(R.string.share_via));
		// launch the activity
		_context.startActivity(chooserIntent);
	}
	
	
	@Override
	protected boolean shouldDisplayDisclosureIndicator()
	{
		// Always shown, which matches canBeSelected returning true for every cell.
		return true;
	}

}
