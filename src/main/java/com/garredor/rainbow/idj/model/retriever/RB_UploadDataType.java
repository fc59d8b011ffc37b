/*
 * Lists the two kinds of upload: user creation and comment.
 */
package com.garredor.rainbow.idj.model.retriever;

public enum RB_UploadDataType {
	RB_UploadDataTypeUserCreation,	
	RB_UploadDataTypeCommentOnElement
}
