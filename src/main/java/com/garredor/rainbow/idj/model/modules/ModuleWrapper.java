/*
 * Turns a module description from the API into something the app can open. getModuleType maps the
 * module's type name to an RB_DataType, buildDisplayingIntent picks the activity class for that
 * type, and addExtraDataToTheIntent attaches the module's last update time, API URL, title and
 * type. prepareIntent runs those two steps in that order and is the public entry point. The
 * remaining getters read straight through the wrapped module, so the wrapper keeps no values of
 * its own.
 */
package com.garredor.rainbow.idj.model.modules;

import android.content.Context;
import android.content.Intent;

import com.garredor.rainbow.api.types.Module;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.gui.customActivities.map.MapKmlActivity;
import com.garredor.rainbow.idj.gui.modules.InfoModuleActivity;
import com.garredor.rainbow.idj.gui.modules.ListModuleActivity;
import com.garredor.rainbow.idj.gui.modules.MapModuleActivity;
import com.garredor.rainbow.idj.gui.modules.PhotoAlbumListModuleActivity;
import com.garredor.rainbow.idj.gui.modules.RSSModuleActivity;
import com.garredor.rainbow.idj.gui.modules.ScheduleModuleActivity;
import com.garredor.rainbow.idj.gui.section.ExternalWebActivity;
import com.garredor.rainbow.idj.gui.section.PhotoAlbumActivity;
import com.garredor.rainbow.idj.gui.section.TextActivity;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;

public class ModuleWrapper {

	/**
	 * Extra keys under which addExtraDataToTheIntent stores the last update time (a long) and the
	 * linked API URL.
	 */
	public static final String INTENT_LAST_UPDATE_KEY = "INTENT_LAST_UPDATE_KEY";
	public static final String INTENT_URL_KEY = "INTENT_URL_KEY";

	/**
	 * Set once by the constructor; every accessor reads through this reference, so a null module
	 * makes them throw NullPointerException.
	 */
	private Module _internalModule = null;

	public ModuleWrapper(Module module) {
		this._internalModule = module;
	}
	
	/**
	 * Requires a non-null Intent. The type is stored as an RB_DataType, which is Serializable as a
	 * Java enum, under the literal key "ElementType" rather than a constant.
	 */
	protected void addExtraDataToTheIntent(Intent i_intent)
	{
		i_intent.putExtra(INTENT_LAST_UPDATE_KEY, this.getLastContentUpdate());
		i_intent.putExtra(INTENT_URL_KEY, this.getLinkedElementAPI_URL());
		i_intent.putExtra(Constantes.kPageTitleExtraKey, this.getTitle());
		
		i_intent.putExtra("ElementType", this.getModuleType());
	}
	
	/**
	 * Chooses the activity class from getModuleType, and several types can share one screen, as
	 * the three list types all open ListModuleActivity. For example "PhotoList" becomes
	 * RB_DataTypePhotoAlbumElement and opens PhotoAlbumActivity, while "PhotoAlbums" becomes
	 * RB_DataTypePhotoAlbumListElement and opens PhotoAlbumListModuleActivity.
	 */
	protected Intent buildDisplayingIntent(Context c)
	{
		Intent i = null;
		// getModuleType starts from RB_DataTypeUnknown and never returns null, so this switch
		// cannot fail on a null enum.
		switch (this.getModuleType()) {
		case RB_DataTypeInfoElement:
			i = new Intent(c,InfoModuleActivity.class);
			break;
		case RB_DataTypeListElement:
		case RB_DataTypeMultiListElement:
		case RB_DataTypeNewsListElement:
			i = new Intent(c,ListModuleActivity.class);
			break;
		case RB_DataTypeMapElement:
			i = new Intent(c,MapModuleActivity.class);
			break;
        case RB_DataTypeMapKmlElement:
            i = new Intent(c, MapKmlActivity.class);
            break;
		case RB_DataTypePhotoAlbumElement:
			i = new Intent(c, PhotoAlbumActivity.class);
			break;
		case RB_DataTypePhotoAlbumListElement:
			i = new Intent(c, PhotoAlbumListModuleActivity.class);
			break;
		case RB_DataTypeRssListElement:
			i = new Intent(c, RSSModuleActivity.class);
			break;
		case RB_DataTypeScheduleElement:
			i = new Intent(c, ScheduleModuleActivity.class);
			break;
		case RB_DataTypeTextElement:
			i = new Intent(c,TextActivity.class);
			break;
		case RB_DataTypeWebElement:
			i = new Intent(c,ExternalWebActivity.class);
			break;
		// RB_DataTypeUnknown and any other unlisted type leave i null, which prepareIntent passes
		// on to its caller.
		default:
			break;
		}
		
		return i;
	}
	
