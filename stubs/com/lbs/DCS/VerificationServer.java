// Stand-in for the DICOM toolkit's verification (C-ECHO) service (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * Answers C-ECHO with status 0 once registered with the manager.
 */
public class VerificationServer implements DimseServiceUser
{
	public VerificationServer(AssociationManager m)
	{
		m.register(this);
	}
}
