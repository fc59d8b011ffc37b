package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_GelocDataMapActivity;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataLocation;
import com.garredor.rainbow.idj.model.datatypes.RB_DataOccurence;

/**
 * Cell showing an occurence's start date and optional duration, a calendar button for occurences
 * not yet started, and a map button or location label.
 */
public class OccurenceRelationCell extends ActionRelationCell 
{
	
	RB_DataOccurence _occurence;
	
	public OccurenceRelationCell(LayoutInflater inflater) 
	{
		super(inflater);
	}
	
	
	/**
	 * Chooses the action by the button title, so the titles must be the same strings passed to
	 * addBackgroundButtonWithTitle in displayRelationData.
	 */
	@Override
	protected void backgroundButtonPressed(RB_Button button)
	{
		// the calendar entry of this occurence is created or modified
		if (button.getText().toString().equals(_context.getString(R.string.element_relation_occ_reminder_add)))
		{
			// Generic calendar event edit intent; the calendar app reads beginTime and endTime as
			// milliseconds since the epoch.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra( "beginTime", _occurence.getStartDateTimestamp().getTime() );
			intent.putExtra("endTime", _occurence.getEndTimestamp().getTime());
			intent.putExtra("title", _occurence.getLinkedElement().getTitle());
			
			try 
			{ 
			    _context.startActivity(intent);  
			} 
			catch(ActivityNotFoundException e) 
			{ 
			    // On a device with no app able to handle the edit intent, a toast is shown instead
			    // of a crash.
			    Toast.makeText(_context, _context.getString(R.string.error_no_calendar_installed), Toast.LENGTH_SHORT).show();
			} 
		}
		// launch the "View on map" activity
		else if (button.getText().toString().equals(_context.getString(R.string.element_relation_occ_map_display)))
		{
			Intent intent = new Intent(_context, RB_GelocDataMapActivity.class);
			// putExtra only accepts the location if RB_DataLocation is Serializable or Parcelable.
			intent.putExtra(RB_GelocDataMapActivity.k_geopoint_key, _occurence.getLocation());
			_context.startActivity(intent);
		}
	}
	
	
	/**
	 * Overriding called when the cell should display the content of a relation
	 */
	@Override
	public void displayRelationData(RB_Data relationData, RB_Element parentElement)
	{
		// call to super needed in order to setup cell
		super.displayRelationData(relationData, parentElement);
		
		// keep a reference on the relation data
		_occurence = (RB_DataOccurence)relationData;
		
		// if the occurence has been set (duh...)
		if (_occurence!=null)
		{
			// set the date and optional duration detail as the text of the cell
			int dateFormatId = _occurence.isWholeDay() ? R.string.element_relation_occ_day_date_format : R.string.element_relation_occ_date_format;
			// Whole-day occurences use the day-only format, and all others use the date and time
			// format.
			String text = _occurence.getStartDateString(_context.getString(dateFormatId));
			// The duration is appended only when it is strictly positive, so a zero duration shows
			// the date alone.
			if (_occurence.getDurationInMinutes()>0)
			{
				text += ", " + _context.getString(R.string.element_relation_occ_duration) + " " + _occurence.getDuration();
			}
			
			setText(text);
			
			// add a button to add the occurence to the user's calendar
			// only if the occurence is in the future
			if (_occurence.hasStarted() == false)
			{
				// Occurences that have already started get no calendar button.
				addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_occ_reminder_add));
			}
			
			// set the location as an extra detail if not null
			RB_DataLocation locationData = _occurence.getLocation();
			// Without a location no extra detail is added; with invalid coordinates only the
			// location's title is shown, with no pin or map button.
			if (locationData!=null)
			{
				// if there are valid coordinates, display a "View on map" button
				if (locationData.hasValidCoordinates())
				{
					// a nice little pin icon
					setImageResources(R.drawable.pin_black);
					// button for the map display activity
					addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_occ_map_display));
				}
				// else just display the title of the location
				else
				{
					addBackgroundLabelWithText(locationData.getTitle());
				}
			}
		}
	}
	

}
