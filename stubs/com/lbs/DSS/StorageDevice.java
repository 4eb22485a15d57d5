// Stand-in for a DICOM storage device (C-STORE SCP) receiving instances (the real toolkit is proprietary).
package com.lbs.DSS;

import com.lbs.APC.AppControl;
import com.lbs.DCS.AssociationRequester;
import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomFileOutput;
import com.lbs.DCS.DicomSessionSettings;

import java.io.File;

/**
 * A storage device writes each received instance into its own folder under the data folder.
 */
public class StorageDevice
{
	private StorageDevice()
	{
	}

	/** Writes {@code <dataDir>/devices/<aeTitle>/<SOPInstanceUID>.dcm}. */
	public static void store(String aeTitle, DicomDataSet ds) throws DCSException
	{
		String uid = ds.getElementStringValue(DCM.E_SOPINSTANCE_UID);
		if (uid == null || uid.isEmpty())
			throw new DCSException("No SOP instance UID to store");
		File file = new File(folder(aeTitle), uid + ".dcm");
		new DicomFileOutput(file.getPath(), new DicomSessionSettings()).writeDataSet(ds);
	}

	/** Whether the AE table names the device with a host on this machine. */
	public static boolean reachable(String aeTitle)
	{
		return AssociationRequester.isLocalHost(AppControl.aeTable().get(aeTitle));
	}

	/** The device's folder: {@code <dataDir>/devices/<aeTitle>}. */
	public static File folder(String aeTitle)
	{
		return new File(new File(AppControl.dataDir(), "devices"), aeTitle);
	}
}
