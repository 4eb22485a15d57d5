package gov.va.med.imaging.study.dicom.qr.data.vista;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.imaging.exchange.business.Patient;
import gov.va.med.imaging.exchange.business.dicom.exceptions.ImagingDicomException;
import gov.va.med.imaging.study.dicom.qr.data.patient.PatientInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a query's patient ID, an ICN or a DSSN, to the patient known to the local VistA.
 */
public class LocalVistaDataSource {

    /**
     * Patient IDs written into generated reports, so a later query by that ID finds the same patient.
     */
    private static final Map<String, PatientInfo> reportPids = new ConcurrentHashMap<>();

    public static PatientInfo getPatientInfo(String patientId, boolean remotePatientResolution) throws ImagingDicomException {
        // A registered ID is answered from the map without asking the router. A null patientId
        // throws, because ConcurrentHashMap takes no null keys.
        PatientInfo registered = reportPids.get(patientId);
        if (registered != null) {
            return registered;
        }
        BaseWebFacadeRouter router = (BaseWebFacadeRouter) FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
        Patient patient = router.getPatient(patientId);
        // An unknown ID becomes an ImagingDicomException, so this method never returns null.
        if (patient == null) {
            throw new ImagingDicomException("Unknown patient " + patientId);
        }
        return new PatientInfo(patient.getIcn(), patient.getDssn(), patient.getDob(), patient.getSex(),
                patient.getTreatingFacilities());
    }

    public static void registerPidFromVistaReport(String pid, PatientInfo patientInfo) {
        // Registering the same pid again replaces the earlier patient, and entries are never
        // removed here. A null pid or patientInfo throws.
        reportPids.put(pid, patientInfo);
    }
}
