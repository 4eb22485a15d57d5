// Stand-in for the host server's settings: the folders the stand-ins read.
package gov.va.med.imaging.core;

import java.io.File;

/**
 * A setting is read from the system property of its name, then from the environment variable of
 * the same name, else the default.
 */
public class HostSettings
{
	public static String get(String name, String dflt)
	{
		String value = System.getProperty(name);
		if (value == null)
		{
			value = System.getenv(name);
		}
		return value == null ? dflt : value;
	}

	/**
	 * The configuration XML files: DICOM_CONFIG_DIR, default "config".
	 */
	public static File configDir()
	{
		return new File(get("DICOM_CONFIG_DIR", "config"));
	}

	/**
	 * The stand-ins' data (sites, patients, studies, images, transaction log): DICOM_DATA_DIR,
	 * default "data".
	 */
	public static File dataDir()
	{
		return new File(get("DICOM_DATA_DIR", "data"));
	}
}
