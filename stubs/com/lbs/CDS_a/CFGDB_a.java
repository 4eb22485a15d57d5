// Stand-in for the DICOM toolkit's configuration database switch (the real toolkit is proprietary).
package com.lbs.CDS_a;

/**
 * Whether the configuration is read from the file system; the stand-in always reads files.
 */
public class CFGDB_a
{
	public static void setFSysMode(boolean on)
	{
	}
}
