// Stand-in for the DICOM toolkit's data set (the real toolkit is proprietary).
package com.lbs.DCS;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DICOM data set: elements ordered by ascending tag. A value is text (multiple values joined
 * with "\"), bytes, or sequence items; each element keeps its VR (null means: from the dictionary).
 */
public class DicomDataSet
{
	private final TreeMap<AttributeTag, Element> elements = new TreeMap<>();

	public DicomDataSet()
	{
	}

	/** Deep copy. */
	public DicomDataSet(DicomDataSet other)
	{
		for (Map.Entry<AttributeTag, Element> e : other.elements.entrySet())
			elements.put(e.getKey(), new Element(e.getValue().vr, copy(e.getValue().value)));
	}

	/** A null value is stored as an empty one. */
	public void insert(AttributeTag tag, String value) throws DCSException
	{
		put(tag, keptVr(tag, String.class), value == null ? "" : value);
	}

	/** Stored as its decimal text. */
	public void insert(AttributeTag tag, int value) throws DCSException
	{
		insert(tag, Integer.toString(value));
	}

	/** Binary value (OB/OW). */
	public void insert(AttributeTag tag, byte[] value) throws DCSException
	{
		put(tag, keptVr(tag, byte[].class), value);
	}

	/** Sequence (SQ). */
	public void insert(AttributeTag tag, DicomDataSet[] items) throws DCSException
	{
		put(tag, "SQ", items);
	}

	/** Null when absent; multiple values joined with "\". */
	public String getElementStringValue(AttributeTag tag)
	{
		Element e = elements.get(tag);
		if (e == null || e.value instanceof DicomDataSet[])
			return null;
		if (e.value instanceof byte[])
			return stripPadding(new String((byte[]) e.value, StandardCharsets.ISO_8859_1));
		return (String) e.value;
	}

	/** Null when absent (or not a sequence). */
	public DicomDataSet[] getSequenceItems(AttributeTag tag)
	{
		Element e = elements.get(tag);
		return e != null && e.value instanceof DicomDataSet[] ? (DicomDataSet[]) e.value : null;
	}

	public List<AttributeTag> tags()
	{
		return new ArrayList<>(elements.keySet());
	}

	/** One line per element: "(gggg,eeee) VR [value]". */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (AttributeTag tag : elements.keySet())
		{
			Object value = elements.get(tag).value;
			String shown;
			if (value instanceof byte[])
				shown = "<" + ((byte[]) value).length + " bytes>";
			else if (value instanceof DicomDataSet[])
				shown = "<" + ((DicomDataSet[]) value).length + " items>";
			else
				shown = (String) value;
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(tag).append(' ').append(vr(tag)).append(" [").append(shown).append(']');
		}
		return sb.toString();
	}

	/** Stores an element with its VR (null: from the dictionary); used by the file reader. */
	void put(AttributeTag tag, String vr, Object value)
	{
		elements.put(tag, new Element(vr, value));
	}

	/** The element's VR, else the dictionary's, else "SQ" for items or "UN". */
	String vr(AttributeTag tag)
	{
		Element e = elements.get(tag);
		if (e.vr != null)
			return e.vr;
		String vr = DicomDataDictionary.vr(tag);
		if (vr != null)
			return vr;
		return e.value instanceof DicomDataSet[] ? "SQ" : "UN";
	}

	/** The raw value: String, byte[] or DicomDataSet[]. */
	Object value(AttributeTag tag)
	{
		return elements.get(tag).value;
	}

	/** A replaced value of the same kind keeps the VR it had. */
	private String keptVr(AttributeTag tag, Class<?> kind)
	{
		Element old = elements.get(tag);
		return old != null && kind.isInstance(old.value) ? old.vr : null;
	}

	private static Object copy(Object value)
	{
		if (value instanceof byte[])
			return ((byte[]) value).clone();
		if (value instanceof DicomDataSet[])
		{
			DicomDataSet[] items = (DicomDataSet[]) value;
			DicomDataSet[] copies = new DicomDataSet[items.length];
			for (int i = 0; i < items.length; i++)
				copies[i] = new DicomDataSet(items[i]);
			return copies;
		}
		return value;
	}

	/** Drops trailing spaces and NULs. */
	static String stripPadding(String s)
	{
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0'))
			end--;
		return s.substring(0, end);
	}

	private static class Element
	{
		final String vr;
		final Object value;

		Element(String vr, Object value)
		{
			this.vr = vr;
			this.value = value;
		}
	}
}
