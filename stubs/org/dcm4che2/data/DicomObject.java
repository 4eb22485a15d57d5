// Stand-in for dcm4che2's DICOM object interface.
package org.dcm4che2.data;

/**
 * DICOM element values by tag (group &lt;&lt; 16 | element).
 */
public interface DicomObject
{
	/**
	 * Only a setter here; dcm4che2's DicomObject also reads values back.
	 */
	void putString(int tag, String value);
}
