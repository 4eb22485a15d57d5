/*
 * Runs one store job on a worker thread: run() passes the job description and listener given to
 * the constructor to the store client's submitStoreJob.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.DSS.StoreClient;
import com.lbs.DSS.StoreClientListener;
import com.lbs.DSS.StoreJobDescription;

import gov.va.med.logging.Logger;

public class VaCStoreTask implements Runnable 
{
	private static final Logger LOGGER = Logger.getLogger(VaCStoreTask.class);
	private final StoreJobDescription job;
	private final StoreClientListener storeListener;
	private final StoreClient storeClient;
	
	public VaCStoreTask(StoreClient storeClient, StoreJobDescription job, StoreClientListener storeListener)
	{
		this.storeClient = storeClient;
		this.job = job;
		this.storeListener = storeListener;
	}

	@Override
    public void run() 
    {
		LOGGER.debug("VaCStoreTask.run() --> Invoked !!!");
		// Each call to run() submits the same job and listener again.
		this.storeClient.submitStoreJob( this.job, this.storeListener);
	}
}
