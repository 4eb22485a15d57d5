// Stand-in for the DICOM toolkit's configuration exception (the real toolkit is proprietary).
package com.lbs.CDS;

public class CDSException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CDSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
