// Stand-in for the host server's invalid arguments exception.
package gov.va.med.imaging.persistence.exceptions;

public class ImagingDataInvalidArgumentsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImagingDataInvalidArgumentsException(String message)
	{
		super(message);
	}
}
