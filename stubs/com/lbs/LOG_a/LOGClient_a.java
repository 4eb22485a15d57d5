// Stand-in for the DICOM toolkit's logging setup (the real toolkit is proprietary).
package com.lbs.LOG_a;

/**
 * Logging is not configured by the toolkit here; the host's logger is used.
 */
public class LOGClient_a
{
	public static void setup(String[] options)
	{
	}
}
