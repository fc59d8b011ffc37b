/*
 * A photo album whose children are built as RB_PhotoElement. Its cover image is taken from the
 * first child, and its description is the photo count followed by a localized word. It also turns
 * off the multiple-geolocation check, and makes user uploads require an image but no title.
 */
package com.garredor.rainbow.idj.model.ElementBased;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;

public class RB_PhotoAlbumElement extends RB_ListElement {
	private static final long serialVersionUID = 1L;

	// #####################################################
	// # Construction
	// #####################################################
	public RB_PhotoAlbumElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
	// #####################################################
	// # Child construction
	// #####################################################
	
	@Override
	protected RB_Element buildChildFromRootData(Object rawDataFromBackEnd) {
		return new RB_PhotoElement(rawDataFromBackEnd);
	}

	// #####################################################
	// # Attributes
	// #####################################################
	
	// The album's image is the first photo's one
	@Override
	public String getImageURL() { 
		String url = "";
		// The count and the first child come from the overridable accessors, so under an active
		// search filter the first filtered photo supplies the image.
		int photoCount = getChildrenCount();
		if ( photoCount > 0 ) {
			RB_Element aPhoto = getChildAtIndex(0);
			url = aPhoto.getImageURL();
		}
		return url;
	}
	
	@Override
	public String getDescription()  {
		
		int photoCount = getChildrenCount();
		String description;
		// The plural word is used only above one, so 0 and 1 both take the singular resource. For
		// example, 3 gives "3 " followed by the photos string.
		if (photoCount > 1)
			description = photoCount + " " + Constantes.context.getString(R.string.photos);
		else
			description = photoCount + " " + Constantes.context.getString(R.string.photo);
		
		return description;
	}
	
	// remove geoloc - 
	@Override
	public boolean hasMultipleGeolocalizableElements() { return false; }
	
	/// photo uploads to an album need an image - 
	@Override
	public boolean userUploadNeedsImage() { return true; }
	
	/// don't need titles for album photos - 
	@Override
	public boolean userUploadNeedsTitle() { return false; }
	
	
}
