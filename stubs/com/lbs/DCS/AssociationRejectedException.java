// Stand-in for the DICOM toolkit's association rejection (the real toolkit is proprietary).
package com.lbs.DCS;

public class AssociationRejectedException extends DCSException
{
	private static final long serialVersionUID = 1L;

	public AssociationRejectedException(String message)
	{
		super(message);
	}
}
