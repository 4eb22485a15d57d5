// Stand-in for the DICOM toolkit's store job result (the real toolkit is proprietary).
package com.lbs.DSS;

/**
 * The outcome of a store job: 4 when every instance was stored, 5 otherwise.
 */
public class StoreJobStatus
{
	private final int status;

	StoreJobStatus(int status)
	{
		this.status = status;
	}

	public int status()
	{
		return status;
	}
}
