// Stand-in for the DICOM toolkit's data service base (the real toolkit is proprietary).
package com.lbs.DDS;

import com.lbs.DCS.AssociationAcceptor;
import com.lbs.DCS.DicomDataSet;
import com.lbs.DCS.DicomPersistentObjectDescriptor;
import com.lbs.DCS.DicomSessionSettings;
import com.lbs.DCS.DimseMessage;

import java.util.Vector;

/**
 * The application's storage behind the Q/R service; the one set by setInstance answers it.
 */
public abstract class DicomDataService
{
	private static volatile DicomDataService instance;

	protected DicomDataService() throws DDSException
	{
	}

	public static void setInstance(DicomDataService s)
	{
		instance = s;
	}

	public static DicomDataService instance()
	{
		return instance;
	}

	public abstract void findObjects(AssociationAcceptor a, DimseMessage query, DicomDataServiceListener l) throws DDSException;

	public abstract Vector<DicomPersistentObjectDescriptor> findObjectsForTransfer(AssociationAcceptor a, DimseMessage query) throws DDSException;

	public abstract DicomDataSet loadObject(DicomPersistentObjectDescriptor d, boolean readPixelData, DicomSessionSettings s) throws DDSException;

	public abstract void storeObject(AssociationAcceptor a, DimseMessage req, DimseMessage rsp, DicomPersistentObjectDescriptor d) throws DDSException;
}
