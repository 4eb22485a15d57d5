// Stand-in for the DICOM toolkit's store job callback (the real toolkit is proprietary).
package com.lbs.DSS;

/**
 * Told about each stored instance and the end of the job.
 */
public interface StoreClientListener
{
	void storeObjectComplete(StoreJobInstanceStatus s);

	void storeJobComplete(StoreJobStatus s);
}
