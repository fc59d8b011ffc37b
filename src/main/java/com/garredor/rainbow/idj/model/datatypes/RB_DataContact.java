/*
 * Wraps a parsed contact entry, reading its "type" string as an RB_ContactType and its "value"
 * string as the raw contact text. getAccessibilityHint and getImageID both re-read the type
 * through getContactType on every call, so nothing is cached and a changed root is reflected at
 * once.
 */
package com.garredor.rainbow.idj.model.datatypes;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;

/***
 * Classe de type Contact
 *
 */
public class RB_DataContact extends RB_Data
{
	private static final long	serialVersionUID	= 1L;

	/* Clés utilisées dans Le XML relatif à l'objet */
	private final String CONTACT_TYPE_KEY = "type";
	private final String CONTACT_VALUE_KEY = "value";

	/* Types de contact possibles */
	private final String CONTACT_TYPE_TEL = "TEL_FIXE";
	private final String CONTACT_TYPE_CELL = "TEL_MOB";
	private final String CONTACT_TYPE_EMAIL = "EMAIL";
	private final String CONTACT_TYPE_WEB = "WEBSITE";

	public RB_DataContact(Object rootObject) {
		super(rootObject);
	}
	
	
	public String getAccessibilityHint() {
		
		String hint = "";
		// Phone, mobile and email share one contact hint and WEB gets the web hint; any other type
		// returns the empty string.
		switch(getContactType()) {
		case CELL:
		case EMAIL:
		case TEL:
			hint = Constantes.context.getString(R.string.element_contact_cell_hint_contact);
			break;
		case WEB:
			hint = Constantes.context.getString(R.string.element_contact_cell_hint_web);
			break;
		default:
			break;
		}
		
		return hint;
	}
	
	/**
	 * @return Le type de contact
	 */
	public RB_ContactType getContactType()
	{
		String	contactTypeString = getStringForKey(CONTACT_TYPE_KEY);
		
		// Matching is exact and case-sensitive, so "tel_fixe" or "Email" falls through to UNKNOWN.
		if(contactTypeString.equals(CONTACT_TYPE_TEL))
			return RB_ContactType.TEL;
		
		if(contactTypeString.equals(CONTACT_TYPE_CELL))
			return RB_ContactType.CELL;
		
		if(contactTypeString.equals(CONTACT_TYPE_EMAIL))
			return RB_ContactType.EMAIL;
		
		if(contactTypeString.equals(CONTACT_TYPE_WEB))
			return RB_ContactType.WEB;
		
		return RB_ContactType.UNKNOWN;
	}
	

	/**
	 * @return l'identifiant de l'image associée au type de contact
	 */
	public int getImageID()
	{
		// Starts at the web icon, so an UNKNOWN type shows the same icon as WEB.
		int	resultInt = R.drawable.icone_web;
		
		switch (getContactType()) {
			case CELL:
				resultInt = R.drawable.icone_telport;
				break;
			case EMAIL:
				resultInt = R.drawable.icone_email;
				break;
			case TEL:
				resultInt = R.drawable.icone_telfixe;
				break;
			case WEB:
				resultInt = R.drawable.icone_web;
				break;
			default:
				break;
		}
		
		return resultInt;
	}

	/**
	 * @return la valeur de contact en string
	 */
	public String getValue()
	{
		return getStringForKey(CONTACT_VALUE_KEY);
	}
}
