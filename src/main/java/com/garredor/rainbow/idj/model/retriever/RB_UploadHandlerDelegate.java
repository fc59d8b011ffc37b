/*
 * Receives an upload's outcome, either a parsed result or a failure message, together with its
 * request.
 */
package com.garredor.rainbow.idj.model.retriever;

import com.garredor.rainbow.idj.model.datatypes.RB_DataUploadResult;

public interface RB_UploadHandlerDelegate
{
	void uploadHasSucceeded ( RB_DataUploadResult result, RB_UploadRequest uploadRequest );
	void uploadHasFailedWithMessage ( String message, RB_UploadRequest uploadRequest );
}
