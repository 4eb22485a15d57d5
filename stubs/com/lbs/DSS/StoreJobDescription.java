// Stand-in for the DICOM toolkit's store job description (the real toolkit is proprietary).
package com.lbs.DSS;

import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DDS.DicomInstanceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a store job sends, and where.
 */
public class StoreJobDescription
{
	private DicomSessionSettings sessionSettings;
	private String calledAETitle;
	private boolean continueOnError;
	private final List<DicomInstanceInfo> instances = new ArrayList<>();

	public StoreJobDescription()
	{
	}

	public void sessionSettings(DicomSessionSettings s)
	{
		sessionSettings = s;
	}

	public DicomSessionSettings sessionSettings()
	{
		return sessionSettings;
	}

	public void calledAETitle(String title)
	{
		calledAETitle = title;
	}

	public String calledAETitle()
	{
		return calledAETitle;
	}

	public void callingAETitle(String title)
	{
	}

	public void continueOnError(boolean on)
	{
		continueOnError = on;
	}

	public boolean continueOnError()
	{
		return continueOnError;
	}

	public void addInstance(DicomInstanceInfo instance)
	{
		instances.add(instance);
	}

	public List<DicomInstanceInfo> instances()
	{
		return instances;
	}
}
