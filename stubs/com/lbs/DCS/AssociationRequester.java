// Stand-in for the DICOM toolkit's association requester (SCU side) (the real toolkit is proprietary).
package com.lbs.DCS;

import java.net.InetAddress;
import java.util.List;

/**
 * The requesting side of an association to the server running in this JVM.
 */
public class AssociationRequester implements DimseServiceUser
{
	private final String host;
	private final String calledTitle;
	private final String callingTitle;
	private AssociationManager manager;
	private AssociationAcceptor acceptor;

	public AssociationRequester(String host, String calledTitle, String callingTitle)
	{
		this.host = host;
		this.calledTitle = calledTitle;
		this.callingTitle = callingTitle;
	}

	/** Opens the association: the host must be this machine and the server running. */
	public void connect() throws DCSException
	{
		if (!isLocalHost(host))
			throw new DCSException("Connection refused: " + host);
		AssociationManager m = AssociationManager.running();
		if (m == null)
			throw new DCSException("Connection refused");
		acceptor = m.accept(new AssociationInfo(callingTitle, calledTitle, "127.0.0.1", host));
		manager = m;
	}

	/** C-ECHO; returns the status. */
	public int cEcho() throws DCSException
	{
		return manager.echo(association());
	}

	/** C-FIND: each pending response with its data set, then the final response. */
	public List<DimseMessage> cFind(DicomDataSet identifier) throws DCSException
	{
		return manager.find(association(), new DimseMessage(0, new DicomDataSet(identifier)));
	}

	/** C-MOVE: the final response with the sub-operation counts. */
	public DimseMessage cMove(DicomDataSet identifier, String moveDestination) throws DCSException
	{
		DimseMessage request = new DimseMessage(0, new DicomDataSet(identifier));
		request.moveDestination(moveDestination);
		return manager.move(association(), request);
	}

	public void release()
	{
		if (acceptor != null)
			acceptor.release();
		acceptor = null;
	}

	/** The open association; fails when not connected or when the server has stopped. */
	private AssociationAcceptor association() throws DCSException
	{
		if (acceptor == null)
			throw new DCSException("No association");
		if (AssociationManager.running() != manager)
			throw new AssociationAbortedException("Association aborted");
		return acceptor;
	}

	/** Whether the host is this machine: by name only, no DNS lookup of the host. */
	public static boolean isLocalHost(String host)
	{
		if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "::1".equals(host))
			return true;
		try
		{
			return InetAddress.getLocalHost().getHostName().equalsIgnoreCase(host);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
