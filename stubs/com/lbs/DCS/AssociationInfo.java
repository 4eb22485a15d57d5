// Stand-in for the DICOM toolkit's association information (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * Titles and presentation addresses of both sides of an association.
 */
public class AssociationInfo
{
	private final String callingTitle;
	private final String calledTitle;
	private final String callingAddress;
	private final String calledAddress;

	public AssociationInfo(String callingTitle, String calledTitle, String callingAddress, String calledAddress)
	{
		this.callingTitle = callingTitle;
		this.calledTitle = calledTitle;
		this.callingAddress = callingAddress;
		this.calledAddress = calledAddress;
	}

	public String callingTitle()
	{
		return callingTitle;
	}

	public String calledTitle()
	{
		return calledTitle;
	}

	public String callingPresentationAddress()
	{
		return callingAddress;
	}

	public String calledPresentationAddress()
	{
		return calledAddress;
	}

	/** The DICOM application context. */
	public String applicationContextName()
	{
		return "1.2.840.10008.3.1.1.1";
	}
}
