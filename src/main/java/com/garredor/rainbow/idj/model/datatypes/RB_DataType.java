package com.garredor.rainbow.idj.model.datatypes;

/***
 * Types de données possibles
 *
 */
public enum RB_DataType
{
	/**
	 * Each number is the XML tag value. Element types use 1000 plus their RB_ElementType index,
	 * e.g. Schedule 2 gives 1002.
	 */
	RB_DataTypeMailSend(0),

	RB_DataTypePushRegister(1),
	RB_DataTypeRequestCode(2),

	RB_DataUploadResult(3),
	RB_DataUploadResultIdCreated(4),

	/* Objet de type élément */
	RB_DataTypeElement(1000),
	RB_DataTypeScheduleElement(1002),
	RB_DataTypeInfoElement(1004),
	RB_DataTypeNewsListElement(1005),
	RB_DataTypePhotoAlbumListElement(1007),
	RB_DataTypePhotoAlbumElement(1008),
	RB_DataTypeRssListElement(1009),
	RB_DataTypeMapElement(1010),
	RB_DataTypeWebElement(1012),
	RB_DataTypeTextElement(1013),
	RB_DataTypeMultiListElement(1014),
	RB_DataTypeListElement(1015),
	RB_DataTypeMapKmlElement(1020),
	
	/* Autres objets */
	RB_DataTypeElementCommentList(-1),	// Pas de balise XML associée

	/* Objet inconnu, sans balise XML associée */
	RB_DataTypeUnknown(-1);
	
	// Balise XML associée au type
	private final int indexInXML;

	// Constructeur
	RB_DataType(int indexInXML)
	{
		this.indexInXML = indexInXML;
	}
	
	/**
	 * Obtention du type d'objet correspond au type numérique
	 * @param dataTypeNumeric	Numéro correspondant au type d'objet
	 * @return					Le type d'objet
	 */
	public static RB_DataType GetDataTypeFromNumber(int dataTypeNumeric)
	{
		// A linear scan where the first match wins. A number with no match gives
		// RB_DataTypeUnknown.
		RB_DataType resultType = RB_DataTypeUnknown;
		RB_DataType[] types = RB_DataType.values();

		for (int i=0; i<types.length; i++)
		{
			if (types[i].getIndexInXML() == dataTypeNumeric)
			{
				resultType = types[i];
				break;
			}
		}
		
		return resultType;
	}

	/**
	 * Obtenir le type d'objet élément correspondant au type spécifié
	 * @param elementType	Type de l'élément (isu de RB_ElementType)
	 * @return				Le type d'objet recherché
	 */
	public static RB_DataType GetElementDataTypeFromNumber(int elementType)
	{
		// 20 gives 1020, which is RB_DataTypeMapKmlElement. An element index with no entry, such
		// as 3 giving 1003, maps to Unknown.
		return GetDataTypeFromNumber(elementType+1000);
	}

	/**
	 * @return Balise XML associée au type
	 */
	public int getIndexInXML()
	{
		return indexInXML;
	}
	
	/**
	 * @return	si l'objet est d'un type ayant une balise XML associée
	 */
	public boolean	hasXMLDescription()
	{
		// A negative value means the type has no XML tag.
		return getIndexInXML() >= 0;
	}
}
