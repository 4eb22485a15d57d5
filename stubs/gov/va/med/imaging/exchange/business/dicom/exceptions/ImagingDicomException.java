// Stand-in for the host server's DICOM exception.
package gov.va.med.imaging.exchange.business.dicom.exceptions;

public class ImagingDicomException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImagingDicomException(String message)
	{
		super(message);
	}

	public ImagingDicomException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
