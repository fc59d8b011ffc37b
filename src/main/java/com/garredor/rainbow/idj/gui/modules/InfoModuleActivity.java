/*
 * Shows an information module: a header image loaded from a URL, the element's sections rendered
 * as one HTML page in a web view, and buttons that open choice dialogs for contacts and links.
 * displayLoadedData stores the received element in m_InfoData, which the dialog builders, their
 * click listeners and the adapter methods all read later, so they depend on data having loaded
 * first. Each section's title and description are HTML-escaped and put into a row template. The
 * rows are then joined and placed, with the settings' element color, into a page template. The
 * dialog entries follow the element's own contact or URL order, so a tapped row position maps
 * straight back to an index. The activity is also its own ListAdapter, building one cell per
 * section.
 */
package com.garredor.rainbow.idj.gui.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.gui.customViews.RB_WebView;
import com.garredor.rainbow.idj.model.ElementBased.RB_BasicElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.ElementBased.RB_InfoElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_UrlElement;
import com.garredor.rainbow.idj.model.datatypes.RB_ContactType;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataContact;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

import java.util.ArrayList;
import java.util.List;

public class InfoModuleActivity extends AbstractRemoteActivity implements ListAdapter {
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; the two values must stay
	 * distinct or one button would open the other's dialog.
	 */
	static final int CONTACT_DIALOG_ID = 1;
	static final int LINK_DIALOG_ID = 2;
	
	/**
	 * Set in displayLoadedData and null until then; every dialog and adapter method dereferences
	 * it without a check.
	 */
	private RB_InfoElement m_InfoData;
	
	/**
	 * Holds the two text views of an inflated section cell; it is stored as the cell's tag so a
	 * recycled cell skips the findViewById lookups.
	 */
	private class SectionViewHolder {
		
		TextView separator;
		TextView text;
	}
	
	private RB_WebView ui_WebView;
	
	@Override
	protected int getXMLresourceID() {
		
		return R.layout.info_module_activity;
	}
	
	@Override
	protected int getXMLmainLayoutID() {
		
		return R.id.info_root_viewgroup;
	}
	
