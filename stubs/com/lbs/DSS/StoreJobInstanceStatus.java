// Stand-in for the DICOM toolkit's per-instance store result (the real toolkit is proprietary).
package com.lbs.DSS;

import com.lbs.DCS.DimseMessage;

/**
 * The C-STORE response of one instance of a store job.
 */
public class StoreJobInstanceStatus
{
	private final DimseMessage cStoreResponse;

	StoreJobInstanceStatus(DimseMessage cStoreResponse)
	{
		this.cStoreResponse = cStoreResponse;
	}

	public DimseMessage cStoreResponse()
	{
		return cStoreResponse;
	}
}
