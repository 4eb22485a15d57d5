// Stand-in for the DICOM toolkit's C-FIND result callback (the real toolkit is proprietary).
package com.lbs.DDS;

import com.lbs.DCS.DicomDataSet;

/**
 * Receives the results of a find.
 */
public interface DicomDataServiceListener
{
	/** Hands one pending result to the requester: 0, or -1 once the requester has gone. */
	int findObjectsResult(DicomDataSet result, int status);

	/** Ends the find with its final status. */
	void findObjectsComplete(int status, String errorComment);
}
