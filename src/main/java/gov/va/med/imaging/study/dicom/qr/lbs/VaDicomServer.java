/*
 * Starts and stops the DICOM listener on a background thread, and supplies session settings for
 * each association it accepts. start() uses a shared atomic flag to block a second launch, then
 * starts a thread whose run() calls main(). main() sets up application control, logging, the data
 * service and the query service, builds the association manager with query/retrieve and
 * verification servers, and runs it. stop() clears the flag and interrupts that thread, and its
 * interrupt() shuts application control down.
 */
package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.APC.AppControl;
import com.lbs.APC_a.AppControl_a;
import com.lbs.CDS.CDSException;
import com.lbs.CDS_a.CFGDB_a;
import com.lbs.DCS.AssociationAbortedException;
import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.AssociationConfigPolicyManager;
import com.lbs.DCS.AssociationInfo;
import com.lbs.DCS.AssociationManager;
import com.lbs.DCS.AssociationRejectedException;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DCS.VerificationServer;
import com.lbs.LOG_a.LOGClient_a;

import gov.va.med.imaging.study.dicom.qr.QRService;
import gov.va.med.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class VaDicomServer implements AssociationConfigPolicyManager
{
	private static final Logger LOGGER = Logger.getLogger(VaDicomServer.class);
	
	/**
	 * Shared by start(), stop() and the server thread: true while a launch is in progress or
	 * running, false once main() returns or the thread is interrupted.
	 */
	private static AtomicBoolean semaphore = new AtomicBoolean(false);
	private static VaDicomServerThread serverThread;

    private AssociationManager aManager = null;
	
    public VaDicomServer() 
    	throws DCSException, CDSException 
	{
        // Registering this object as policy manager makes the manager ask getSessionSettings for
        // each incoming association; both servers are built against this same manager.
        aManager = new AssociationManager();
        aManager.setAssociationConfigPolicyMgr(this);
        new VaQRServer(aManager);
        new VerificationServer(aManager);
	}

	public DicomSessionSettings getSessionSettings(AssociationAcceptor aAcceptor)
			throws AssociationRejectedException, AssociationAbortedException, DCSException 
	{
		AssociationInfo ainfo = aAcceptor.getAssociationInfo();
		String assocName = ainfo.applicationContextName();
		String calledAddr = ainfo.calledPresentationAddress();
		String callingAet = ainfo.callingTitle();				
		String calledAet = ainfo.calledTitle();
		String callingAddr = ainfo.callingPresentationAddress();
		
		LOGGER.debug("VaDicomServer.getSessionSettings() --> Some info from AssociationAcceptor: " +
			"\nassociation name [{}], called AET [{}] at address [{}], calling AE [{}] at address [{}]", 
			assocName, calledAet, calledAddr, callingAet, callingAddr);
		
		// Every association gets default settings; the logged values do not change the result.
		return new DicomSessionSettings();
	}
    
	public static void main() 
	{
		try
		{
			String[] options    = { "-appcfg", "DicomScpConfig", "-appicfg", "VA_SCP_Log" };
			LOGGER.debug("Given server config file [{}] and log file [{}]", 
				options[1], options[3]);			
			
			// These setups run in this order before the server is built, so the data service
			// singleton and query service exist before any association arrives.
			CFGDB_a.setFSysMode(true);
			AppControl_a.setup(options, CINFO.getInstance());
			LOGClient_a.setup(options);
			VDicomDataService.setup();
			QRService.setup();
			CustomDicomDataDictionary.setup();

			VaDicomServer aServer = new VaDicomServer();
			aServer.startServer();			
		}
		catch (Exception e)
		{
			LOGGER.error("VaDicomServer.main() --> Exception, error: {}", e, e.getMessage());
		}
		
		// Reached both after the server stops and after a setup failure, so application control is
		// shut down on either path if it was initialized.
		if (AppControl.isInitialized())
			AppControl.instance().shutdown(0);
	}

	public void startServer() throws DCSException 
	{		
		this.aManager.run();
	}
	
	public static String start()
	{
		String result = null;
        try
        {
        	// getAndSet returns the previous value, so of two concurrent callers only the first
        	// sees false and starts a thread.
        	if (semaphore.getAndSet(true))
        	{
        		LOGGER.info("VaDicomServer.start() --> VA DICOM server is already started !!!");
        		return "VA Dicom Server is already started !!!";
        	}
        	
            serverThread = new VaDicomServerThread();
            serverThread.start();
            result = "VA DICOM Server started";
        }
        catch (Exception e)
        {
        	result = "VaDicomServer.start() --> Exception [" + e.getClass().getSimpleName() + 
        		"] error: " + e.getMessage() + "}";
        	LOGGER.warn(result);
        }
        
        LOGGER.info("================-----------------------===============");
        LOGGER.info("===============  VaDicomServer started  ==============");
        LOGGER.info("================-----------------------===============");
		return result; 	
	}
	
	public static String stop()
	{
		String result = null;
        if (AppControl.isInitialized())
        {
			// Only runs when application control is initialized; otherwise the flag and thread are
			// left alone.
			semaphore.set(false);
			serverThread.interrupt();
            result = "VA DICOM Server stopped";
        }
        else
        {
        	result = "AppControl is not initialized. Not started yet!";
        }
        
        LOGGER.info(result);
        return result;
	}
	
    static class VaDicomServerThread extends Thread 
    {
    	@Override
    	public void run()
    	{
    		// start() has set the flag already; set again here as the server thread begins.
    		VaDicomServer.semaphore.set(true);
    		LOGGER.debug("VaDicomServerThread.run() --> Invoking VaDicomServer.main(), which includes startServer() method....");
    		VaDicomServer.main();				
    		// main() returns once the server has stopped or failed to start: no longer running.
    		VaDicomServer.semaphore.set(false);
    	}

    	@Override
    	public void interrupt() 
    	{
    		// Clearing the flag before shutdown lets a later start() launch a new thread;
    		// super.interrupt() then sets the thread's interrupt status.
    		VaDicomServer.semaphore.getAndSet(false);
    		AppControl.do_shutdown( 0 );
    		super.interrupt();
    	}	
	}
}
