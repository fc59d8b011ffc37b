/*
 * A photo element whose small URL is the element's image URL, with the full-size URL derived from
 * it.
 */
package com.garredor.rainbow.idj.model.ElementBased;

public class RB_PhotoElement extends RB_Element {
	
	private static final long serialVersionUID = 1L;

	// #####################################################
	// # Construction
	// #####################################################
	public RB_PhotoElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
	// #####################################################
	// # Attributes
	// #####################################################
	
	// The full size photo URL inserts "_full" before the file extension
	public String getFullPhotoUrl() {
		String photoUrl = getSmallPhotoUrl();
		// The greedy first group makes the split happen at the last dot. For example,
		// "a/b.c/p.jpg" becomes "a/b.c/p_full.jpg". A URL with no dot is returned unchanged.
		return photoUrl.replaceAll("(.*)[.](.*)", "$1_full.$2");
	}
	
	public String getSmallPhotoUrl() { 
		return getImageURL();
	}
}
