/*
 * A list element whose children are photo albums: each raw child entry becomes an
 * RB_PhotoAlbumElement, which in turn builds its own entries as photos.
 */
package com.garredor.rainbow.idj.model.ElementBased;

public class RB_PhotoAlbumListElement extends RB_ListElement {
	
	private static final long serialVersionUID = 1L;

	// #####################################################
	// # Construction
	// #####################################################
	public RB_PhotoAlbumListElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}

	// #####################################################
	// # Child construction
	// #####################################################
	
	@Override
	protected RB_Element buildChildFromRootData(Object rawDataFromBackEnd) {
		return new RB_PhotoAlbumElement(rawDataFromBackEnd);
	}
}
