package com.garredor.rainbow.idj.model.datatypes;

/***
 * Résultat d'un envoi de données (API 2)
 * 
 */
public class RB_DataUploadResult extends RB_Data_API2
{
	/**
	 * The API v2 response handling is all inherited.
	 */
	public RB_DataUploadResult(Object rootObject) {
		super(rootObject);
	}
}
