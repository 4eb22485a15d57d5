// Stand-in for the DICOM toolkit's instance reference of a store job (the real toolkit is proprietary).
package com.lbs.DDS;

import com.lbs.DCS.DicomPersistentObjectDescriptor;

/**
 * One instance to send, by its descriptor.
 */
public class DicomInstanceInfo
{
	private final DicomPersistentObjectDescriptor descriptor;

	public DicomInstanceInfo(DicomPersistentObjectDescriptor d)
	{
		descriptor = d;
	}

	public DicomPersistentObjectDescriptor descriptor()
	{
		return descriptor;
	}
}
