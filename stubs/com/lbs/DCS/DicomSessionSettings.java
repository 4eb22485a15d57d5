// Stand-in for the DICOM toolkit's session settings (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * Settings of an association; the stand-in has none.
 */
public class DicomSessionSettings
{
	public DicomSessionSettings()
	{
	}
}
