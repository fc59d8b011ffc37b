/*
 * An action cell for one contact: it shows the contact value and image and adds back buttons by
 * contact type. When a button is tapped, its text is matched against the same localized titles to
 * send an SMS, call, send an email or open the web page with the stored value.
 */
package com.garredor.rainbow.idj.gui.customViews.cells;

import android.view.LayoutInflater;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataContact;

public class ContactRelationCell extends ActionRelationCell {

	/**
	 * Set on each bind; the button handlers read the value from it.
	 */
	RB_DataContact	_contactData;

	public ContactRelationCell(LayoutInflater inflater) {
		super(inflater);
	}

	@Override
	protected void backgroundButtonPressed(RB_Button button) {
		CharSequence text = button.getText();

		// Buttons are recognised only by their title, so these strings must stay identical to the
		// ones added below.
		if (text.equals(_context.getString(R.string.element_relation_contact_sms))) {
			Tools.sendSMS(_context, _contactData.getValue(), null);
		}

		else if (text.equals(_context.getString(R.string.element_relation_contact_tel))) {
			Tools.callPhoneNumber(_context, _contactData.getValue());
		}

		else if (text.equals(_context.getString(R.string.element_relation_contact_email))) {
			Tools.sendEmail(_context, _contactData.getValue(), null, null);
		}

		else if (text.equals(_context.getString(R.string.element_relation_contact_internet))) {
			Tools.openWebPage(_context, _contactData.getValue());
		}
	}

	@Override
	public void displayRelationData(RB_Data data, RB_Element element) {
		super.displayRelationData(data, element);

		_contactData = (RB_DataContact) data;
		setText(_contactData.getValue());

		setImageResources(_contactData.getImageID());

		switch (_contactData.getContactType()) {
		// No break here: a CELL contact gets both an SMS and a call button, in that order.
		case CELL:
			addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_sms));
		
		case TEL:
			addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_tel));
			break;

		case EMAIL:
			addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_email));
			break;

		case WEB:
			addBackgroundButtonWithTitle(_context.getString(R.string.element_relation_contact_internet));
			break;

		default:
			break;
		}
	}
}
