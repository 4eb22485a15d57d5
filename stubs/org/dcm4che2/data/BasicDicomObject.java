// Stand-in for dcm4che2's basic DICOM object.
package org.dcm4che2.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * Text values kept by tag.
 */
public class BasicDicomObject implements DicomObject
{
	private final Map<Integer, String> values = new TreeMap<>();

	@Override
	public String getString(int tag)
	{
		return values.get(tag);
	}

	@Override
	public void putString(int tag, String value)
	{
		values.put(tag, value);
	}
}
