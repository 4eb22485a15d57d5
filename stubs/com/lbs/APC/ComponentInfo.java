// Stand-in for the DICOM toolkit's application component info base type (the real toolkit is proprietary).
package com.lbs.APC;

/**
 * Name and version of an application built on the toolkit.
 */
public class ComponentInfo
{
	private final String name;
	private final String version;

	protected ComponentInfo(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	public String name()
	{
		return name;
	}

	public String version()
	{
		return version;
	}
}
