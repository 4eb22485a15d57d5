// Stand-in for the DICOM toolkit's logging setup (the real toolkit is proprietary).
package com.lbs.LOG_a;

/**
 * Records the log configuration name (-appicfg); logging itself is not configured.
 */
public class LOGClient_a
{
	private static String logConfig;

	public static void setup(String[] options)
	{
		for (int i = 0; i + 1 < options.length; i += 2)
			if ("-appicfg".equals(options[i]))
				logConfig = options[i + 1];
	}
}
