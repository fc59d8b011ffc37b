package com.garredor.rainbow.idj.model.datatypes;

/***
 * La classe RB_ElementType stocke l'élément type. Ce dernier à plusieurs valeurs
 * (le multiliste par exemple qui peut etre suivant son aspect ou liste d'éléments, ou de NewsElement)
 * 
 */
public enum RB_ElementType {

	/**
	 * Each value's index equals its declaration position, and typeFromID depends on that.
	 */
	RB_ElementTypeBase(0),
	RB_ElementTypeTextData(1),
	RB_ElementTypeSchedule(2),
	RB_ElementTypeScheduleActivity(3),
	RB_ElementTypeInfo(4),
	RB_ElementTypeNewsList(5),
	RB_ElementTypeNewsElement(6),
	RB_ElementTypePhotoAlbumList(7),
	RB_ElementTypePhotoAlbum(8),
	RB_ElementTypeRSS(9),
	RB_ElementTypeMap(10),
	RB_ElementTypeTextInfo(11),
	RB_ElementTypeWebUrl(12),
	RB_ElementTypeListDescription(13),
	RB_ElementTypeMultiList(14),
	RB_ElementTypeListBasic(15),
	RB_ElementTypeUrlList(16),
	RB_ElementTypePhoto(17),
	RB_ElementTypeAlphabeticList(18),
	RB_ElementTypeGeolocList(19),
	RB_ElementTypeKmlMap(20),
	RB_ElementTypeUnknown(21);

	private int tabIndex;

	/**
	 * Construteur de RB_ElementType
	 * @param typeIndex
	 */
	RB_ElementType(int typeIndex) {
		tabIndex = typeIndex;
	}

	
	/**
	 * Unknown is left out of the count, so this returns 21.
	 */
	public static int getTypeCount() {
		
		return RB_ElementTypeUnknown.getTypeIndex();
	}
	
	/**
	 * recuperation d'un object RB_ElementType depuis un identifiant
	 * @param id
	 * @return un objet RB_ElementType en fonction de l'id
	 */
	public static	RB_ElementType	typeFromID(int	id) {

		// id is used directly as an array index and must be 0 to 21, otherwise
		// ArrayIndexOutOfBoundsException is thrown.
		RB_ElementType[] types = RB_ElementType.values();
		return types[id];
	}

	/**
	 * @return	Le type d'objet de base correspondant
	 */
	public	RB_DataType	getAsBasicDataType() {

		// Adds 1000. Element types with no matching RB_DataType come back as RB_DataTypeUnknown.
		return RB_DataType.GetElementDataTypeFromNumber(tabIndex);
	}
	
	/**
	 * retourne le type
	 * @return type
	 */
	public		int		getTypeIndex() {

		return tabIndex;
	}
}