	public int getID() {
		return this._internalModule.getID();
	}
	
	public String getIconURL() {
		return this._internalModule.getIconURL();
	}
	
	public long getLastContentUpdate() {
		return this._internalModule.getLastContentUpdate();
	}
	
	public String getLinkedElementAPI_URL() {
		return this._internalModule.getLinkedElementAPI_URL();
	}
	
	/**
	 * Names are matched exactly and case-sensitively. "List" and "NewsList" both give
	 * RB_DataTypeListElement, so RB_DataTypeNewsListElement is never produced here. The social
	 * network names all open as web pages. Unknown names return RB_DataTypeUnknown.
	 */
	public RB_DataType getModuleType() {
		// A null type name throws NullPointerException at the first equals call.
		String typeName = this._internalModule.getTypeName();
		RB_DataType moduleType = RB_DataType.RB_DataTypeUnknown;
		if( typeName.equals("Info") ) {
			moduleType = RB_DataType.RB_DataTypeInfoElement;
		} else if ( typeName.equals("Map")) {
			moduleType = RB_DataType.RB_DataTypeMapElement;
		} else if ( typeName.equals("PhotoAlbums")) {
			moduleType = RB_DataType.RB_DataTypePhotoAlbumListElement;
		} else if ( typeName.equals("NewsList")) {
			moduleType = RB_DataType.RB_DataTypeListElement;
		} else if ( typeName.equals("MultiList")) {
			moduleType = RB_DataType.RB_DataTypeMultiListElement;
		} else if ( typeName.equals("Schedule")) {
			moduleType = RB_DataType.RB_DataTypeScheduleElement;
		} else if ( typeName.equals("RSS")) {
			moduleType = RB_DataType.RB_DataTypeRssListElement;
		} else if ( typeName.equals("PhotoList")) {
			moduleType = RB_DataType.RB_DataTypePhotoAlbumElement;
		} else if ( typeName.equals("List")) {
			moduleType = RB_DataType.RB_DataTypeListElement;
		} else if ( typeName.equals("DescriptionList")) {
			moduleType = RB_DataType.RB_DataTypeTextElement;
		} else if ( typeName.equals("Web")) {
			moduleType = RB_DataType.RB_DataTypeWebElement;
		} else if ( typeName.equals("MapKML")) {
			moduleType = RB_DataType.RB_DataTypeMapKmlElement;
		} else if ( typeName.equals("Facebook") || typeName.equals("YouTube") || typeName.equals("Twitter") || typeName.equals("Dailymotion") || typeName.equals("Linkedin") || typeName.equals("Viadeo") || typeName.equals("Google_Plus") || typeName.equals("Instagram")) {
			moduleType = RB_DataType.RB_DataTypeWebElement;
		}
	
		return moduleType;
	}
	
	public String getTitle() {
		return this._internalModule.getTitle();
	}
	
	public boolean hasLastUpdateInformation()
	{
		// Zero or a negative timestamp counts as no update information.
		return (this.getLastContentUpdate() > 0);
	}
	
	/**
	 * The extras need an existing Intent, so the activity is chosen first. A type without a
	 * screen gives null.
	 */
	public Intent prepareIntent(Context c)
	{
		Intent i = this.buildDisplayingIntent(c);
		if (i != null)
			this.addExtraDataToTheIntent(i);
		return i;
	}

}
