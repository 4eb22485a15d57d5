// Stand-in for the DICOM toolkit's attribute tag (the real toolkit is proprietary).
package com.lbs.DCS;

/**
 * A DICOM attribute tag: group and element number.
 */
public class AttributeTag implements Comparable<AttributeTag>
{
	private final int group;
	private final int element;

	public AttributeTag(int group, int element)
	{
		this.group = group & 0xFFFF;
		this.element = element & 0xFFFF;
	}

	public int group()
	{
		return group;
	}

	public int element()
	{
		return element;
	}

	/** group<<16|element */
	public int tag()
	{
		return (group << 16) | element;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof AttributeTag && ((AttributeTag) o).tag() == tag();
	}

	@Override
	public int hashCode()
	{
		return tag();
	}

	/** Orders by tag number, groups 8000-FFFF after the lower ones. */
	@Override
	public int compareTo(AttributeTag o)
	{
		return Integer.compareUnsigned(tag(), o.tag());
	}

	/** "(0008,0016)" */
	@Override
	public String toString()
	{
		return String.format("(%04X,%04X)", group, element);
	}
}
