// Stand-in for the DICOM toolkit's association abort (the real toolkit is proprietary).
package com.lbs.DCS;

public class AssociationAbortedException extends DCSException
{
	private static final long serialVersionUID = 1L;

	public AssociationAbortedException(String message)
	{
		super(message);
	}
}
