// Stand-in for the DICOM toolkit's Query/Retrieve SCP base (the real toolkit is proprietary).
package com.lbs.DDS;

import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.AssociationManager;
import com.lbs.DCS.DCSException;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomPersistentObjectDescriptor;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DCS.DimseMessage;
import com.lbs.DCS.DimseServiceUser;
import com.lbs.DSS.StorageDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Answers C-FIND and C-MOVE through DicomDataService.instance().
 */
public class QueryRetrieveServer implements DimseServiceUser
{
	public QueryRetrieveServer(AssociationManager m) throws DCSException
	{
		m.register(this);
	}

	/** C-FIND: the pending responses the data service handed over, then the final response. */
	public List<DimseMessage> find(AssociationAcceptor a, DimseMessage query)
	{
		List<DimseMessage> responses = new ArrayList<>();
		DimseMessage[] last = {new DimseMessage(0x0000, new DicomDataSet())};
		DicomDataServiceListener listener = new DicomDataServiceListener()
		{
			@Override
			public synchronized int findObjectsResult(DicomDataSet result, int status)
			{
				if (a.isReleased())
					return -1;
				responses.add(new DimseMessage(status, new DicomDataSet(result)));
				return 0;
			}

			@Override
			public synchronized void findObjectsComplete(int status, String errorComment)
			{
				last[0] = new DimseMessage(status, new DicomDataSet());
				last[0].errorComment(errorComment);
			}
		};
		try
		{
			DicomDataService.instance().findObjects(a, query, listener);
		}
		catch (Exception e)
		{
			last[0] = failure(0xC000, messages(e));
		}
		synchronized (listener)
		{
			responses.add(last[0]);
			return responses;
		}
	}

	/**
	 * C-MOVE: each instance is loaded without, then with pixel data and stored to the destination
	 * device. Final status 0 when none failed, 0xB000 when some did, 0xA702 when all did.
	 */
	public DimseMessage move(AssociationAcceptor a, DimseMessage query)
	{
		DicomDataService service = DicomDataService.instance();
		Vector<DicomPersistentObjectDescriptor> descriptors;
		try
		{
			descriptors = service.findObjectsForTransfer(a, query);
		}
		catch (Exception e)
		{
			return failure(0xC000, messages(e));
		}
		String destination = query.moveDestination();
		if (!StorageDevice.reachable(destination))
		{
			DimseMessage response = failure(0xA801, "Move destination unknown: " + destination);
			response.subOperations(0, descriptors.size());
			return response;
		}
		int completed = 0;
		int failed = 0;
		DicomSessionSettings settings = new DicomSessionSettings();
		for (DicomPersistentObjectDescriptor d : descriptors)
		{
			try
			{
				service.loadObject(d, false, settings);
				StorageDevice.store(destination, service.loadObject(d, true, settings));
				completed++;
			}
			catch (Exception e)
			{
				failed++;
			}
		}
		int status = failed == 0 ? 0x0000 : completed == 0 ? 0xA702 : 0xB000;
		DimseMessage response = new DimseMessage(status, new DicomDataSet());
		response.subOperations(completed, failed);
		return response;
	}

	private static DimseMessage failure(int status, String comment)
	{
		DimseMessage response = new DimseMessage(status, new DicomDataSet());
		response.errorComment(comment);
		return response;
	}

	/** The messages of the exception chain joined by ": ". */
	private static String messages(Throwable e)
	{
		List<String> messages = new ArrayList<>();
		for (Throwable t = e; t != null; t = t.getCause())
			if (t.getMessage() != null)
				messages.add(t.getMessage());
		return String.join(": ", messages);
	}
}
