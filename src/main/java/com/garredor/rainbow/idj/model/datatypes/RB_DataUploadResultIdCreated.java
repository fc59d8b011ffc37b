/*
 * Upload result that keeps the envelope's "value", when it is a String, as the created id; the
 * override never hands the root to the base class.
 */
package com.garredor.rainbow.idj.model.datatypes;

public class RB_DataUploadResultIdCreated extends RB_DataUploadResult
{
	private String _idCreated;

	public RB_DataUploadResultIdCreated(Object rootObject) {
		super(rootObject);
	}
	
	public String getIdCreated() {
		return _idCreated;
	}

	@Override
	protected void setRootObject(Object rootObject) {
		if (rootObject instanceof	String) {
			_idCreated = (String) rootObject;
		}	
	}	
}
