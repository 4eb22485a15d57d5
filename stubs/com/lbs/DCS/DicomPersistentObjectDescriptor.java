// Stand-in for the DICOM toolkit's persistent object descriptor (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * Names a stored DICOM object, e.g. by its file name.
 */
public class DicomPersistentObjectDescriptor
{
	public String persistentId()
	{
		return null;
	}
}
