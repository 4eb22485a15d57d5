// Stand-in for the DICOM toolkit's base exception (the real toolkit is proprietary).
package com.lbs.DCS;

public class DCSException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DCSException(String message)
	{
		super(message);
	}

	public DCSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
