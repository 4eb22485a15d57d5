// Stand-in for the DICOM toolkit's C-STORE client (the real toolkit is proprietary).
package com.lbs.DSS;

import com.lbs.DCS.DCM;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DimseMessage;
import com.lbs.DDS.DicomDataService;
import com.lbs.DDS.DicomInstanceInfo;


/**
 * Runs store jobs: sends instances by C-STORE to a storage device.
 */
public class StoreClient
{
	public StoreClient()
	{
	}

	/**
	 * Synchronous. Each instance is loaded without, then with pixel data through
	 * DicomDataService.instance() and stored to the called AE; stops at the first failure unless
	 * the job continues on error. Job status 4 when every instance was stored, else 5.
	 */
	public void submitStoreJob(StoreJobDescription job, StoreClientListener l)
	{
		int stored = 0;
		for (DicomInstanceInfo instance : job.instances())
		{
			DimseMessage response;
			try
			{
				if (!StorageDevice.reachable(job.calledAETitle()))
					throw new DCSException("Unknown destination: " + job.calledAETitle());
				DicomDataService service = DicomDataService.instance();
				service.loadObject(instance.descriptor(), false, job.sessionSettings());
				DicomDataSet ds = service.loadObject(instance.descriptor(), true, job.sessionSettings());
				StorageDevice.store(job.calledAETitle(), ds);
				DicomDataSet data = new DicomDataSet();
				data.insert(DCM.E_SOPCLASS_UID, ds.getElementStringValue(DCM.E_SOPCLASS_UID));
				data.insert(DCM.E_SOPINSTANCE_UID, ds.getElementStringValue(DCM.E_SOPINSTANCE_UID));
				response = new DimseMessage(0x0000, data);
				stored++;
			}
			catch (Exception e)
			{
				response = new DimseMessage(0xA700, new DicomDataSet());
				response.errorComment(e.getMessage());
			}
			l.storeObjectComplete(new StoreJobInstanceStatus(response));
			if (response.isError() && !job.continueOnError())
				break;
		}
		l.storeJobComplete(new StoreJobStatus(stored == job.instances().size() ? 4 : 5));
	}
}
