// Stand-in for the DICOM toolkit's association policy callback (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * Asked for each association; a throw rejects it.
 */
public interface AssociationConfigPolicyManager
{
	DicomSessionSettings getSessionSettings(AssociationAcceptor a)
		throws AssociationRejectedException, AssociationAbortedException, DCSException;
}
