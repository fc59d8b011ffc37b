/*
 * Feeds a list with the contacts of one RB_Element, one row per contact, all of a single view
 * type. Rows are inflated from contact_list_item on first use and recycled afterwards, with a
 * holder stored in the view's tag to skip repeated findViewById calls. Each row shows the
 * contact's value in black and the drawable named by its image resource id.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_DataContact;

public class RB_ContactListAdapter implements ListAdapter {
	RB_Element		m_Element;
	Context			m_Context;
	LayoutInflater	m_inflater;

	public RB_ContactListAdapter(RB_Element i_Element, Context context) {
		m_Element = i_Element;
		m_Context = context;
		m_inflater = LayoutInflater.from(m_Context);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return m_Element.getContactCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns no item object; callers get the contact through position and the element
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which hasStableIds reports as stable.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder = null;

		// A new row gets its background color from the settings current at inflation; recycled
		// rows keep the color they were created with.
		if (convertView == null) {
			holder = new ContactViewHolder();
			convertView = m_inflater.inflate(R.layout.contact_list_item, null);
			convertView.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor());
			holder.image = (ImageView) convertView.findViewById(R.id.contact_item_image);
			holder.text = (TextView) convertView.findViewById(R.id.contact_item_title);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		// Contact is looked up by position on every bind, so recycled rows always show the current
		// contact.
		RB_DataContact contact = m_Element.getContactAtIndex(position);

		holder.text.setText(contact.getValue());
		holder.text.setTextColor(m_Context.getResources().getColor(R.color.Black));
		holder.image.setImageDrawable(m_Context.getResources().getDrawable(contact.getImageID()));

		return convertView;
	}

	// Nombre de types d'elements
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * No observers are kept, so registering or unregistering has no effect.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	private class ContactViewHolder {
		ImageView	image;
		TextView	text;
	}
}
