/*
 * Fetches every study the facade router holds for one patient at one site, keeps those whose
 * context ID equals the one given, and returns each kept study wrapped in a new DicomStudy inside
 * a StudyList.
 */
package gov.va.med.imaging.study.dicom.qr.data.metadata;

import gov.va.med.imaging.BaseWebFacadeRouter;
import gov.va.med.imaging.core.FacadeRouterUtility;
import gov.va.med.imaging.exchange.business.Study;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the studies of one patient at one site that carry the given context ID, as fresh objects.
 */
public class QRGetStudiesByContextIdCommand {
    private final String siteId;
    private final String icn;
    private final String contextId;

    public QRGetStudiesByContextIdCommand(String siteId, String icn, String contextId) {
        this.siteId = siteId;
        this.icn = icn;
        this.contextId = contextId;
    }

    public StudyList execute() {
        // The router is looked up on each call, so execute holds no connection between calls.
        BaseWebFacadeRouter router = (BaseWebFacadeRouter) FacadeRouterUtility.getFacadeRouter(BaseWebFacadeRouter.class);
        List<DicomStudy> studies = new ArrayList<>();
        for (Study study : router.getPatientStudies(siteId, icn)) {
            // Calling equals on the stored contextId means it must not be null; studies whose own
            // context ID is null never match.
            if (contextId.equals(study.getContextId())) {
                studies.add(new DicomStudy(study));
            }
        }
        return new StudyList(studies);
    }
}
