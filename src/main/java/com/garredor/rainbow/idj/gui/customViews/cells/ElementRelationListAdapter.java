package com.garredor.rainbow.idj.gui.customViews.cells;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

/**
 * Base adapter that builds one cell per row and rebinds recycled rows through the cell stored in
 * each view's tag.
 */
public abstract class ElementRelationListAdapter implements ListAdapter
{
	protected RB_Element	m_Element;
	private LayoutInflater	m_inflater;

		
	public ElementRelationListAdapter( RB_Element element, Context context )
	{
		m_Element = element;
		m_inflater = LayoutInflater.from( context );
	}	
	
	
	@Override
	public boolean areAllItemsEnabled() { return true; }

	/* must be implemented by subclasses to create concrete cell instances */
	protected abstract ElementRelationCell createConcreteCellObject(LayoutInflater inflater);

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public int getItemViewType(int position) {	return 0; }


	public float getRowHeight() { return 40; }

	/*
	 * the cell displays the item returned by getItem.
	 * Subclasses provide the items and the concrete cell type.
	 */
	
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// There is a single view type, so any recycled view carries a cell of this adapter's
		// concrete class.
		ElementRelationCell cell ;
		
		/* create a new cell or reuse the one attached to the recycled view */
		if (convertView == null)
		{
			cell = createConcreteCellObject(this.m_inflater);
			convertView = cell.getView();
			convertView.setTag(cell);
		}
		else
		{
			cell = (ElementRelationCell) convertView.getTag();
		}

		// Rebinds every time; the cell clears its own previous state first.
		cell.displayData( getItem(position),m_Element);
		
		return convertView;
		
	}

	
	@Override
	public int getViewTypeCount() {	return 1; }

	
	/**
	 * Ids are positions, so they stay stable only while rows are not inserted or removed.
	 */
	@Override
	public boolean hasStableIds() {	return true; }

	
	/**
	 * Always false, even when getCount() returns 0.
	 */
	@Override
	public boolean isEmpty() { return false; }

	
	@Override
	public boolean isEnabled(int position) { return true; }

	
	/**
	 * Observers are not stored, so nothing here ever notifies the list of data changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}
}
