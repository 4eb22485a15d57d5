// Stand-in for the DICOM toolkit's association manager (the real toolkit is proprietary).
package com.lbs.DCS;

import com.lbs.APC.AppControl;
import com.lbs.DDS.QueryRetrieveServer;

import java.util.List;

/**
 * The server side. No sockets: requesters in this JVM find the manager inside run() through
 * running() and are accepted and served by direct calls.
 */
public class AssociationManager
{
	private static volatile AssociationManager running;

	private AssociationConfigPolicyManager policyManager;
	private VerificationServer verificationServer;
	private QueryRetrieveServer queryRetrieveServer;

	public AssociationManager()
	{
	}

	public void setAssociationConfigPolicyMgr(AssociationConfigPolicyManager m)
	{
		policyManager = m;
	}

	public void register(VerificationServer s)
	{
		verificationServer = s;
	}

	public void register(QueryRetrieveServer s)
	{
		queryRetrieveServer = s;
	}

	/** Serves until AppControl shuts down. */
	public void run() throws DCSException
	{
		running = this;
		try
		{
			synchronized (AppControl.class)
			{
				while (AppControl.isInitialized())
					AppControl.class.wait();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			if (running == this)
				running = null;
		}
	}

	/** The manager currently inside run(), else null. */
	public static AssociationManager running()
	{
		return running;
	}

	/** Accepts an association when the policy manager gives it session settings. */
	public AssociationAcceptor accept(AssociationInfo info) throws DCSException
	{
		AssociationAcceptor acceptor = new AssociationAcceptor(info);
		if (policyManager != null)
		{
			try
			{
				policyManager.getSessionSettings(acceptor);
			}
			catch (AssociationRejectedException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new AssociationRejectedException("Association rejected: " + e.getMessage());
			}
		}
		return acceptor;
	}

	/** C-ECHO: 0 when a verification server is registered, else 0x0122 (SOP class not supported). */
	public int echo(AssociationAcceptor a)
	{
		return verificationServer != null ? 0x0000 : 0x0122;
	}

	/** C-FIND: the pending responses, then the final one. */
	public List<DimseMessage> find(AssociationAcceptor a, DimseMessage query)
	{
		if (queryRetrieveServer == null)
			return List.of(new DimseMessage(0x0122, new DicomDataSet()));
		return queryRetrieveServer.find(a, query);
	}

	/** C-MOVE: the final response with the sub-operation counts. */
	public DimseMessage move(AssociationAcceptor a, DimseMessage query)
	{
		if (queryRetrieveServer == null)
			return new DimseMessage(0x0122, new DicomDataSet());
		return queryRetrieveServer.move(a, query);
	}
}
