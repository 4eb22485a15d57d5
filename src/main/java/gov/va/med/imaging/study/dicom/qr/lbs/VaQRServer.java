package gov.va.med.imaging.study.dicom.qr.lbs;

import com.lbs.DCS.AssociationManager;
import com.lbs.DCS.DCSException;
import com.lbs.DDS.QueryRetrieveServer;

/**
 * The Query/Retrieve service of this server. Registered with the association manager, it hands
 * each C-FIND and C-MOVE to the DicomDataService instance, VDicomDataService.
 */
public class VaQRServer extends QueryRetrieveServer {

    /**
     * This only passes the manager to the toolkit base class. A DCSException from it reaches the
     * caller.
     */
    public VaQRServer(AssociationManager manager) throws DCSException {
        super(manager);
    }
}
