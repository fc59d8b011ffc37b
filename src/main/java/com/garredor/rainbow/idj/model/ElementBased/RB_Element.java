/*
 * Wraps one element's raw backend data and gives typed access to its fields and to six kinds of
 * sub-lists: children, contacts, occurrences, locations, URLs and parameters. Every sub-list read
 * goes through the same path: getSublistFromType finds the raw list under its key, getSublistCount
 * bounds the index, and getSublistElementOfTypeAtIndex turns a raw entry into a typed object the
 * first time it is read. Children are built by buildChildFromRootData, which subclasses override
 * to choose the child class. Parameters drive the user-upload settings. Comments are downloaded
 * through the inherited extra-download flow under one key and posted with an upload request sent
 * to the data manager.
 */
package com.garredor.rainbow.idj.model.ElementBased;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.idj.model.datatypes.RB_DataContact;
import com.garredor.rainbow.idj.model.datatypes.RB_DataLocation;
import com.garredor.rainbow.idj.model.datatypes.RB_DataLocationLinkedObject;
import com.garredor.rainbow.idj.model.datatypes.RB_DataOccurence;
import com.garredor.rainbow.idj.model.datatypes.RB_DataParameter;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.datatypes.RB_Data_API2;
import com.garredor.rainbow.idj.model.datatypes.RB_ElementType;
import com.garredor.rainbow.idj.model.datatypes.RB_ExtraDataDownloadProtocol;
import com.garredor.rainbow.idj.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;
import com.garredor.rainbow.idj.model.retriever.RB_UploadHandlerDelegate;
import com.garredor.rainbow.idj.model.retriever.RB_UploadRequest;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************************
 * 
 * Represent the common features of all elements
 * 
 ********************************************************************************************/

abstract public class RB_Element extends RB_Data_API2 implements RB_DataLocationLinkedObject {

	private static final long serialVersionUID = 1L;
	/**
	 * Key for storing and reading back the downloaded comment list as extended details.
	 * downloadCommentList and getCommentList must use this same value, or the list is never found.
	 */
	private static final String kCommentsDataExtraKey = "CommentsDataExtraKey";
	
	// #####################################################
	// # Construction
	// #####################################################
	
