/*
 * Lists the contact kinds TEL, CELL, EMAIL, WEB and UNKNOWN.
 */
package com.garredor.rainbow.idj.model.datatypes;

public enum RB_ContactType
{
	TEL,
	CELL,
	EMAIL,
	WEB,
	UNKNOWN
}
