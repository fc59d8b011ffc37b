/*
 * Shows a schedule as a list of occurrences. Each row has an optional separator heading, the
 * linked element's title and image, and a timing line that depends on the occurrence's state. An
 * in-progress occurrence shows its time left, and an upcoming one that is not whole-day shows its
 * start hour. A whole-day or finished occurrence shows no timing. Rows are counted and indexed by
 * occurrence, and tapping one opens ElementActivity for that occurrence's linked element.
 */
package com.garredor.rainbow.idj.gui.modules;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.section.ElementActivity;
import com.garredor.rainbow.idj.gui.section.ListActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_ScheduleListElement;
import com.garredor.rainbow.idj.model.datatypes.RB_DataOccurence;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ScheduleModuleActivity extends ListActivity {
	
	/**
	 * Created lazily on first use with the device's default locale, then reused for every row; its
	 * only caller is getView.
	 */
	private SimpleDateFormat m_startHourFormatter;
	
	private SimpleDateFormat getStartDateFormatter() {
		
		if (m_startHourFormatter == null)
			m_startHourFormatter = new SimpleDateFormat("H':'mm", Locale.getDefault());
	
		return m_startHourFormatter;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		
		return true;
	}
	
	@Override
	public int getCount() {
		
		RB_ScheduleListElement scheduleElement = (RB_ScheduleListElement)m_ListData;
		// Returns 0 while no list data has loaded, so the list shows no rows rather than failing
		// on the cast result.
		return scheduleElement != null ? scheduleElement.getOccurenceCount() : 0;
	}
	
	private class ViewHolder {
		
		TextView separator;
		TextView titre;
		TextView debut;
		TextView timeLeftTitle;
		TextView timeLeftValue;
		AsynchronousImageView image;
	}
	
	@Override
	protected int getDefaultCellLayout() {
		
		return R.layout.schedulecell_0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = _inflater.inflate(getCellLayout(), null);
			
			holder.separator = (TextView)convertView.findViewById(R.id.separator);
			
			holder.titre = (TextView)convertView.findViewById(R.id.list_item_title);
			
			holder.image = (AsynchronousImageView)convertView.findViewById(R.id.list_item_image);
			holder.image.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			holder.debut = (TextView)convertView.findViewById(R.id.sched_start_date);
			
			holder.timeLeftTitle = (TextView)convertView.findViewById(R.id.sched_time_left_title);
			holder.timeLeftValue = (TextView)convertView.findViewById(R.id.sched_time_left_value);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		RB_ScheduleListElement scheduleElement = (RB_ScheduleListElement)m_ListData;
		// Rows are recycled, so both branches set the separator's visibility explicitly: a null
		// name hides it, and any other name shows it with the elements color.
		String separator = scheduleElement.getSeparatorName(position);
		if (separator == null)
			holder.separator.setVisibility(View.GONE);
		else {
			
			holder.separator.setText(separator);
			holder.separator.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		RB_DataOccurence occurence = scheduleElement.getOccurenceAtIndex(position);
		
		holder.titre.setText(occurence.getLinkedElement().getTitle());
		holder.image.loadImageFromURLString(occurence.getLinkedElement().getImageURLOrDefaultIfNotFound());
		
		// All three timing views are reset to GONE first because a recycled row may still show
		// another occurrence's state; only the matching branch below turns its views back on.
		holder.debut.setVisibility(View.GONE);
		holder.timeLeftTitle.setVisibility(View.GONE);
		holder.timeLeftValue.setVisibility(View.GONE);
		
		// For example, an occurrence that is not over and is in progress shows its time-left title
		// and value. One that has not started and is not whole-day shows only its formatted start
		// hour.
		boolean isOver = occurence.isOver();
		if (!isOver) {
			
			// si est en cours
			if (occurence.isInProgress()) {
				
				holder.timeLeftTitle.setVisibility(View.VISIBLE);
				holder.timeLeftValue.setVisibility(View.VISIBLE);
				
				holder.timeLeftTitle.setText(occurence.getTitleForTimeLeft());
				holder.timeLeftValue.setText(occurence.getTimeLeftDescription());
			}
			else {
				
				if (!occurence.isWholeDay()) {
					
					holder.debut.setVisibility(View.VISIBLE);
					
					// Timestamp extends java.util.Date, so the formatter accepts it directly.
					Timestamp ts = occurence.getStartDateTimestamp();
					holder.debut.setText(getStartDateFormatter().format(ts));
				}
			}
		}
		
		return convertView;
	}
	
	@Override
	protected void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
		
		Intent intent = new Intent(this, ElementActivity.class);
		// The activity receives the occurrence's linked element, not the occurrence itself.
		intent.putExtra("AvailableObject", 
						((RB_ScheduleListElement)m_ListData).getOccurenceAtIndex(position).getLinkedElement());
		startActivity(intent);
	}
}