	public RB_Element(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
	//----------------------------------------------------------------------------------------------------
	// RB_Data_API2 prototype compliance
	//----------------------------------------------------------------------------------------------------
	
	private enum SubListType {
		SubListTypeChildren,				// [{<Element>,...}]	"children": <Element>,...
		SubListTypeContact,					// [{String}]			"contactList": String,...
		SubListTypeOccurence,				// [{RB_DataOccurence}]	"occurenceList": <RB_DataOccurence>,...
		SubListTypeLocation,				// [{RB_DataLocation}]	"location": <RB_DataLocation>,...
		SubListTypeURL,						// [{RB_UrlElement}] "urlList": <RB_UrlElement>,... 
		SubListTypeParameter				// [{RBParam}]			"parameters": <RBParam>,...
	};
	
	/**
	 * Converts one raw list entry into its typed object. Locations and occurrences receive this
	 * element as their linked owner. Children are handed to buildChildFromRootData so the subclass
	 * picks the class. The caller stores whatever this returns, including null.
	 */
	private RB_Data buildSubElementOfType(SubListType subListType, Object rawDataFromBackEnd) {
		RB_Data subElement = null;
		switch(subListType) {
		
		// === Children (Map's sections) ===
		case SubListTypeChildren:
			subElement = buildChildFromRootData(rawDataFromBackEnd);
			break;
			
		// === Contact information ===
		case SubListTypeContact:
			subElement = new RB_DataContact(rawDataFromBackEnd);
			break;
			
		// === Location ===
		case SubListTypeLocation:
			subElement = new RB_DataLocation(rawDataFromBackEnd, this);
			break;
		
		// === Occurences ===
		case SubListTypeOccurence:
			subElement = new RB_DataOccurence(rawDataFromBackEnd, this);
			break;
			
		// === params ===
		case SubListTypeParameter:
			subElement = new RB_DataParameter(rawDataFromBackEnd);
			break;
			
		// === URL ===
		case SubListTypeURL:
			subElement = new RB_UrlElement(rawDataFromBackEnd);
			break;
			
		default:
			break;
		}
		
		return subElement;
	}
	
	private int getParametersCount() {
		return getSublistCount(SubListType.SubListTypeParameter);
	}

	/**
	 * A missing key and a value that is not a list both count as zero, so the index check in
	 * getSublistElementOfTypeAtIndex rejects every index for them.
	 */
	private int getSublistCount(SubListType subListType) {
		List<Object> sublist = getSublistFromType(subListType);
		return sublist != null ? sublist.size() : 0;
	}
	
	private RB_Data getSublistElementOfTypeAtIndex(SubListType subListType, int index) {
		RB_Data subElement = null;
		// A negative index, or one at or past the count, returns null instead of throwing.
		if ( index >= 0 && index < getSublistCount(subListType) ) {
			List<Object> sublist = getSublistFromType(subListType);
			if (sublist != null) {
				Object rawDataFromBackEnd = sublist.get(index);
				if (rawDataFromBackEnd != null) {
					// An entry that was already converted on an earlier call is returned directly,
					// without being built again.
					if (rawDataFromBackEnd instanceof RB_Data)
						subElement = (RB_Data)rawDataFromBackEnd;
					else {
						// Build the element lazily and cache it in place of the raw data
						subElement = buildSubElementOfType(subListType, rawDataFromBackEnd);
						sublist.set(index, subElement);
					}
				}
			}
		}
		return subElement;
	}

	/**
	 * Maps each list type to its backend key. Adding a SubListType needs a case here and a
	 * matching case in buildSubElementOfType.
	 */
	private List<Object> getSublistFromType(SubListType subListType) {
	
		Object rawDataFromBackEnd = null;

		// Fetch the correct values list based on the given type
		switch(subListType) {
		case SubListTypeChildren:		// Details
			rawDataFromBackEnd = getObjectForKey("children");
			break;
			
		case SubListTypeContact:		// Contact
			rawDataFromBackEnd = getObjectForKey("contactList");
			break;
			
		case SubListTypeLocation:		// Location
			rawDataFromBackEnd = getObjectForKey("location");
			break;
			
		case SubListTypeOccurence:		// Occurences
			rawDataFromBackEnd = getObjectForKey("occurenceList");
			break;
			
		case SubListTypeParameter:		// Parameters
			rawDataFromBackEnd = getObjectForKey("parameters");
			break;
			
		case SubListTypeURL:			// URLs
			rawDataFromBackEnd = getObjectForKey("urlList");
			break;

		default:
			break;
		}
		
		// Ensure it's an array list
		List<Object> subList = null;
		// If the key holds something that is not a List, the result is null, which callers treat
		// as an empty list. The cast is unchecked, so entries may be raw data or already-built
		// objects.
		if (rawDataFromBackEnd != null) {
			if (rawDataFromBackEnd instanceof List<?>)
				subList = (List<Object>) rawDataFromBackEnd;
		}
		
		return subList;
	}

	/**
	 * The base version returns null. A plain element therefore still reports a child count from
	 * the raw list, but getChildAtIndex yields null for each child. Subclasses return their own
	 * child class here.
	 */
	protected RB_Element buildChildFromRootData(Object rawDataFromBackEnd) {
		// To be overridden in subclasses
		return null;
	}

	// #####################################################
	// # Attributes
	// #####################################################
	
	// #####################################################
	// RB_Data prototol implementation
	// #####################################################
	
	@Override
	public RB_Data getData() { return this; }
	
	public int getID() { return getIntForKey("id"); }
	
	public String getImageURL() { return getUrlForKey("image"); }
	
	/**
	 * When the element's image URL is null or empty, the default element image from the current
	 * settings is used instead.
	 */
	public String getImageURLOrDefaultIfNotFound() { 
		String imageURL = getImageURL();
		
		if (imageURL == null || imageURL.length() <= 0)
			imageURL = SettingsManager.GetInstance().getCurrentSettings().getElementDefaultImage();
		
		return imageURL;
	}
	
	@Override
	public String getTitle() { return getStringForKey("title"); }
	
	public String getDescription() { return getStringForKey("description"); }
	
	@Override
	public String getSubtitle() { return ""; }

	public boolean hasImage() { return getImageURL().length() > 0; }

	@Override
	public boolean hasMoreDataToDisplay() { return true; }
	
	// #####################################################
	// Own
	// #####################################################
	
	public RB_ElementType getType() {
		// Raw values from Base's index up to, but not including, Unknown's index select the
		// constant at that position in values(), so the enum's declaration order must match the
		// backend numbering. Any value outside that range, negatives included, gives Unknown.
		int int_value = getIntForKey("type");
		if (int_value >= RB_ElementType.RB_ElementTypeBase.getTypeIndex() && int_value < RB_ElementType.RB_ElementTypeUnknown.getTypeIndex()) 
		{
			RB_ElementType[] elem_array = RB_ElementType.values();
			return (elem_array[int_value]);
		}
		return RB_ElementType.RB_ElementTypeUnknown;
	}
	
	//----------------------------------------------------------------------------------------------------
	// Children
	//----------------------------------------------------------------------------------------------------

	protected int getChildrenCount() {
		return getSublistCount(SubListType.SubListTypeChildren);
	}

	protected RB_Element getChildAtIndex(int index) {
		return (RB_Element)getSublistElementOfTypeAtIndex(SubListType.SubListTypeChildren, index);
	}
	
	//----------------------------------------------------------------------------------------------------
	// Url Elements
	//----------------------------------------------------------------------------------------------------

	public int getURLCount() {
		return getSublistCount(SubListType.SubListTypeURL);
	}
	
	public RB_UrlElement getURLAtIndex(int index) {
		return (RB_UrlElement)getSublistElementOfTypeAtIndex(SubListType.SubListTypeURL, index);
	}
	
	public boolean hasURL() { return getURLCount() > 0; }
	
	//----------------------------------------------------------------------------------------------------
	// Search
	//----------------------------------------------------------------------------------------------------
	
	public boolean matchesSearchTex(String filterText) {
		// Matching is case-insensitive and checks the title first, then the description. An empty
		// filter matches every element, because every string contains the empty string.
		String filter = filterText.toLowerCase();
		return getTitle().toLowerCase().contains(filter) || getDescription().toLowerCase().contains(filter);
	}
	
	//----------------------------------------------------------------------------------------------------
	// Occurences
	//----------------------------------------------------------------------------------------------------
	public boolean hasOccurence() {
		return getOccurenceCount() > 0;
	}
	
	public int getOccurenceCount() {
		return getSublistCount(SubListType.SubListTypeOccurence);
	}

	public RB_DataOccurence getOccurenceAtIndex(int index) {
		return (RB_DataOccurence) getSublistElementOfTypeAtIndex(SubListType.SubListTypeOccurence, index);
	}
	
	/**
	 * This element is deemed over if all its occurences are over
	 */
	public boolean isOver() {
		// An element with no occurrences is never over. Otherwise the loop stops at the first
		// occurrence that is not over. For example, with three occurrences where the second is not
		// over, only two are checked and false is returned.
		int occurenceCount = getOccurenceCount();

		boolean over = false;
		if (occurenceCount > 0) {
			over = true;
			for (int i = 0; i < occurenceCount && over; ++i)
				if (! getOccurenceAtIndex(i).isOver())
					over = false;
		}
		return over;
	}
	
	//----------------------------------------------------------------------------------------------------
	// Parameters
	//----------------------------------------------------------------------------------------------------
	
	public RB_DataParameter getParameterAtIndex(int index) {
		return (RB_DataParameter) getSublistElementOfTypeAtIndex(SubListType.SubListTypeParameter, index);
	}
	
	public RB_DataParameter getParameterForKey(String key) {
		RB_DataParameter param = null;
		RB_DataParameter iElem = null;
		int paramCount = getParametersCount();
		// A linear scan that stops at the first parameter whose key equals the argument, so with
		// duplicate keys the earliest one wins. Returns null when nothing matches.
		for (int i=0; param == null && i < paramCount; ++i) {
			iElem = getParameterAtIndex(i);
			if (iElem.getKey().equals(key))
				param = iElem;
		}
		return param;
	}
	
	//----------------------------------------------------------------------------------------------------
	// Locations
	//----------------------------------------------------------------------------------------------------

	public boolean hasLocation() { return getLocationCount() > 0; }
	
	public int getLocationCount() {
		return getSublistCount(SubListType.SubListTypeLocation);
	}
	
	public RB_DataLocation getLocationAtIndex(int index) {
		return (RB_DataLocation) getSublistElementOfTypeAtIndex(SubListType.SubListTypeLocation, index);
	}

	public boolean hasGPSLocation() {
		boolean found = false;
		int locationCount = getLocationCount();
		// Only the element's direct locations are checked here; locations inside occurrences are
		// covered by hasGPSLocationWithinOccurences.
		for (int i = 0; i < locationCount && !found; ++i) {
			if (getLocationAtIndex(i).hasValidCoordinates())
				found = true;
		}
		return found;
	}
	
	// Returns true if has a GPS location in one of its occurences (whatever their dates)
	public boolean hasGPSLocationWithinOccurences() {
		boolean found = false;
		int occurenceCount = getOccurenceCount();
		// Unlike getGPS_PointList, occurrences that are over still count here. Occurrences without
		// a location are skipped.
		for (int i = 0; i < occurenceCount && !found; ++i) {
			RB_DataLocation location = getOccurenceAtIndex(i).getLocation();
			if (location != null && location.hasValidCoordinates())
				found = true;
		}
		return found;
	}

	/**
	 * Always collects this element's own locations that have valid coordinates. Adds locations of
	 * occurrences that are not over when includeOccurences is set, and each child's points when
	 * includeChild is set.
	 */
	public ArrayList<RB_GeolocData> getGPS_PointList(boolean includeChild, boolean includeOccurences) {
		
		ArrayList<RB_GeolocData> pointList = new ArrayList<RB_GeolocData>(30); // capacity: 30 should be enough for most of use cases
		
		// Locations
		int locationCount = getLocationCount();
		for (int i = 0; i < locationCount; ++i) {
			RB_DataLocation iLocation = getLocationAtIndex(i);
			if ( iLocation.hasValidCoordinates() )
				pointList.add(iLocation);	
		}
		
		// Occurences
		if (includeOccurences) {
			int occurenceCount = getOccurenceCount();
			for (int i = 0; i < occurenceCount; ++i) {
				RB_DataOccurence iOccurence = getOccurenceAtIndex(i);
				if ( !iOccurence.isOver() ) { // only occurences that are not over
					RB_DataLocation occurenceLocation = iOccurence.getLocation();
					if (occurenceLocation != null && occurenceLocation.hasValidCoordinates())
						pointList.add(occurenceLocation);
				}
			}
		}
		
		
		// And recurse
		if (includeChild) {
			// getChildrenCount and getChildAtIndex can be overridden. For a list element with an
			// active search filter, only the filtered children are visited.
			int childCount = getChildrenCount();
			for (int i = 0; i < childCount; ++i) {
				// Each child is asked with includeChild set to false, so grandchildren never add
				// points, while includeOccurences is passed down unchanged.
				pointList.addAll( getChildAtIndex(i).getGPS_PointList(false, includeOccurences) ); // only 2 levels of recursion 
			}
		}
				
		return pointList;
	}
	
	//----------------------------------------------------------------------------------------------------
	// Contact's information
	//----------------------------------------------------------------------------------------------------

	public boolean hasContact() { return getContactCount() > 0; }
	
	public int getContactCount() {
		return getSublistCount(SubListType.SubListTypeContact);
	}
	
	public RB_DataContact getContactAtIndex(int index) {
		return (RB_DataContact) getSublistElementOfTypeAtIndex(SubListType.SubListTypeContact, index);
	}
	
	//----------------------------------------------------------------------------------------------------
	// URL for sharing
	//----------------------------------------------------------------------------------------------------

	public boolean canBeShared() {
		return true;
	}
	/**
	 * Joins the site URL from the current settings with an elemID query. For example, id 42 gives
	 * the site URL followed by /?elemID=42.
	 */
	public String getShareURL() {
		// Access the app's web site
		return SettingsManager.GetInstance().getCurrentSettings().getUrlSiteWeb() + "/?elemID=" + getID();
	}

	//----------------------------------------------------------------------------------------------------
	// Publish
	//----------------------------------------------------------------------------------------------------
	public String getCommentRetrievalUrl() { 
		// Used as the download URL of the request built in buildRequestForExtraDownload.
		return getStringForKey("Comment.Retrieval.URL");
	}
	public String getCommentAddUrl() { 
		// Used as the target URL of the upload request in sendComment.
		return getStringForKey("Comment.Add.URL");
	}
	
	/// has an option to add publications under it - 
	public boolean hasCommentOption() {
		return getBoolForKey("supportComments");
	}
	
	/// has an option to add voice reader under it - 
	public boolean hasVoiceReaderOption() {
		return getBoolForKey("supportsVoiceReader");
	}
	
	// #####################################################
	// # Users Upload
	// #####################################################
	
	/// user can upload data under this element - 
	public boolean hasUserUploadFeature() {
		// got the "option" for this type of element - 
		RB_DataParameter param = getParameterForKey("OPTION_CONTENT_BY_USERS");
		// The content option takes precedence: if it exists, its on/off state decides, even when
		// it is off. The upload option is read only when the content option is missing. With
		// neither parameter present, user upload is off.
		if (param == null) // try upload by users instead
			param = getParameterForKey("OPTION_UPLOAD_BY_USERS");
		return param != null ? param.isOn() : false;
	}
	
	public String getUserUploadApiURL() {
		// got the "option" for this type of element -
		String uploadURL = "";
		// Returns an empty string when no upload URL parameter exists.
		RB_DataParameter param = getParameterForKey("PHOTO_UPLOAD_API_URL");
		if (param != null)
			uploadURL = param.getValue();
		return uploadURL;
	}
	
	/// do we need an image for the user upload - 
	public boolean userUploadNeedsImage() { return false; }
	
	public String getUserUploadSpecialRules() {
		// got the "special rules" for this type of element -
		String rules = "";
		// Returns an empty string when there is no rules parameter, which makes
		// userUploadHasSpecialRules return false.
		RB_DataParameter param = getParameterForKey("PHOTO_UPLOAD_RULES");
		if (param != null)
			rules = param.getValue();
		return rules;
	}
	
	/// Do we need a title for the user upload - 
	public boolean userUploadNeedsTitle() { return true; }
	
	/// Does the user upload have special rules - 
	public boolean userUploadHasSpecialRules() {
		return getUserUploadSpecialRules().length() > 0;
	}
	
	/// upload button title - 
	public String getUserContentButtonTitle() {
		// got the "button title" possibly in an element tree dedicated parameter
		String buttonTitle = "Ajouter";
		// Whenever this parameter is present, its value replaces the built-in default title.
		// getUserContentHelpText follows the same pattern for its help text.
		RB_DataParameter param = getParameterForKey("USER_CONTENT_BUTTON_TITLE");
		if (param != null)
			buttonTitle = param.getValue();
		return buttonTitle;
	}
	
	/// the help text for user content - 
	public String getUserContentHelpText() {
		// got the "help text" possibly in an element tree dedicated parameter
		String helpText = "Appuyer sur le bouton 'Ajouter' ci-dessous pour proposer votre contenu";
		RB_DataParameter param = getParameterForKey("USER_CONTENT_HELP_TEXT");
		if (param != null)
			helpText = param.getValue();
		return helpText;
	}

	//----------------------------------------------------------------------------------------------------
	// Additional data to download flow support (via RB_DataManager)
	//----------------------------------------------------------------------------------------------------

	@Override
	protected RB_DataRequest buildRequestForExtraDownload(String extraDataKey) {
		// Whatever extraDataKey is passed, this builds a comment-list request for this element's
		// retrieval URL, with alwaysUpdateCachedResults set.
		RB_DataRequest request = new RB_DataRequest();
		request.setDataTypeAndParameters(RB_DataType.RB_DataTypeElementCommentList, null);
		request.setUrl(getCommentRetrievalUrl());
		request.alwaysUpdateCachedResults();
		return request;
	}
	
	public void downloadCommentList(RB_ExtraDataDownloadProtocol extraDataDownloadProtocol) {
		
		// request the addition od the data to this element
		downloadExtendedDetails(RB_Element.kCommentsDataExtraKey, extraDataDownloadProtocol);
	}
	
	/// access the current publications list - 
	public RB_DataCommentList getCommentList() {
		return (RB_DataCommentList) getExtendedDetails(RB_Element.kCommentsDataExtraKey);
	}
	
	//----------------------------------------------------------------------------------------------------
	// Comments
	//----------------------------------------------------------------------------------------------------
	
	public boolean hasComments() {
		RB_DataCommentList comments = getCommentList();
		// A null result from getCommentList and an empty list both give false.
		return (comments != null && comments.getCount() > 0);
	}
	
	//----------------------------------------------------------------------------------------------------
	// Comments adding: API v2.0
	//----------------------------------------------------------------------------------------------------
	
	/// Add a publication to this publication's server side list - 
	public void sendComment(String comment, String authCode, RB_UploadHandlerDelegate uploadHandler) {
		
		/// Build the request - 
		RB_UploadRequest uploadRequest = new RB_UploadRequest(getCommentAddUrl(), 
				RB_DataType.RB_DataUploadResultIdCreated, uploadHandler);
		
		// Set the user's auth code as a Get parameter
		uploadRequest.addGetData ("userId", authCode, false);
		// Set data to upload as "text" type
		uploadRequest.addPostData("POST_COMMENT_TEXT", comment, true);
		
		// Upload the comment
		RB_DataManager.getInstance().uploadDataForRequest(uploadRequest);
	}

}
