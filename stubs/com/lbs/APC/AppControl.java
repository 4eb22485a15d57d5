// Stand-in for the DICOM toolkit's application control (the real toolkit is proprietary).
package com.lbs.APC;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The toolkit's application state: initialized by AppControl_a.setup, ended by a shutdown, which
 * also makes AssociationManager.run() return (it waits on this class). Also the folder settings.
 */
public class AppControl
{
	private static final AppControl INSTANCE = new AppControl();
	private static volatile boolean initialized;
	private static volatile Map<String, String> aeTable = Collections.emptyMap();

	protected AppControl()
	{
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static AppControl instance()
	{
		return INSTANCE;
	}

	public void shutdown(int code)
	{
		do_shutdown(code);
	}

	public static synchronized void do_shutdown(int code)
	{
		initialized = false;
		AppControl.class.notifyAll();
	}

	/** AE title to host, from the configuration. */
	public static Map<String, String> aeTable()
	{
		return aeTable;
	}

	/** DICOM_CONFIG_DIR: system property, else environment variable, else "config". */
	public static File configDir()
	{
		return new File(setting("DICOM_CONFIG_DIR", "config"));
	}

	/** DICOM_DATA_DIR: system property, else environment variable, else "data". */
	public static File dataDir()
	{
		return new File(setting("DICOM_DATA_DIR", "data"));
	}

	/** Marks the application initialized with its configuration; called by AppControl_a.setup. */
	protected static synchronized void initialize(Map<String, String> aes)
	{
		aeTable = Collections.unmodifiableMap(new LinkedHashMap<>(aes));
		initialized = true;
	}

	private static String setting(String name, String dflt)
	{
		String value = System.getProperty(name);
		if (value == null)
			value = System.getenv(name);
		return value == null ? dflt : value;
	}
}