	@Override
	protected void displayLoadedData(RB_Data infos, RB_DataRequest request) {
		
		// The cast assumes the loaded data is an info element; any other RB_Data kind throws
		// ClassCastException here.
		m_InfoData = (RB_InfoElement)infos;
		
		// l'image ( expand to max )
		AsynchronousImageView image = (AsynchronousImageView)findViewById(R.id.infos_image);
		image.setAdjustViewBounds(true);
		// CENTER_CROP scales the image to cover the whole view while keeping its aspect ratio,
		// cropping whatever overflows.
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.loadImageFromURLString(m_InfoData.getImageURLOrDefaultIfNotFound());
		
		// le WebView
		ui_WebView = (RB_WebView)findViewById(R.id.infos_section_list);
		
		// The section count also sizes the StringBuilder at about 700 characters per row; it grows
		// past that if rows are longer, and zero sections give an empty body.
		int sectionCount = m_InfoData.getSectionCount();
		
		// le code html
		StringBuilder htmlData = new StringBuilder(sectionCount * 700);
		// The row template gets four arguments per section: the index, the escaped title, the
		// index again and the escaped description. For example, section 0 titled "A & B" is
		// formatted with 0, "A &amp; B", 0 and its description.
		String htmlCell = getString(R.string.info_section_row);
		
		for(int i = 0; i < sectionCount; i++) {
			
			RB_Element elem = m_InfoData.getSectionAtIndex(i);
			htmlData.append(String.format(htmlCell, i, htmlText(elem.getTitle()), i, htmlText(elem.getDescription())));
		}
		
		String html = getString(R.string.info_section_page);
		// The page template takes two arguments in this order: the HTML color from the current
		// settings, then all the concatenated rows.
		ui_WebView.loadHTML(String.format(html, SettingsManager.GetInstance().getCurrentSettings().getElementHTMLColor(), htmlData));
		ui_WebView.setVerticalFadingEdgeEnabled(true);
		
		// affiche/cache les boutons
		RB_Button contactBtn = (RB_Button)findViewById(R.id.infos_contact_button);
		// GONE rather than INVISIBLE, so a missing button takes no layout space and its dialog
		// cannot be opened when the element has no contacts or no URLs.
		if (m_InfoData.hasContact()) 
			contactBtn.setVisibility(View.VISIBLE);
		else 
			contactBtn.setVisibility(View.GONE);
		
		
		RB_Button linksBtn = (RB_Button)findViewById(R.id.infos_links_button);
		if (m_InfoData.hasURL())
			linksBtn.setVisibility(View.VISIBLE);
		else 
			linksBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Escapes HTML special characters such as <, > and & so section text shows literally instead
	 * of being parsed as markup; null passes through unchanged.
	 */
	private static String htmlText(String text) {
		
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * showDialog with a managed id calls onCreateDialog on the first request for that id, and the
	 * activity reuses the built dialog afterwards.
	 */
	public void contactButtonPressed(View view) {
		
		showDialog(CONTACT_DIALOG_ID);
	}
	
	public void linkButtonPressed(View view) {
		
		showDialog(LINK_DIALOG_ID);
	}
	
	/**
	 * Builds the dialog for one of the two ids; any other id gets a plain builder with no title
	 * and no items.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items;
		
		if (id == CONTACT_DIALOG_ID) {
			
			builder.setTitle(getString(R.string.contact_us));
			
			List<String> availableContacts = new ArrayList<String>();
			
			int contactCount = m_InfoData.getContactCount();
			for (int i = 0; i < contactCount; i++) {
				
				RB_ContactType contactType = m_InfoData.getContactAtIndex(i).getContactType();
				
				// CELL and TEL both show the phone label and EMAIL shows the mail label. Every
				// other type falls back to the web label, matching the three actions in the click
				// listener below.
				if (contactType == RB_ContactType.CELL || 
						contactType == RB_ContactType.TEL)
					availableContacts.add(getString(R.string.contact_tel));
				else if (contactType == RB_ContactType.EMAIL)
					availableContacts.add(getString(R.string.contact_mail));
				else
					availableContacts.add(getString(R.string.contact_web));
			}
			
			// The array keeps contact index order, so the listener's which is a contact index. For
			// contacts [TEL, EMAIL], the items are [tel, mail], and tapping row 1 emails the
			// second contact's value.
			items = availableContacts.toArray(new CharSequence[availableContacts.size()]);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// which is the tapped row; the type is read again here to choose between
					// dialing, emailing and opening a web page.
					RB_DataContact contact = m_InfoData.getContactAtIndex(which);
					RB_ContactType type = contact.getContactType();
					
					if (type == RB_ContactType.CELL || type == RB_ContactType.TEL)
						Tools.callPhoneNumber(InfoModuleActivity.this, contact.getValue());
					else if (type == RB_ContactType.EMAIL)
						Tools.sendEmail(InfoModuleActivity.this, contact.getValue(), null, null);
					else
						Tools.openWebPage(InfoModuleActivity.this, contact.getValue());
				}
			});
		}
		else if (id == LINK_DIALOG_ID) {
		
			builder.setTitle(getString(R.string.contact_us));
			
			List<String> availableLinks = new ArrayList<String>();
			
			int urlCount = m_InfoData.getURLCount();
			// Each link row shows the URL element's title; the listener below opens the URL value
			// at the same index.
			for (int i = 0; i < urlCount; i++) 
				
				availableLinks.add(m_InfoData.getURLAtIndex(i).getTitle());
			
			items = availableLinks.toArray(new CharSequence[availableLinks.size()]);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					RB_UrlElement url = m_InfoData.getURLAtIndex(which);
					Tools.openWebPage(InfoModuleActivity.this, url.getURLValue());
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * Every section cell is clickable; no positions are disabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		
	}

	/**
	 * The cell count follows the same section count used for the web view rows.
	 */
	@Override
	public int getCount() {
		
		return m_InfoData.getSectionCount();
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	/**
	 * Ids are just positions; declaring them stable relies on sections not being reordered while
	 * shown.
	 */
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	/**
	 * A new cell is inflated only when no recycled view is given. The background and separator
	 * colors come from the current settings at inflation time, so a recycled cell keeps the colors
	 * it was created with.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SectionViewHolder holder = null;
		
		if (convertView == null) {
			
			holder = new SectionViewHolder();
			AppSettings currentSettings = SettingsManager.GetInstance().getCurrentSettings();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			convertView = inflater.inflate(R.layout.information_cell, null);
			convertView.setBackgroundColor(currentSettings.getBackgroundColor());
			
			holder.separator = (TextView)convertView.findViewById(R.id.separator);
			holder.separator.setBackgroundColor(currentSettings.getElementsColor());
			
			holder.text = (TextView)convertView.findViewById(R.id.infos_cell_text);
			
			convertView.setTag(holder);
		}
		else
			holder = (SectionViewHolder)convertView.getTag();
		
		// Each section's title goes into the separator view and its description into the body
		// text.
		RB_BasicElement element = m_InfoData.getSectionAtIndex(position);
		
		holder.separator.setText(element.getTitle());
		holder.text.setText(element.getDescription());
		
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		
		return 1;
	}

	@Override
	public boolean isEmpty() {
		
		return false;
	}
}
