// Stand-in for the DICOM toolkit's data service exception (the real toolkit is proprietary).
package com.lbs.DDS;

import com.lbs.DCS.DCSException;

public class DDSException extends DCSException
{
	private static final long serialVersionUID = 1L;

	public DDSException(String message)
	{
		super(message);
	}

	public DDSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
