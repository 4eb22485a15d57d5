// Stand-in for the DICOM toolkit's application setup (the real toolkit is proprietary).
package com.lbs.APC_a;

import com.lbs.APC.AppControl;
import com.lbs.APC.ComponentInfo;
import com.lbs.CDS.CDSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Sets the application up from {@code <configDir>/<-appcfg>.properties}: the AE table
 * (ae.TITLE=host).
 */
public class AppControl_a extends AppControl
{
	private AppControl_a()
	{
	}

	/** options are name/value pairs; -appcfg names the configuration. */
	public static void setup(String[] options, ComponentInfo info) throws CDSException
	{
		String name = null;
		for (int i = 0; i + 1 < options.length; i += 2)
			if ("-appcfg".equals(options[i]))
				name = options[i + 1];
		File file = new File(configDir(), name + ".properties");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			throw new CDSException("Cannot read application configuration " + file + ": " + e.getMessage(), e);
		}
		Map<String, String> aeTable = new LinkedHashMap<>();
		for (String key : properties.stringPropertyNames())
			if (key.startsWith("ae."))
				aeTable.put(key.substring(3), properties.getProperty(key).trim());
		initialize(aeTable);
	}
}
