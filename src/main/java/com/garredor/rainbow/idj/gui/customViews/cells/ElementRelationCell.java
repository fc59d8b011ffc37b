/*
 * Wraps one inflated list row and binds data to it. The constructor inflates the layout and finds
 * the label, image and disclosure indicator. displayData first resets the row, then shows a String
 * as text or passes RB_Data to displayRelationData. Subclasses choose the layout, colour,
 * selectability and indicator by overriding methods, and a tap on a selectable row calls
 * cellWasSelected.
 */
package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;

public abstract class ElementRelationCell implements OnClickListener
{
	protected RB_Element		_element;
	private View				ui_view;
	protected Context			_context;
	private TextView			ui_mainLabel;
	private ImageView			ui_image;
	private boolean   _hasImage;
	private ImageView			ui_disclosureIndicator;
	
	public ElementRelationCell(LayoutInflater inflater)
	{
		// getCellLayoutID and getViewBackgroundColor run here, before any subclass constructor, so
		// overrides must not depend on subclass fields.
		ui_view = inflater.inflate( getCellLayoutID(), null);
		this._context = inflater.getContext();
		
		ui_mainLabel = (TextView) ui_view.findViewById(R.id.relation_cell_main_text);
		ui_mainLabel.setTextColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
		
		ui_image = (ImageView) ui_view.findViewById(R.id.relation_cell_image);
		
		// The indicator may be absent from a layout; each use checks for null.
		ui_disclosureIndicator = (ImageView) getView().findViewById( R.id.relation_cell_disclosure_indicator );
		
		ui_view.setBackgroundColor( getViewBackgroundColor() );
	}
	
	
	
	/* Make sure the Cell is in initial State - In case it is reused from cache. */
	private void initCellForReuse(RB_Element element)
	{
		_element = element;
		
		/* clear current content */
		setImageResources(-1);
		setText("");
		updateDisclosureIndicatorVisibility();
		
		// Asked after _element is set, so overrides can decide from the new element.
		if (this.canBeSelected())
			ui_view.setOnClickListener( this );
		else
		{
			// Both are cleared, since a recycled view may still carry the listener and clickable
			// flag from a selectable bind.
			ui_view.setOnClickListener( null );
			ui_view.setClickable( false );
		}
	}
	
	
	private void updateDisclosureIndicatorVisibility()
	{
		if (this.ui_disclosureIndicator != null)
		{
			if (shouldDisplayDisclosureIndicator())
			{
				this.ui_disclosureIndicator.setVisibility(View.VISIBLE);
			}
			else
			{
				this.ui_disclosureIndicator.setVisibility(View.GONE);
			}
		}
	}
	
	
	protected boolean canBeSelected()
	{
		return false;
	}
	
	
	protected void cellWasSelected(){}

	
	public void displayData(Object object, RB_Element element)
	{
		initCellForReuse(element);
		
		// Any other type, or null, leaves the row blank after the reset.
		if ( object instanceof String )
		{
			setText((String) object);
			
		}
		
		else if ( object instanceof RB_Data )
		{
			displayRelationData((RB_Data)object, element);
		}
	}


	public void displayRelationData(RB_Data data, RB_Element element) {
		/* does nothing; concrete subclasses override this to display the RB_Data */
		
	}
	
	
	protected int getCellLayoutID()
	{
		return R.layout.element_relation_cell;
	}
	
	
	public View getView()
	{
		return ui_view;
	}
	
	
	public int getViewBackgroundColor()
	{
		return Color.rgb( 237, 237, 237);
	}
	
	
	public void onClick(View v)
	{
		cellWasSelected();
	}


	protected void removeImageView()
	{
		if (this.ui_image != null)
		{
			this.ui_image.setVisibility(View.GONE);
		}
	}


	protected void restoreImageView()
	{
		if (this.ui_image != null && _hasImage)
		{
			this.ui_image.setVisibility(View.VISIBLE);
		}
	}
	
	
	protected void setImageResources(int imageResourceId)
	{
		if (ui_image != null)
		{
			// Any value of 0 or more is used as a resource id; a negative one hides the image and
			// clears _hasImage.
			if (imageResourceId >= 0)
			{
				_hasImage = true;
				ui_image.setImageResource(imageResourceId);
				ui_image.setVisibility(View.VISIBLE);
			}
			else
			{
				_hasImage = false;
				ui_image.setVisibility(View.GONE);
			}
				
		}
	}
	
	
	protected void setText(String text)
	{
		if (ui_mainLabel != null)
			ui_mainLabel.setText(text);
	}

	
	protected boolean shouldDisplayDisclosureIndicator()
	{
		return this.ui_disclosureIndicator != null;
	}

}
