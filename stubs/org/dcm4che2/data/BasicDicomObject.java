// Stand-in for dcm4che2's basic DICOM object.
package org.dcm4che2.data;

/**
 * Nothing reads the values back here, so none are kept.
 */
public class BasicDicomObject implements DicomObject
{
	/**
	 * Stores nothing in this stub, unlike dcm4che2, which keeps each value.
	 */
	@Override
	public void putString(int tag, String value)
	{
	}
}
